package com.yd.oss.service.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.yd.oss.service.model.OssProvider;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 存储提供商Mapper接口
 */
public interface OssProviderMapper extends BaseMapper<OssProvider> {
    
    /**
     * 根据名称查询提供商
     */
    @Select("SELECT * FROM oss_provider WHERE name = #{name}")
    OssProvider selectByName(@Param("name") String name);
    
    /**
     * 查询默认提供商
     */
    @Select("SELECT * FROM oss_provider WHERE is_default = 1")
    OssProvider selectDefaultProvider();
    
    /**
     * 查询活跃的提供商列表
     */
    @Select("SELECT * FROM oss_provider WHERE is_active = 1")
    List<OssProvider> selectActiveProviders();
}
