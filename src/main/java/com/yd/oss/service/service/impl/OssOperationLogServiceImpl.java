/*
 * Offers generic CRUD for operation log records only through the inherited MyBatis-Plus
 * ServiceImpl bound to OssOperationLogMapper, and adds no methods of its own. @Primary makes
 * Spring prefer this bean when several IOssOperationLogService implementations exist.
 */
package com.yd.oss.service.service.impl;

import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.yd.oss.service.dao.OssOperationLogMapper;
import com.yd.oss.service.model.OssOperationLog;
import com.yd.oss.service.service.IOssOperationLogService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * OSS操作日志服务实现类
 */
@Primary
@Service
public class OssOperationLogServiceImpl extends ServiceImpl<OssOperationLogMapper, OssOperationLog>
        implements IOssOperationLogService {

    private static final Logger log = LoggerFactory.getLogger(OssOperationLogServiceImpl.class);
}
