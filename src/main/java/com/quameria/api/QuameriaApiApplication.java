/*
 * Starts the Spring application with scheduling turned on. It also picks up the MyBatis mapper
 * interfaces in every module's mapper package, scans components in two base packages, and
 * registers the JDBC transaction manager that services name in their @Transactional annotations.
 */
package com.quameria.api;

import javax.sql.DataSource;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.support.JdbcTransactionManager;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * 启动类
 */
@EnableScheduling
@MapperScan("com.quameria.api.modules.*.mapper")
@SpringBootApplication(scanBasePackages = {"com.quameria.api", "com.quameria.spring"})
public class QuameriaApiApplication {

    public static void main(String[] args) {
        SpringApplication.run(QuameriaApiApplication.class, args);
    }

    /**
     * 服务中 {@code @Transactional("timiServerTransactionManager")} 使用的事务管理器
     */
    @Bean
    public JdbcTransactionManager timiServerTransactionManager(DataSource dataSource) {
        // The bean name comes from this method's name, so renaming the method breaks every
        // @Transactional that refers to timiServerTransactionManager.
        return new JdbcTransactionManager(dataSource);
    }
}
