package com.quameria.spring.aspect;

import com.quameria.java.TimiJava;
import com.quameria.java.bean.timi.TimiException;
import com.quameria.spring.TimiSpring;
import com.quameria.spring.annotation.RequestRateLimit;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the maker's rate limiter: counts the calls of each caller (login token, else
 * address) to each marked method within the last {@code inSeconds} seconds, in memory.
 */
@Order(1)
@Aspect
@Component
public class RequestRateLimitAspect {

    private final Map<String, Deque<Long>> calls = new ConcurrentHashMap<>();

    @Before("@annotation(limit)")
    public void check(JoinPoint point, RequestRateLimit limit) {
        String caller = TimiJava.defaultIfNull(TimiSpring.getToken(), TimiSpring.getRequestIP());
        Deque<Long> times = calls.computeIfAbsent(caller + " " + point.getSignature().toLongString(), key -> new ArrayDeque<>());
        long now = System.currentTimeMillis();
        synchronized (times) {
            while (!times.isEmpty() && times.peekFirst() <= now - limit.inSeconds() * 1000L) {
                times.pollFirst();
            }
            TimiException.requiredTrue(times.size() < limit.value(), "too many requests, try again later");
            times.addLast(now);
        }
    }
}
