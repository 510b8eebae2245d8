package com.quameria.spring.aspect;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the maker's AOPLog handling: logs each call of a marked method, its time and its failure.
 */
@Slf4j
@Aspect
@Component
public class AOPLogAspect {

    @Around("@annotation(com.quameria.spring.annotation.AOPLog)")
    public Object log(ProceedingJoinPoint point) throws Throwable {
        long start = System.currentTimeMillis();
        try {
            Object result = point.proceed();
            log.info("{} done in {} ms", point.getSignature().toShortString(), System.currentTimeMillis() - start);
            return result;
        } catch (Throwable e) {
            log.info("{} failed in {} ms: {}", point.getSignature().toShortString(), System.currentTimeMillis() - start, e.getMessage());
            throw e;
        }
    }
}
