/*
 * Stores, fetches and deletes objects in Alibaba Cloud OSS through one `OSS` client built from an
 * `OssProvider` row, and records each upload, download and delete in the database through
 * `IOssFileService`. `init` loads the default provider at startup and sets `ossClient`,
 * `currentProvider` and `defaultBucket`; the switch methods later replace all three together.
 * Every bucket-taking method falls back to `defaultBucket` when the bucket name is blank, and each
 * two-argument overload passes `defaultBucket` explicitly. Upload, download and delete each write
 * one operation log: a success entry inside the try, or a failure entry from the finally block,
 * keyed by the `operationResult` flag.
 */
package com.yd.oss.service.service.impl;

import com.alibaba.cloud.commons.lang.StringUtils;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PutObjectRequest;
import com.yd.oss.service.dto.FileMetadata;
import com.yd.oss.service.dto.UploadResult;
import com.yd.oss.service.model.OssFile;
import com.yd.oss.service.model.OssOperationLog;
import com.yd.oss.service.model.OssProvider;
import com.yd.oss.service.service.IOssFileService;
import com.yd.oss.service.service.IOssProviderService;
import com.yd.oss.service.service.OssService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 阿里云OSS服务实现
 */
@Service
@Primary
public class AliYunOssServiceImpl implements OssService {
    
    private static final Logger log = LoggerFactory.getLogger(AliYunOssServiceImpl.class);
    
    /**
     * Supplies provider rows, used by `init` for the default provider and by both `switchProvider`
     * overloads to look one up by name or id.
     */
    @Autowired
    private IOssProviderService ossProviderService;
    
    /**
     * Saves, reads and soft-deletes file rows and stores operation logs; every logged operation in
     * this class goes through it.
     */
    @Autowired
    private IOssFileService ossFileService;
    
    /**
     * Built from the current provider's endpoint and keys; `switchToProvider` shuts it down and
     * replaces it, so the methods below always use whichever client is current when they run.
     */
    private OSS ossClient;
    /**
     * The provider whose business id is stamped on each newly uploaded file row; it changes only
     * on a provider switch.
     */
    private OssProvider currentProvider;
    /**
     * Used whenever a caller passes a blank bucket name; it is set from the provider's bucket on
     * init and on a switch, and by `setDefaultBucket` in between.
     */
    private String defaultBucket;
    
    /**
     * Runs once after injection; any exception here, including a missing default provider, is
     * rethrown as a `RuntimeException`, which makes Spring fail to create this bean.
     */
    @PostConstruct
    public void init() {
        try {
            currentProvider = ossProviderService.getDefaultProvider();
            ossClient = createOssClient(currentProvider);
            defaultBucket = currentProvider.getBucketName();
            log.info("阿里云OSS客户端初始化成功，使用提供商: {}", currentProvider.getName());
        } catch (Exception e) {
            log.error("阿里云OSS客户端初始化失败", e);
            throw new RuntimeException("阿里云OSS客户端初始化失败", e);
        }
    }
    
    /**
     * 创建OSS客户端
     * @param provider 存储提供商配置
     * @return OSS客户端
     */
    private OSS createOssClient(OssProvider provider) {
        // Only the endpoint, access key and secret key are passed, so the client uses the SDK's
        // default settings for everything else.
        return new OSSClientBuilder().build(provider.getEndpoint(), provider.getAccessKey(), provider.getSecretKey());
    }
    
