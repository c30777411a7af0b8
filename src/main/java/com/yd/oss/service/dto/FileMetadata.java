/*
 * Mutable holder for what object storage reports about one key: its size in bytes, its content
 * type and its ETag. The storage test reads it back after an upload. It expects the ETag to equal
 * the MD5 hex of the uploaded bytes, compared without regard to case.
 */
package com.yd.oss.service.dto;

/**
 * 文件存储元数据
 */
public class FileMetadata {

    private String fileKey;

    /** 文件大小（字节） */
    private long fileSize;

    private String contentType;

    private String etag;

    public String getFileKey() {
        return fileKey;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }
}
