-- 默认存储提供商：指向 stubs/OssStubServer.java（OSS 替身）；使用真实阿里云OSS时修改此行的 endpoint、密钥和存储桶
INSERT INTO oss_provider (provider_biz_id, name, endpoint, access_key, secret_key, bucket_name, is_default, is_active, create_time, update_time)
SELECT 'aliyun-default', 'aliyun', 'http://localhost:9000', 'test-access-key', 'test-secret-key', 'yd-oss', 1, 1, NOW(), NOW()
FROM DUAL WHERE NOT EXISTS (SELECT 1 FROM oss_provider WHERE is_default = 1);