    /**
     * Reads the whole upload into memory, puts it under a freshly generated key, saves the file
     * row, then logs the result. The returned key is what later download, delete, URL and metadata
     * calls expect.
     */
    @Override
    public String uploadFile(InputStream inputStream, String fileName, String bucketName, String uploadUser) {
        long startTime = System.currentTimeMillis();
        // Stays "success" unless the catch block runs; the finally block writes a failure log only
        // when it reads "failure", so a success is logged once from inside the try.
        String operationResult = "success";
        String errorMessage = null;
        OssFile ossFile = null;
        
        try {
            // 生成唯一文件标识
            String fileKey = generateFileKey(fileName);
            // A null, empty or whitespace-only bucket name, such as " ", selects `defaultBucket`
            // instead.
            String actualBucket = StringUtils.isNotBlank(bucketName) ? bucketName : defaultBucket;
            
            // 先将流内容读入内存，以便获取大小后重用
            inputStream = toByteArrayInputStream(inputStream);
            
            // 获取文件大小并重置流
            Long fileSize = getInputStreamSize(inputStream);
            String fileType = getFileType(fileName);
            // By this point the stream is a `ByteArrayInputStream`, and `available()` above has
            // already given its byte count. `reset` rewinds to the default mark at position 0, so
            // the full content is still there for the put.
            inputStream = resetInputStream(inputStream, fileSize);
            
            // 构建文件元数据
            ObjectMetadata metadata = new ObjectMetadata();
            // Sets the exact length measured from the in-memory copy, so the SDK does not need to
            // work out the size itself.
            metadata.setContentLength(fileSize);
            metadata.setContentType(getContentType(fileType));
            
            // 上传到阿里云OSS
            PutObjectRequest putObjectRequest = new PutObjectRequest(actualBucket, fileKey, inputStream, metadata);
            // The object is stored before any database write. If saving the row or the log fails
            // after this, the object stays in the bucket and the failure log is written.
            ossClient.putObject(putObjectRequest);
            
            // 保存文件元数据到数据库
            ossFile = new OssFile();
            ossFile.setFileKey(fileKey);
            ossFile.setOriginalName(fileName);
            ossFile.setFileSize(fileSize);
            ossFile.setFileType(fileType);
            // Records which provider held the file when it was uploaded; after a switch, older
            // rows still point to the earlier provider.
            ossFile.setProviderBizId(currentProvider.getProviderBizId());
            ossFile.setBucketName(actualBucket);
            ossFile.setUploadUser(uploadUser);
            // Runs only after a successful put, so a row exists only for objects that reached the
            // bucket.
            ossFileService.saveFileMetadata(ossFile);
            
            // 记录成功日志
            OssOperationLog operationLog = new OssOperationLog();
            operationLog.setFileBizId(ossFile.getFileBizId());
            operationLog.setOperationType("upload");
            operationLog.setOperationUser(uploadUser);
            operationLog.setOperationResult(operationResult);
            operationLog.setErrorMessage(errorMessage);
            operationLog.setClientIp(getClientIp());
            operationLog.setCostTime(System.currentTimeMillis() - startTime);
            ossFileService.saveOperationLog(operationLog);
            
            log.info("文件上传成功: {} -> {}/{}", fileName, actualBucket, fileKey);
            return fileKey;
            
        } catch (Exception e) {
            operationResult = "failure";
            errorMessage = e.getMessage();
            log.error("阿里云OSS上传文件失败: {}", fileName, e);
            throw new RuntimeException("阿里云OSS上传文件失败: " + fileName, e);
        } finally {
            // Closes only the in-memory copy. When the caller passed any other kind of stream, the
            // variable was reassigned to the copy, so the caller's own stream is left for the
            // caller to close.
            closeQuietly(inputStream);
            // 如果操作失败，记录错误日志
            if ("failure".equals(operationResult)) {
                OssOperationLog operationLog = new OssOperationLog();
                // `ossFile` is assigned only after the put succeeds, so any failure before that
                // point is logged with the file business id "-1".
                if (ossFile != null) {
                    operationLog.setFileBizId(ossFile.getFileBizId());
                } else {
                    operationLog.setFileBizId("-1");
                }
                operationLog.setOperationType("upload");
                operationLog.setOperationUser(uploadUser);
                operationLog.setOperationResult(operationResult);
                operationLog.setErrorMessage(errorMessage);
                operationLog.setClientIp(getClientIp());
                operationLog.setCostTime(System.currentTimeMillis() - startTime);
                ossFileService.saveOperationLog(operationLog);
            }
        }
    }
    
