/*
 * Integration tests of the database-backed services in the running Spring context, without
 * contacting object storage. Each test creates its own rows, named with a random tag, and removes
 * them in a finally block. List assertions therefore look for the test's own ids among whatever
 * other rows exist. The helpers build providers, save file rows and save log rows, and assert that
 * each save returns true.
 */
package com.yd.oss.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yd.common.exception.BusinessException;
import com.yd.oss.service.model.OssFile;
import com.yd.oss.service.model.OssOperationLog;
import com.yd.oss.service.model.OssProvider;
import com.yd.oss.service.service.IOssFileService;
import com.yd.oss.service.service.IOssOperationLogService;
import com.yd.oss.service.service.IOssProviderService;
import com.yd.oss.service.service.OssService;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * 启动与数据库相关的任务：文件元数据、操作日志、存储提供商
 */
@SpringBootTest
class OssDataServicesTest {

    @Autowired
    private OssService ossService;

    @Autowired
    private IOssFileService ossFileService;

    @Autowired
    private IOssProviderService ossProviderService;

    @Autowired
    private IOssOperationLogService ossOperationLogService;

    /**
     * Eight random characters from a UUID, appended to names, users and missing keys so this run's
     * rows are distinguishable.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);

    /**
     * Expects the current provider and default bucket to match the provider flagged isDefault 1,
     * so nothing may have left a different provider current.
     */
    @Test
    void startsOnDefaultProvider() {
        OssProvider provider = ossProviderService.getDefaultProvider();
        assertEquals(1, provider.getIsDefault());
        assertEquals(provider.getName(), ossService.getCurrentProvider().getName());
        assertEquals(provider.getBucketName(), ossService.getDefaultBucket());
    }

    @Test
    void savesGetsAndMarksFileMetadata() {
        // providerBizId here is an arbitrary string; saving file metadata succeeds without a
        // matching provider row.
        OssFile file = saveFile("user-" + tag, "biz-" + tag);
        try {
            assertNotNull(file.getFileBizId());
            OssFile found = ossFileService.getFileByKey(file.getFileKey());
            assertEquals(file.getId(), found.getId());
            assertEquals(0, found.getIsDeleted());
            assertNotNull(found.getUploadTime());

            // Saving a row that already has an id updates it in place; the count of 1 for the key
            // shows that no second row was inserted.
            found.setOriginalName("renamed.txt");
            assertTrue(ossFileService.saveFileMetadata(found));
            assertEquals("renamed.txt", ossFileService.getFileByKey(file.getFileKey()).getOriginalName());
            assertEquals(1L, ossFileService.lambdaQuery().eq(OssFile::getFileKey, file.getFileKey()).count());

            assertTrue(ossFileService.markFileAsDeleted(file.getFileKey()));
            assertEquals(1, ossFileService.getFileByKey(file.getFileKey()).getIsDeleted());
            // An unknown key makes markFileAsDeleted return false rather than throw, while
            // getFileByKey throws BusinessException.
            assertFalse(ossFileService.markFileAsDeleted("missing-" + tag));
            assertThrows(BusinessException.class, () -> ossFileService.getFileByKey("missing-" + tag));
        } finally {
            ossFileService.removeById(file.getId());
        }
    }

    /**
     * getUserFiles must drop the soft-deleted row and getActiveFiles must include other users'
     * rows. getProviderFiles must return both of the provider's rows in the order saved, since its
     * join has no is_deleted filter.
     */
    @Test
    void listsUserActiveAndProviderFiles() {
        OssProvider provider = newProvider();
        ossProviderService.saveProvider(provider);
        String user = "user-" + tag;
        OssFile active = saveFile(user, provider.getProviderBizId());
        OssFile deleted = saveFile(user, provider.getProviderBizId());
        // A made-up providerBizId keeps this row out of the provider's files while it still counts
        // as active.
        OssFile other = saveFile("other-" + tag, "biz-" + tag);
        ossFileService.markFileAsDeleted(deleted.getFileKey());
        try {
            assertEquals(List.of(active.getId()), ids(ossFileService.getUserFiles(user), OssFile::getId));
            List<Long> activeIds = ids(ossFileService.getActiveFiles(), OssFile::getId);
            assertTrue(activeIds.contains(active.getId()) && activeIds.contains(other.getId()));
            assertFalse(activeIds.contains(deleted.getId()));
            assertEquals(List.of(active.getId(), deleted.getId()),
                    ids(ossFileService.getProviderFiles(provider.getId()), OssFile::getId));
        } finally {
            ossFileService.removeByIds(List.of(active.getId(), deleted.getId(), other.getId()));
            ossProviderService.deleteProvider(provider.getId());
        }
    }

