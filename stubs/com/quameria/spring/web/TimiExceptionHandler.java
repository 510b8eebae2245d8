package com.quameria.spring.web;

import com.quameria.java.bean.timi.TimiException;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Stand-in for the maker's error handling: a TimiException reaches the client as a JSON error
 * with its code and message.
 */
@Slf4j
@RestControllerAdvice
public class TimiExceptionHandler {

    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ExceptionHandler(TimiException.class)
    public Map<String, String> handle(TimiException e) {
        log.info("refused: {}", e.getMessage());
        return Map.of("code", e.getCode().name(), "message", e.getMessage());
    }
}