    @Override
    public String uploadFile(InputStream inputStream, String fileName, String uploadUser) {
        // Passes `defaultBucket` explicitly; the four-argument method would also fall back to it
        // for a blank name.
        return uploadFile(inputStream, fileName, defaultBucket, uploadUser);
    }
    
    /**
     * Looks up the file row for logging, opens the object, and returns the SDK's content stream
     * directly without buffering. The caller reads from it and must close it.
     */
    @Override
    public InputStream downloadFile(String fileKey, String bucketName) {
        long startTime = System.currentTimeMillis();
        String operationResult = "success";
        String errorMessage = null;
        OssFile ossFile = null;
        
        try {
            String actualBucket = StringUtils.isNotBlank(bucketName) ? bucketName : defaultBucket;
            // 获取文件信息用于日志记录
            ossFile = ossFileService.getFileByKey(fileKey);
            
            OSSObject ossObject = ossClient.getObject(actualBucket, fileKey);
            InputStream inputStream = ossObject.getObjectContent();
            
            // 记录成功日志
            OssOperationLog operationLog = new OssOperationLog();
            operationLog.setFileBizId(ossFile.getFileBizId());
            operationLog.setOperationType("download");
            // Downloads take no user parameter, so every download log names "system" as the
            // operator.
            operationLog.setOperationUser("system");
            operationLog.setOperationResult(operationResult);
            operationLog.setErrorMessage(errorMessage);
            operationLog.setClientIp(getClientIp());
            operationLog.setCostTime(System.currentTimeMillis() - startTime);
            ossFileService.saveOperationLog(operationLog);
            
            log.info("文件下载成功: {}/{}", actualBucket, fileKey);
            return inputStream;
            
        } catch (Exception e) {
            operationResult = "failure";
            errorMessage = e.getMessage();
            log.error("阿里云OSS下载文件失败: {}", fileKey, e);
            throw new RuntimeException("阿里云OSS下载文件失败: " + fileKey, e);
        } finally {
            // 如果操作失败，记录错误日志
            if ("failure".equals(operationResult)) {
                OssOperationLog operationLog = new OssOperationLog();
                if (ossFile != null) {
                    operationLog.setFileBizId(ossFile.getFileBizId());
                } else {
                    operationLog.setFileBizId("-1");
                }
                operationLog.setOperationType("download");
                operationLog.setOperationUser("system");
                operationLog.setOperationResult(operationResult);
                operationLog.setErrorMessage(errorMessage);
                operationLog.setClientIp(getClientIp());
                operationLog.setCostTime(System.currentTimeMillis() - startTime);
                ossFileService.saveOperationLog(operationLog);
            }
        }
    }
    
    @Override
    public InputStream downloadFile(String fileKey) {
        return downloadFile(fileKey, defaultBucket);
    }
    
