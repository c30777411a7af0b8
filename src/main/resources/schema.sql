CREATE TABLE IF NOT EXISTS oss_provider (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    provider_biz_id VARCHAR(64),
    name VARCHAR(64) NOT NULL UNIQUE,
    endpoint VARCHAR(255) NOT NULL,
    access_key VARCHAR(128),
    secret_key VARCHAR(128),
    bucket_name VARCHAR(64),
    is_default TINYINT NOT NULL DEFAULT 0,
    is_active TINYINT NOT NULL DEFAULT 1,
    create_time DATETIME,
    update_time DATETIME
);

CREATE TABLE IF NOT EXISTS oss_file (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    file_biz_id VARCHAR(64),
    file_key VARCHAR(255) NOT NULL,
    original_name VARCHAR(255),
    file_size BIGINT,
    file_type VARCHAR(32),
    provider_biz_id VARCHAR(64),
    bucket_name VARCHAR(64),
    upload_user VARCHAR(64),
    upload_time DATETIME,
    is_deleted TINYINT NOT NULL DEFAULT 0,
    KEY idx_file_key (file_key)
);

CREATE TABLE IF NOT EXISTS oss_operation_log (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    file_biz_id VARCHAR(64),
    operation_type VARCHAR(16),
    operation_user VARCHAR(64),
    operation_result VARCHAR(16),
    error_message VARCHAR(1024),
    client_ip VARCHAR(64),
    cost_time BIGINT
);
