/*
 * Boots the Spring Boot service and registers the MyBatis mapper interfaces found in the dao
 * package as beans.
 */
package com.yd.oss.service;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * OSS服务启动类
 */
@SpringBootApplication
@MapperScan("com.yd.oss.service.dao")
public class OssServiceApplication {

    public static void main(String[] args) {
        SpringApplication.run(OssServiceApplication.class, args);
    }
}
