package com.yd.oss.service.service;

import com.yd.oss.service.dto.FileMetadata;
import com.yd.oss.service.dto.UploadResult;
import com.yd.oss.service.model.OssProvider;

import java.io.InputStream;
import java.time.Duration;

/**
 * 对象存储服务接口
 */
public interface OssService {
    
    /**
     * 上传文件
     * @param inputStream 文件输入流
     * @param fileName 原始文件名
     * @param bucketName 存储桶名称
     * @param uploadUser 上传用户
     * @return 文件存储的唯一标识
     */
    String uploadFile(InputStream inputStream, String fileName, String bucketName, String uploadUser);
    
    /**
     * 上传文件（使用默认存储桶）
     * @param inputStream 文件输入流
     * @param fileName 原始文件名
     * @param uploadUser 上传用户
     * @return 文件存储的唯一标识
     */
    String uploadFile(InputStream inputStream, String fileName, String uploadUser);
    
    /**
     * 下载文件
     * @param fileKey 文件存储的唯一标识
     * @param bucketName 存储桶名称
     * @return 文件输入流
     */
    InputStream downloadFile(String fileKey, String bucketName);
    
    /**
     * 下载文件（使用默认存储桶）
     * @param fileKey 文件存储的唯一标识
     * @return 文件输入流
     */
    InputStream downloadFile(String fileKey);
    
    /**
     * 删除文件
     * @param fileKey 文件存储的唯一标识
     * @param bucketName 存储桶名称
     * @param operator 操作人
     * @return 是否删除成功
     */
    boolean deleteFile(String fileKey, String bucketName, String operator);
    
    /**
     * 删除文件（使用默认存储桶）
     * @param fileKey 文件存储的唯一标识
     * @param operator 操作人
     * @return 是否删除成功
     */
    boolean deleteFile(String fileKey, String operator);
    
    /**
     * 获取文件访问URL
     * @param fileKey 文件存储的唯一标识
     * @param bucketName 存储桶名称
     * @param expiration 过期时间
     * @return 文件访问URL
     */
    String getFileUrl(String fileKey, String bucketName, Duration expiration);
    
    /**
     * 获取文件访问URL（使用默认存储桶）
     * @param fileKey 文件存储的唯一标识
     * @param expiration 过期时间
     * @return 文件访问URL
     */
    String getFileUrl(String fileKey, Duration expiration);
    
    /**
     * 检查文件是否存在
     * @param fileKey 文件存储的唯一标识
     * @param bucketName 存储桶名称
     * @return 是否存在
     */
    boolean doesFileExist(String fileKey, String bucketName);
    
    /**
     * 检查文件是否存在（使用默认存储桶）
     * @param fileKey 文件存储的唯一标识
     * @return 是否存在
     */
    boolean doesFileExist(String fileKey);
    
    /**
     * 获取文件元数据
     * @param fileKey 文件存储的唯一标识
     * @param bucketName 存储桶名称
     * @return 文件元数据
     */
    FileMetadata getFileMetadata(String fileKey, String bucketName);
    
    /**
     * 获取文件元数据（使用默认存储桶）
     * @param fileKey 文件存储的唯一标识
     * @return 文件元数据
     */
    FileMetadata getFileMetadata(String fileKey);
    
    /**
     * 切换存储提供商
     * @param providerName 提供商名称
     */
    void switchProvider(String providerName);
    
    /**
     * 切换存储提供商
     * @param providerId 提供商ID
     */
    void switchProvider(Long providerId);
    
    /**
     * 获取当前使用的存储提供商
     * @return 存储提供商配置
     */
    OssProvider getCurrentProvider();
    
    /**
     * 设置默认存储桶
     * @param bucketName 存储桶名称
     */
    void setDefaultBucket(String bucketName);
    
    /**
     * 获取默认存储桶
     * @return 存储桶名称
     */
    String getDefaultBucket();
    
    /**
     * 生成文件上传结果
     * @param fileKey 文件存储的唯一标识
     * @param expiration 过期时间
     * @return 上传结果
     */
    UploadResult getUploadResult(String fileKey, Duration expiration);
}
