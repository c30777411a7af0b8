/*
 * Unchecked exception carrying only a message, for business-rule failures.
 */
package com.yd.common.exception;

/**
 * 业务异常
 */
public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }
}
