package com.yd.oss.service.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.yd.oss.service.model.OssFile;
import com.yd.oss.service.model.OssOperationLog;

import java.util.List;

/**
 * 文件元数据服务接口
 */
public interface IOssFileService extends IService<OssFile> {
    
    /**
     * 保存文件元数据
     */
    boolean saveFileMetadata(OssFile ossFile);
    
    /**
     * 根据文件Key获取文件信息
     */
    OssFile getFileByKey(String fileKey);
    
    /**
     * 标记文件为已删除
     */
    boolean markFileAsDeleted(String fileKey);
    
    /**
     * 保存操作日志
     */
    boolean saveOperationLog(OssOperationLog operationLog);
    
    /**
     * 用户文件列表
     */
    List<OssFile> getUserFiles(String uploadUser);
    
    /**
     * 获取活跃文件列表
     */
    List<OssFile> getActiveFiles();
    
    /**
     * 获取提供商文件列表
     */
    List<OssFile> getProviderFiles(Long providerId);
    
    /**
     * 获取文件操作日志
     */
    List<OssOperationLog> getOperationLogsByFileId(Long fileId);
}
