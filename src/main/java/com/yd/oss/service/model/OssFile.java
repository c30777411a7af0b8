/*
 * MyBatis-Plus entity mapped to the oss_file table, one row per uploaded object. fileKey locates
 * the object inside bucketName. fileBizId links the row to its operation logs, and providerBizId
 * links it to an oss_provider row; the join queries in OssFileMapper and OssOperationLogMapper go
 * through these string IDs, not the numeric ids. Deletion is soft: markAsDeleted sets is_deleted
 * to 1 and the row stays, so the user and active listings filter on is_deleted = 0, while the
 * provider listing does not.
 */
package com.yd.oss.service.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.time.LocalDateTime;

/**
 * 文件元数据
 */
@TableName("oss_file")
public class OssFile {

    /**
     * Auto-increment key that stays null until insert; MyBatis-Plus writes the generated value
     * back into this object, so the tests call getId() on the same instance right after saving it.
     */
    @TableId(type = IdType.AUTO)
    private Long id;

    /** 文件业务ID */
    private String fileBizId;

    /** 文件存储的唯一标识 */
    private String fileKey;

    /** 原始文件名 */
    private String originalName;

    /** 文件大小（字节） */
    private Long fileSize;

    /** 文件类型（扩展名） */
    private String fileType;

    /** 存储提供商业务ID */
    private String providerBizId;

    /** 存储桶名称 */
    private String bucketName;

    /** 上传用户 */
    private String uploadUser;

    /** 上传时间 */
    private LocalDateTime uploadTime;

    /** 是否删除：1是 0否 */
    private Integer isDeleted;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Callers in the data test never set this, yet it is non-null after saveFileMetadata, so it is
     * assigned during the save.
     */
    public String getFileBizId() {
        return fileBizId;
    }

    public void setFileBizId(String fileBizId) {
        this.fileBizId = fileBizId;
    }

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getProviderBizId() {
        return providerBizId;
    }

    public void setProviderBizId(String providerBizId) {
        this.providerBizId = providerBizId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getUploadUser() {
        return uploadUser;
    }

    public void setUploadUser(String uploadUser) {
        this.uploadUser = uploadUser;
    }

    public LocalDateTime getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(LocalDateTime uploadTime) {
        this.uploadTime = uploadTime;
    }

    /**
     * Boxed, so it may be null before insert; a freshly saved row that never set it reads back as
     * 0 in the data test.
     */
    public Integer getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Integer isDeleted) {
        this.isDeleted = isDeleted;
    }
}
