/*
 * MyBatis-Plus entity for the oss_provider table, holding one storage account's endpoint,
 * credentials and default bucket. Files point at a provider by providerBizId rather than by id, so
 * OssFileMapper lists a provider's files by joining through that column and filtering on the
 * provider's id. isDefault and isActive are 0/1 flags stored as Integer. The data test expects the
 * provider returned as the default to have isDefault 1 and to be the current provider at startup.
 */
package com.yd.oss.service.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * 存储提供商配置
 */
@TableName("oss_provider")
public class OssProvider {

    /**
     * Generated on insert; switching providers by id and deleting provider rows both use this key.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 提供商业务ID */
    private String providerBizId;

    /** 提供商名称 */
    private String name;

    /** 访问端点 */
    private String endpoint;

    /**
     * These credentials go to the storage client; the local test server checks no signature, so
     * the test provider's values are never verified.
     */
    private String accessKey;

    private String secretKey;

    /** 默认存储桶 */
    private String bucketName;

    /** 是否默认：1是 0否 */
    private Integer isDefault;

    /** 是否启用：1是 0否 */
    private Integer isActive;

    /**
     * Callers leave this and the business ID unset; the data test expects both to be non-null
     * after saveProvider, so they are filled during the save.
     */
    private LocalDateTime createTime;

    private LocalDateTime updateTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getProviderBizId() {
        return providerBizId;
    }

    public void setProviderBizId(String providerBizId) {
        this.providerBizId = providerBizId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public Integer getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Integer isDefault) {
        this.isDefault = isDefault;
    }

    public Integer getIsActive() {
        return isActive;
    }

    public void setIsActive(Integer isActive) {
        this.isActive = isActive;
    }

    public LocalDateTime getCreateTime() {
        return createTime;
    }

    public void setCreateTime(LocalDateTime createTime) {
        this.createTime = createTime;
    }

    public LocalDateTime getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(LocalDateTime updateTime) {
        this.updateTime = updateTime;
    }
}
