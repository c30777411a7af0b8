/*
 * Mutable result of an upload. It joins the stored row's key, size, type, original name and upload
 * time with an access URL. The storage test opens that URL directly and expects the uploaded bytes
 * back, and it expects the URL text to contain the file key.
 */
package com.yd.oss.service.dto;

import java.time.LocalDateTime;

/**
 * 文件上传结果
 */
public class UploadResult {

    private String fileKey;

    /** 文件访问URL */
    private String accessUrl;

    /**
     * Boxed, unlike the primitive size in FileMetadata, so it stays null until set.
     */
    private Long fileSize;

    private String fileType;

    private String originalName;

    /**
     * The storage test expects this to equal the upload time stored on the file row exactly.
     */
    private LocalDateTime uploadTime;

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public String getAccessUrl() {
        return accessUrl;
    }

    public void setAccessUrl(String accessUrl) {
        this.accessUrl = accessUrl;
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

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public LocalDateTime getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(LocalDateTime uploadTime) {
        this.uploadTime = uploadTime;
    }
}
