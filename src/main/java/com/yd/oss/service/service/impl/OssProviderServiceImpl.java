/*
 * Looks up, lists, saves and deletes storage provider records through the injected
 * OssProviderMapper. The three single-provider lookups (default, by name, by id) follow one
 * pattern: query the mapper, then log and throw a BusinessException when nothing comes back, so
 * they never return null. saveProvider chooses insert or update from whether the id is null and
 * stamps the timestamps. The list and delete calls pass straight to the mapper, and a boolean
 * result means at least one row was affected.
 */
package com.yd.oss.service.service.impl;

import com.alibaba.cloud.commons.lang.StringUtils;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.baomidou.mybatisplus.extension.service.impl.ServiceImpl;
import com.yd.common.exception.BusinessException;
import com.yd.oss.service.dao.OssProviderMapper;
import com.yd.oss.service.model.OssProvider;
import com.yd.oss.service.service.IOssProviderService;

import java.time.LocalDateTime;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * OSS提供商服务实现类
 */
@Primary
@Service
public class OssProviderServiceImpl extends ServiceImpl<OssProviderMapper, OssProvider>
        implements IOssProviderService {

    private static final Logger log = LoggerFactory.getLogger(OssProviderServiceImpl.class);

    @Autowired
    private OssProviderMapper ossProviderMapper;

    @Override
    public OssProvider getDefaultProvider() {
        OssProvider provider = ossProviderMapper.selectDefaultProvider();
        if (provider == null) {
            log.error("未找到默认的OSS提供商");
            throw new BusinessException("未找到默认的OSS提供商");
        }
        return provider;
    }

    @Override
    public OssProvider getProviderByName(String name) {
        OssProvider provider = ossProviderMapper.selectByName(name);
        if (provider == null) {
            log.error("未找到名为 {} 的OSS提供商", name);
            throw new BusinessException("未找到名为 " + name + " 的OSS提供商");
        }
        return provider;
    }

    @Override
    public OssProvider getProviderById(Long id) {
        // selectById is the inherited BaseMapper primary-key lookup; a null id also ends in the
        // not-found exception unless the mapper throws first.
        OssProvider provider = ossProviderMapper.selectById(id);
        if (provider == null) {
            log.error("未找到ID为 {} 的OSS提供商", id);
            throw new BusinessException("未找到ID为 " + id + " 的OSS提供商");
        }
        return provider;
    }

    @Override
    public List<OssProvider> getActiveProviders() {
        return ossProviderMapper.selectActiveProviders();
    }

    @Override
    public boolean saveProvider(OssProvider provider) {
        // A single timestamp is captured, so on insert createTime and updateTime hold exactly the
        // same value.
        LocalDateTime now = LocalDateTime.now();
        if (provider.getId() == null) {
            provider.setCreateTime(now);
            provider.setUpdateTime(now);
            // A caller-supplied business id is kept; a new one is generated only when it is null,
            // empty or whitespace.
            if (StringUtils.isBlank(provider.getProviderBizId())) {
                provider.setProviderBizId(IdWorker.getIdStr());
            }
            return ossProviderMapper.insert(provider) > 0;
        } else {
            // Updates refresh only updateTime; createTime is left as the caller set it on the
            // entity.
            provider.setUpdateTime(now);
            return ossProviderMapper.updateById(provider) > 0;
        }
    }

    @Override
    public boolean deleteProvider(Long id) {
        // Returns false when the mapper reports zero affected rows, for example for an id with no
        // matching record.
        return ossProviderMapper.deleteById(id) > 0;
    }
}
