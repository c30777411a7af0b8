package com.yd.oss.service.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.yd.oss.service.model.OssOperationLog;

/**
 * 操作日志服务接口
 */
public interface IOssOperationLogService extends IService<OssOperationLog> {
}