    /**
     * Removes the object from the bucket, then marks the row deleted, then logs. On success the
     * method returns true; on any failure it throws instead of returning false.
     */
    @Override
    public boolean deleteFile(String fileKey, String bucketName, String operator) {
        long startTime = System.currentTimeMillis();
        String operationResult = "success";
        String errorMessage = null;
        OssFile ossFile = null;
        
        try {
            String actualBucket = StringUtils.isNotBlank(bucketName) ? bucketName : defaultBucket;
            // 获取文件信息用于日志记录
            ossFile = ossFileService.getFileByKey(fileKey);
            
            // Runs before the database update, so if `markFileAsDeleted` throws, the object is
            // already gone while the row still looks active.
            ossClient.deleteObject(actualBucket, fileKey);
            
            // 标记文件为已删除
            ossFileService.markFileAsDeleted(fileKey);
            
            // 记录成功日志
            OssOperationLog operationLog = new OssOperationLog();
            operationLog.setFileBizId(ossFile.getFileBizId());
            operationLog.setOperationType("delete");
            operationLog.setOperationUser(operator);
            operationLog.setOperationResult(operationResult);
            operationLog.setErrorMessage(errorMessage);
            operationLog.setClientIp(getClientIp());
            operationLog.setCostTime(System.currentTimeMillis() - startTime);
            ossFileService.saveOperationLog(operationLog);
            
            log.info("文件删除成功: {}/{}", actualBucket, fileKey);
            return true;
            
        } catch (Exception e) {
            operationResult = "failure";
            errorMessage = e.getMessage();
            log.error("阿里云OSS删除文件失败: {}", fileKey, e);
            throw new RuntimeException("阿里云OSS删除文件失败: " + fileKey, e);
        } finally {
            // 如果操作失败，记录错误日志
            if ("failure".equals(operationResult)) {
                OssOperationLog operationLog = new OssOperationLog();
                if (ossFile != null) {
                    operationLog.setFileBizId(ossFile.getFileBizId());
                } else {
                    operationLog.setFileBizId("-1");
                }
                operationLog.setOperationType("delete");
                operationLog.setOperationUser(operator);
                operationLog.setOperationResult(operationResult);
                operationLog.setErrorMessage(errorMessage);
                operationLog.setClientIp(getClientIp());
                operationLog.setCostTime(System.currentTimeMillis() - startTime);
                ossFileService.saveOperationLog(operationLog);
            }
        }
    }
    
    @Override
    public boolean deleteFile(String fileKey, String operator) {
        return deleteFile(fileKey, defaultBucket, operator);
    }
    
    @Override
    public String getFileUrl(String fileKey, String bucketName, Duration expiration) {
        try {
            String actualBucket = StringUtils.isNotBlank(bucketName) ? bucketName : defaultBucket;
            
            // 生成预签名URL
            Date expirationDate = new Date(System.currentTimeMillis() + expiration.toMillis());
            // The expiry is an absolute time: for example, `Duration.ofMinutes(10)` adds 600000 ms
            // to the current clock before signing with the current client's keys.
            URL url = ossClient.generatePresignedUrl(actualBucket, fileKey, expirationDate);
            
            return url.toString();
            
        } catch (Exception e) {
            log.error("阿里云OSS获取文件URL失败: {}", fileKey, e);
            throw new RuntimeException("阿里云OSS获取文件URL失败: " + fileKey, e);
        }
    }
    
    @Override
    public String getFileUrl(String fileKey, Duration expiration) {
        return getFileUrl(fileKey, defaultBucket, expiration);
    }
    
    @Override
    public boolean doesFileExist(String fileKey, String bucketName) {
        try {
            String actualBucket = StringUtils.isNotBlank(bucketName) ? bucketName : defaultBucket;
            // Any SDK error is rethrown rather than reported as false, so false means only that
            // the SDK said the object is absent.
            return ossClient.doesObjectExist(actualBucket, fileKey);
        } catch (Exception e) {
            log.error("阿里云OSS检查文件存在失败: {}", fileKey, e);
            throw new RuntimeException("阿里云OSS检查文件存在失败: " + fileKey, e);
        }
    }
    
    @Override
    public boolean doesFileExist(String fileKey) {
        return doesFileExist(fileKey, defaultBucket);
    }
    
    @Override
    public FileMetadata getFileMetadata(String fileKey, String bucketName) {
        try {
            String actualBucket = StringUtils.isNotBlank(bucketName) ? bucketName : defaultBucket;
            // Fetches only the object's metadata, not its content; size, content type and ETag are
            // copied into the DTO as the SDK returns them.
            ObjectMetadata objectMetadata = ossClient.getObjectMetadata(actualBucket, fileKey);
            
            FileMetadata metadata = new FileMetadata();
            metadata.setFileKey(fileKey);
            metadata.setFileSize(objectMetadata.getContentLength());
            metadata.setContentType(objectMetadata.getContentType());
            metadata.setEtag(objectMetadata.getETag());
            
            return metadata;
        } catch (Exception e) {
            log.error("阿里云OSS获取文件元数据失败: {}", fileKey, e);
            throw new RuntimeException("阿里云OSS获取文件元数据失败: " + fileKey, e);
        }
    }
    