    /**
     * Two files share user and providerBizId yet get distinct fileBizIds, so only the first file's
     * two logs come back, in save order.
     */
    @Test
    void listsOperationLogsOfFile() {
        OssFile file = saveFile("user-" + tag, "biz-" + tag);
        OssFile other = saveFile("user-" + tag, "biz-" + tag);
        OssOperationLog upload = newLog(file, "upload");
        OssOperationLog download = newLog(file, "download");
        OssOperationLog otherLog = newLog(other, "upload");
        try {
            List<OssOperationLog> logs = ossFileService.getOperationLogsByFileId(file.getId());
            assertEquals(List.of("upload", "download"),
                    logs.stream().map(OssOperationLog::getOperationType).collect(Collectors.toList()));
            // The stored log keeps the fileBizId it was given.
            assertEquals(file.getFileBizId(), ossOperationLogService.getById(upload.getId()).getFileBizId());
        } finally {
            ossOperationLogService.removeByIds(List.of(upload.getId(), download.getId(), otherLog.getId()));
            ossFileService.removeByIds(List.of(file.getId(), other.getId()));
        }
        // Once the file row is gone, the join finds no file with that id, so the list is empty.
        assertTrue(ossFileService.getOperationLogsByFileId(file.getId()).isEmpty());
    }

    /**
     * saveProvider inserts while id is null and updates once it is set, which the count of 1 by
     * name confirms; after deletion both lookups throw BusinessException rather than return null.
     */
    @Test
    void looksUpSavesAndDeletesProviders() {
        OssProvider provider = newProvider();
        assertTrue(ossProviderService.saveProvider(provider));
        assertNotNull(provider.getId());
        assertNotNull(provider.getProviderBizId());
        assertNotNull(provider.getCreateTime());
        assertEquals(provider.getId(), ossProviderService.getProviderByName(provider.getName()).getId());
        assertEquals(provider.getName(), ossProviderService.getProviderById(provider.getId()).getName());
        assertTrue(ids(ossProviderService.getActiveProviders(), OssProvider::getId).contains(provider.getId()));

        // Deactivating drops the provider from getActiveProviders while the row stays in the
        // table.
        provider.setIsActive(0);
        assertTrue(ossProviderService.saveProvider(provider));
        assertFalse(ids(ossProviderService.getActiveProviders(), OssProvider::getId).contains(provider.getId()));
        assertEquals(1L, ossProviderService.lambdaQuery().eq(OssProvider::getName, provider.getName()).count());

        assertTrue(ossProviderService.deleteProvider(provider.getId()));
        assertThrows(BusinessException.class, () -> ossProviderService.getProviderById(provider.getId()));
        assertThrows(BusinessException.class, () -> ossProviderService.getProviderByName(provider.getName()));
    }

    /**
     * Builds an unsaved, active, non-default provider with a per-run name; no credentials are set,
     * since these tests never contact its endpoint.
     */
    private OssProvider newProvider() {
        OssProvider provider = new OssProvider();
        provider.setName("test-" + tag);
        provider.setEndpoint("http://localhost:9000");
        provider.setBucketName("test-bucket");
        provider.setIsDefault(0);
        provider.setIsActive(1);
        return provider;
    }

    /**
     * Saves a file row with a random key; id and fileBizId are filled during the save and read
     * back from this same object by the callers.
     */
    private OssFile saveFile(String user, String providerBizId) {
        OssFile file = new OssFile();
        file.setFileKey("key-" + UUID.randomUUID());
        file.setOriginalName("a.txt");
        file.setFileSize(3L);
        file.setFileType("txt");
        file.setProviderBizId(providerBizId);
        file.setBucketName("test-bucket");
        file.setUploadUser(user);
        assertTrue(ossFileService.saveFileMetadata(file));
        return file;
    }

    /**
     * Saves a success log tied to the file's fileBizId, which exists only after the file has been
     * saved.
     */
    private OssOperationLog newLog(OssFile file, String type) {
        OssOperationLog log = new OssOperationLog();
        log.setFileBizId(file.getFileBizId());
        log.setOperationType(type);
        log.setOperationUser(file.getUploadUser());
        log.setOperationResult("success");
        assertTrue(ossFileService.saveOperationLog(log));
        return log;
    }

    /**
     * Maps rows to ids keeping their order, so comparisons with List.of also check order.
     */
    private static <T> List<Long> ids(List<T> rows, Function<T, Long> id) {
        return rows.stream().map(id).collect(Collectors.toList());
    }
}
