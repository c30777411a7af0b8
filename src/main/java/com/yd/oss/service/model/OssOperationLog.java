/*
 * MyBatis-Plus entity for the oss_operation_log table, one row per upload, download or delete
 * attempt with its outcome. Rows reach their file through fileBizId, which OssOperationLogMapper
 * joins against oss_file.file_biz_id to list a file's logs by numeric id. Failure rows for keys
 * with no file row cannot join to any file. The tests therefore find those rows by filtering on
 * fileBizId together with a substring of errorMessage.
 */
package com.yd.oss.service.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

/**
 * 文件操作日志
 */
@TableName("oss_operation_log")
public class OssOperationLog {

    /**
     * Generated by the database on insert; the data test reads it from the same object after
     * saveOperationLog to fetch and remove the row.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 文件业务ID，未知文件为 -1 */
    private String fileBizId;

    /** 操作类型：upload、download、delete */
    private String operationType;

    /** 操作人 */
    private String operationUser;

    /** 操作结果：success、failure */
    private String operationResult;

    /** 错误信息 */
    private String errorMessage;

    /** 客户端IP */
    private String clientIp;

    /** 耗时（毫秒） */
    private Long costTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFileBizId() {
        return fileBizId;
    }

    public void setFileBizId(String fileBizId) {
        this.fileBizId = fileBizId;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getOperationUser() {
        return operationUser;
    }

    public void setOperationUser(String operationUser) {
        this.operationUser = operationUser;
    }

    public String getOperationResult() {
        return operationResult;
    }

    public void setOperationResult(String operationResult) {
        this.operationResult = operationResult;
    }

    /**
     * Both tests expect the failing key to appear in this text, because they locate failure rows
     * by a per-run tag embedded in that key.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public Long getCostTime() {
        return costTime;
    }

    public void setCostTime(Long costTime) {
        this.costTime = costTime;
    }
}