    @Override
    public FileMetadata getFileMetadata(String fileKey) {
        return getFileMetadata(fileKey, defaultBucket);
    }
    
    @Override
    public void switchProvider(String providerName) {
        try {
            // The lookup result is passed on unchecked; any exception from the lookup or the
            // switch is wrapped with the provider name.
            OssProvider provider = ossProviderService.getProviderByName(providerName);
            switchToProvider(provider);
            log.info("已切换到OSS提供商: {}", providerName);
        } catch (Exception e) {
            log.error("切换OSS提供商失败: {}", providerName, e);
            throw new RuntimeException("切换OSS提供商失败: " + providerName, e);
        }
    }
    
    @Override
    public void switchProvider(Long providerId) {
        try {
            OssProvider provider = ossProviderService.getProviderById(providerId);
            switchToProvider(provider);
            log.info("已切换到OSS提供商ID: {}", providerId);
        } catch (Exception e) {
            log.error("切换OSS提供商失败: {}", providerId, e);
            throw new RuntimeException("切换OSS提供商失败: " + providerId, e);
        }
    }
    
    /**
     * 切换到指定提供商
     */
    private void switchToProvider(OssProvider provider) {
        // 关闭当前客户端
        if (ossClient != null) {
            // The old client is shut down before the new one is built, so from here until the
            // assignment below the field holds a client that has been shut down.
            ossClient.shutdown();
        }
        
        // 创建新的客户端
        currentProvider = provider;
        ossClient = createOssClient(provider);
        // Replaces any bucket set earlier through `setDefaultBucket` with the new provider's
        // bucket.
        defaultBucket = provider.getBucketName();
    }
    
    @Override
    public OssProvider getCurrentProvider() {
        return currentProvider;
    }
    
    @Override
    public void setDefaultBucket(String bucketName) {
        // Lasts only until the next provider switch, which resets the default bucket to that
        // provider's bucket.
        this.defaultBucket = bucketName;
        log.info("已设置默认存储桶: {}", bucketName);
    }
    
    @Override
    public String getDefaultBucket() {
        return defaultBucket;
    }
    
    @Override
    public UploadResult getUploadResult(String fileKey, Duration expiration) {
        try {
            OssFile file = ossFileService.getFileByKey(fileKey);
            // Signs with the bucket stored on the file row rather than `defaultBucket`, so the URL
            // points at the bucket the file was uploaded to even after the default changes.
            String accessUrl = getFileUrl(fileKey, file.getBucketName(), expiration);
            
            UploadResult result = new UploadResult();
            result.setFileKey(fileKey);
            result.setAccessUrl(accessUrl);
            result.setFileSize(file.getFileSize());
            result.setFileType(file.getFileType());
            result.setOriginalName(file.getOriginalName());
            result.setUploadTime(file.getUploadTime());
            
            return result;
        } catch (Exception e) {
            log.error("获取上传结果失败: {}", fileKey, e);
            throw new RuntimeException("获取上传结果失败: " + fileKey, e);
        }
    }
    
    /**
     * 生成唯一的文件Key
     */
    private String generateFileKey(String originalFileName) {
        // Keeps the text from the last dot onward: "a.tar.gz" gives ".gz", and "README" gives an
        // empty extension.
        String fileExtension = originalFileName.contains(".") ? 
            originalFileName.substring(originalFileName.lastIndexOf(".")) : "";
        
        // Builds a date folder path, then the 32 hex characters of a random UUID with its hyphens
        // removed, then the extension. The result looks like "yyyy/MM/dd/<32 hex>.gz".
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd/"))
            + UUID.randomUUID().toString().replace("-", "") + fileExtension;
    }
    
