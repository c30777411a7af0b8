package com.yd.oss.service.dao;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.yd.oss.service.model.OssFile;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.annotations.Update;

/**
 * 文件元数据Mapper接口
 */
public interface OssFileMapper extends BaseMapper<OssFile> {

    /**
     * 根据文件Key查询文件
     */
    @Select("SELECT * FROM oss_file WHERE file_key = #{fileKey}")
    OssFile selectByFileKey(@Param("fileKey") String fileKey);

    /**
     * 标记文件为已删除
     */
    @Update("UPDATE oss_file SET is_deleted = 1 WHERE file_key = #{fileKey}")
    int markAsDeleted(@Param("fileKey") String fileKey);

    /**
     * 查询用户上传的文件
     */
    @Select("SELECT * FROM oss_file WHERE upload_user = #{uploadUser} AND is_deleted = 0")
    List<OssFile> selectByUploadUser(@Param("uploadUser") String uploadUser);

    /**
     * 查询未删除的文件
     */
    @Select("SELECT * FROM oss_file WHERE is_deleted = 0")
    List<OssFile> selectActiveFiles();

    /**
     * 查询提供商的文件
     */
    @Select("SELECT f.* FROM oss_file f JOIN oss_provider p ON f.provider_biz_id = p.provider_biz_id WHERE p.id = #{providerId}")
    List<OssFile> selectByProviderId(@Param("providerId") Long providerId);
}
