package com.yd.oss.service.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.yd.oss.service.model.OssOperationLog;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 操作日志Mapper接口
 */
public interface OssOperationLogMapper extends BaseMapper<OssOperationLog> {

    /**
     * 查询文件的操作日志
     */
    @Select("SELECT l.* FROM oss_operation_log l JOIN oss_file f ON l.file_biz_id = f.file_biz_id WHERE f.id = #{fileId}")
    List<OssOperationLog> selectByFileId(@Param("fileId") Long fileId);
}
