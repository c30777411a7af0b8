package com.yd.oss.service.service;

import com.baomidou.mybatisplus.extension.service.IService;
import com.yd.oss.service.model.OssProvider;

import java.util.List;

/**
 * 存储提供商服务接口
 */
public interface IOssProviderService extends IService<OssProvider> {
    
    /**
     * 获取默认提供商
     */
    OssProvider getDefaultProvider();
    
    /**
     * 根据名称获取提供商
     */
    OssProvider getProviderByName(String name);
    
    /**
     * 根据ID获取提供商
     */
    OssProvider getProviderById(Long id);
    
    /**
     * 获取所有活跃提供商
     */
    List<OssProvider> getActiveProviders();
    
    /**
     * 保存提供商
     */
    boolean saveProvider(OssProvider provider);
    
    /**
     * 删除提供商
     */
    boolean deleteProvider(Long id);
}
