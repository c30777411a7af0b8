/*
 * Stores and reads file metadata and operation log records through two MyBatis-Plus mappers that
 * Spring injects. saveFileMetadata picks insert or update by whether the entity already has an id.
 * getFileByKey turns a missing row into a BusinessException, while the list queries return
 * whatever their mapper returns. Each boolean result means the mapper reported at least one
 * affected row. @Primary makes Spring prefer this bean when several IOssFileService
 * implementations exist.
 */
package com.yd.oss.service.service.impl;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.yd.common.exception.BusinessException;
import com.yd.oss.service.dao.OssFileMapper;
import com.yd.oss.service.dao.OssOperationLogMapper;
import com.yd.oss.service.model.OssFile;
import com.yd.oss.service.model.OssOperationLog;
import com.yd.oss.service.service.IOssFileService;

import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * OSS文件服务实现类
 */
@Primary
@Service
public class OssFileServiceImpl extends ServiceImpl<OssFileMapper, OssFile> implements IOssFileService {

    private static final Logger log = LoggerFactory.getLogger(OssFileServiceImpl.class);

    @Autowired
    private OssFileMapper ossFileMapper;

    @Autowired
    private OssOperationLogMapper ossOperationLogMapper;

    @Override
    public boolean saveFileMetadata(OssFile ossFile) {
        // 设置创建时间和默认值
        if (ossFile.getId() == null) {
            // Upload time, the not-deleted flag 0 and a new string business id from IdWorker are
            // set only on insert, so an update writes whatever values the caller already put on
            // the entity.
            ossFile.setUploadTime(LocalDateTime.now());
            ossFile.setIsDeleted(0);
            ossFile.setFileBizId(IdWorker.getIdStr());
            return ossFileMapper.insert(ossFile) > 0;
        } else {
            return ossFileMapper.updateById(ossFile) > 0;
        }
    }

    @Override
    public OssFile getFileByKey(String fileKey) {
        // Logs and throws instead of returning null, so callers can use the result without a null
        // check.
        OssFile file = ossFileMapper.selectByFileKey(fileKey);
        if (file == null) {
            log.error("未找到文件: {}", fileKey);
            throw new BusinessException("未找到文件: " + fileKey);
        }
        return file;
    }

    @Override
    public boolean markFileAsDeleted(String fileKey) {
        // Returns false when the mapper reports zero affected rows for this key.
        return ossFileMapper.markAsDeleted(fileKey) > 0;
    }

    @Override
    public boolean saveOperationLog(OssOperationLog operationLog) {
        // Operation logs are written through the log mapper, not the file mapper.
        return ossOperationLogMapper.insert(operationLog) > 0;
    }

    /**
     * This and the later list queries pass straight through to the mapper with no filtering or
     * checks here.
     */
    @Override
    public List<OssFile> getUserFiles(String uploadUser) {
        return ossFileMapper.selectByUploadUser(uploadUser);
    }

    @Override
    public List<OssFile> getActiveFiles() {
        return ossFileMapper.selectActiveFiles();
    }

    @Override
    public List<OssFile> getProviderFiles(Long providerId) {
        return ossFileMapper.selectByProviderId(providerId);
    }

    @Override
    public List<OssOperationLog> getOperationLogsByFileId(Long fileId) {
        return ossOperationLogMapper.selectByFileId(fileId);
    }
}