    /**
     * 将非内存流的内容读入字节数组流
     */
    private InputStream toByteArrayInputStream(InputStream inputStream) throws IOException {
        // Returns an in-memory stream unchanged; any other stream is fully read into a byte array,
        // so large uploads are held entirely in memory.
        if (inputStream instanceof ByteArrayInputStream) {
            return inputStream;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // `read` returns -1 only at end of stream, so the loop copies every chunk of up to 1024
        // bytes until the input is exhausted.
        while ((len = inputStream.read(buffer)) > -1) {
            baos.write(buffer, 0, len);
        }
        return new ByteArrayInputStream(baos.toByteArray());
    }
    
    /**
     * 获取输入流大小
     */
    private Long getInputStreamSize(InputStream inputStream) throws IOException {
        if (inputStream instanceof ByteArrayInputStream) {
            // For an in-memory stream this is the number of bytes left from the current position,
            // which equals the whole content when the stream has not been read yet.
            return (long) inputStream.available();
        }
        
        // 对于其他类型的流，需要先读取到内存中获取大小
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        long size = 0;
        int len;
        while ((len = inputStream.read(buffer)) > -1) {
            baos.write(buffer, 0, len);
            size += len;
        }
        return size;
    }
    
    /**
     * 将输入流转换为可重用的输入流
     */
    private InputStream resetInputStream(InputStream originalStream, long size) throws IOException {
        // `uploadFile` always converts the stream to `ByteArrayInputStream` first, so that call
        // path takes only this branch.
        if (originalStream instanceof ByteArrayInputStream) {
            ((ByteArrayInputStream) originalStream).reset();
            return originalStream;
        }
        
        byte[] data = new byte[(int) size];
        try (ByteArrayInputStream bais = new ByteArrayInputStream(data)) {
            return bais;
        }
    }
    
    /**
     * 从文件名获取文件类型
     */
    private String getFileType(String fileName) {
        // Returns the text after the last dot: "photo.JPG" gives "JPG", while "archive." or
        // "notes" give "".
        return fileName.contains(".") ? 
            fileName.substring(fileName.lastIndexOf(".") + 1) : "";
    }
    
    /**
     * 根据文件类型获取Content-Type
     */
    private String getContentType(String fileType) {
        // Lower-cases first, so "JPG" and "jpg" both map to "image/jpeg".
        switch (fileType.toLowerCase()) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "pdf":
                return "application/pdf";
            case "txt":
                return "text/plain";
            case "html":
                return "text/html";
            case "css":
                return "text/css";
            case "js":
                return "application/javascript";
            // Any unlisted or empty type, including names with no extension, is sent as generic
            // binary.
            default:
                return "application/octet-stream";
        }
    }
    
    /**
     * 获取客户端IP
     */
    private String getClientIp() {
        try {
            // Outside an HTTP request thread there are no request attributes, so the call below
            // throws and the catch returns "unknown".
            ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            HttpServletRequest request = attributes.getRequest();
            // Proxy headers are checked before the socket address, each skipped when missing,
            // empty or "unknown". A multi-hop `X-Forwarded-For` value such as "a, b" is returned
            // whole.
            String ip = request.getHeader("X-Forwarded-For");
            if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
                ip = request.getHeader("Proxy-Client-IP");
            }
            if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
                ip = request.getHeader("WL-Proxy-Client-IP");
            }
            if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
                ip = request.getRemoteAddr();
            }
            return ip;
        } catch (Exception e) {
            // Any failure while reading the request yields "unknown", so building a log entry
            // never fails because of the IP lookup.
            return "unknown";
        }
    }
    
    /**
     * 安静地关闭资源
     */
    private void closeQuietly(Closeable closeable) {
        // Ignores null, and any `IOException` from `close` is dropped so that it cannot replace
        // the exception already being thrown.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // 静默处理关闭异常
            }
        }
    }
    
    /**
     * 创建一个只包含 id 字段的 OssFile 实例
     */
    private OssFile createDummyOssFile() {
        OssFile file = new OssFile();
        file.setId(-1L);
        return file;
    }
}
