/*
 * Integration test that drives OssService end to end against a local HTTP object server started as
 * a child process. Setup picks a free port, launches the server and waits until it accepts
 * connections. It then saves a provider pointing at that server and makes it current. Teardown
 * switches back to the default provider and deletes the rows the tests created. A random tag goes
 * into the user name and into missing keys, so cleanup and failure-log lookups match only this
 * run's rows. The per-class lifecycle lets the non-static setup and teardown methods run once and
 * share stub and provider.
 */
package com.yd.oss.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.yd.oss.service.dto.FileMetadata;
import com.yd.oss.service.dto.UploadResult;
import com.yd.oss.service.model.OssFile;
import com.yd.oss.service.model.OssOperationLog;
import com.yd.oss.service.model.OssProvider;
import com.yd.oss.service.service.IOssFileService;
import com.yd.oss.service.service.IOssOperationLogService;
import com.yd.oss.service.service.IOssProviderService;
import com.yd.oss.service.service.OssService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * 对象存储任务：经由真实的 aliyun-sdk-oss 访问 stubs/OssStubServer.java（阿里云OSS替身）
 */
@SpringBootTest
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AliYunOssServiceTest {

    /**
     * Nine UTF-8 bytes shared by every upload, so size checks compare against 9 and download
     * checks compare whole arrays.
     */
    private static final byte[] CONTENT = "hello oss".getBytes(StandardCharsets.UTF_8);

    @Autowired
    private OssService ossService;

    @Autowired
    private IOssFileService ossFileService;

    @Autowired
    private IOssProviderService ossProviderService;

    @Autowired
    private IOssOperationLogService ossOperationLogService;

    /**
     * First 8 characters of a random UUID; it is embedded in the user name and in missing keys so
     * error messages can be matched to this run.
     */
    private final String tag = UUID.randomUUID().toString().substring(0, 8);
    private final String user = "user-" + tag;
    private Process stub;
    private OssProvider provider;

    @BeforeAll
    void startStandIn() throws Exception {
        // Port 0 asks the OS for any free port; the socket closes at once so the child process can
        // bind that port.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Reuses the launcher of the running JVM so the server runs on the same Java, falling back
        // to java on the PATH when the command is unknown; passing a .java file relies on
        // single-file source launching.
        String java = ProcessHandle.current().info().command().orElse("java");
        // inheritIO sends the server's output to this test's console; the source path resolves
        // against the working directory.
        stub = new ProcessBuilder(java, "stubs/OssStubServer.java", String.valueOf(port)).inheritIO().start();
        // Retries every 100 ms; the attempt with i = 301 rethrows its connection error after 301
        // sleeps, about 30 s, failing the whole class.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("localhost", port)) {
                break;
            } catch (Exception e) {
                if (i > 300) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        // isDefault 0 leaves the seeded default provider as the default, which teardown switches
        // back to.
        provider = new OssProvider();
        provider.setName("stub-" + tag);
        provider.setEndpoint("http://localhost:" + port);
        provider.setAccessKey("ak");
        provider.setSecretKey("sk");
        provider.setBucketName("stub-bucket");
        provider.setIsDefault(0);
        provider.setIsActive(1);
        // saveProvider must come first: it assigns the id and providerBizId later compared with
        // file rows, and switchProvider then finds the provider by name.
        ossProviderService.saveProvider(provider);
        ossService.switchProvider(provider.getName());
    }

    @AfterAll
    void stopStandIn() {
        // Switches back to the seeded default before this provider's row is deleted.
        ossService.switchProvider(ossProviderService.getDefaultProvider().getId());
        ossProviderService.deleteProvider(provider.getId());
        // Covers every file uploaded by this run's user, soft-deleted ones included, because the
        // query does not filter isDeleted; each file's logs go before its row.
        List<OssFile> files = ossFileService.lambdaQuery().eq(OssFile::getUploadUser, user).list();
        for (OssFile file : files) {
            ossOperationLogService.lambdaUpdate().eq(OssOperationLog::getFileBizId, file.getFileBizId()).remove();
            ossFileService.removeById(file.getId());
        }
        // Failure rows for unknown keys cannot be matched by file, so they are matched by the
        // run's tag inside errorMessage.
        ossOperationLogService.lambdaUpdate().eq(OssOperationLog::getFileBizId, "-1")
                .like(OssOperationLog::getErrorMessage, tag).remove();
        // The server keeps objects only in its own memory, so destroying the process discards them
        // and nothing needs deleting there.
        stub.destroy();
    }

    /**
     * Expects the three-argument upload to land in the provider's default bucket and the
     * four-argument one in the named bucket.
     */
    @Test
    void uploadsToDefaultOrNamedBucket() {
        String key = ossService.uploadFile(new ByteArrayInputStream(CONTENT), "note.txt", user);
        OssFile file = ossFileService.getFileByKey(key);
        assertEquals("note.txt", file.getOriginalName());
        assertEquals(CONTENT.length, file.getFileSize());
        // The type is the extension without its dot: "note.txt" gives "txt".
        assertEquals("txt", file.getFileType());
        assertEquals(provider.getProviderBizId(), file.getProviderBizId());
        assertEquals("stub-bucket", file.getBucketName());
        assertEquals(user, file.getUploadUser());
        // Right after an upload, exactly one log row is expected: the upload success.
        assertEquals(List.of("upload:success"), logs(file));
        assertTrue(ossService.doesFileExist(key));

        String named = ossService.uploadFile(new ByteArrayInputStream(CONTENT), "b.bin", "other-bucket", user);
        assertEquals("other-bucket", ossFileService.getFileByKey(named).getBucketName());
        assertTrue(ossService.doesFileExist(named, "other-bucket"));
        // doesFileExist without a bucket checks only the default bucket, so the object stored in
        // other-bucket reads as absent there.
        assertFalse(ossService.doesFileExist(named));
    }

    @Test
    void downloadsBytesAndLogsUnknownKey() throws Exception {
        String key = upload();
        try (InputStream in = ossService.downloadFile(key)) {
            assertArrayEquals(CONTENT, in.readAllBytes());
        }
        assertEquals(List.of("upload:success", "download:success"), logs(ossFileService.getFileByKey(key)));
        // The missing key embeds the tag, so the failure row can only be found if the service puts
        // the key into its error message.
        assertFailureLogged(() -> ossService.downloadFile("missing-" + tag), "download");
    }

    /**
     * Deletion must remove the object from storage yet keep the row with isDeleted 1, so
     * getFileByKey still returns it.
     */
    @Test
    void deletesObjectAndMarksRow() {
        String key = upload();
        assertTrue(ossService.deleteFile(key, user));
        assertFalse(ossService.doesFileExist(key));
        OssFile file = ossFileService.getFileByKey(key);
        assertEquals(1, file.getIsDeleted());
        assertEquals(List.of("upload:success", "delete:success"), logs(file));
        assertFailureLogged(() -> ossService.deleteFile("missing-" + tag, user), "delete");
    }

    @Test
    void presignedUrlAndUploadResultFetchTheBytes() throws Exception {
        String key = upload();
        // Opened with a plain JDK connection and no SDK signing; since the local server ignores
        // signatures, this checks that bucket and key route correctly.
        try (InputStream in = new URL(ossService.getFileUrl(key, Duration.ofMinutes(5))).openStream()) {
            assertArrayEquals(CONTENT, in.readAllBytes());
        }
        UploadResult result = ossService.getUploadResult(key, Duration.ofMinutes(5));
        OssFile file = ossFileService.getFileByKey(key);
        assertEquals(CONTENT.length, result.getFileSize());
        assertEquals("txt", result.getFileType());
        assertEquals("note.txt", result.getOriginalName());
        assertEquals(file.getUploadTime(), result.getUploadTime());
        assertTrue(result.getAccessUrl().contains(key), result.getAccessUrl());

        // A second object in a non-default bucket checks that its access URL carries that object's
        // own bucket, not the current default.
        String named = ossService.uploadFile(new ByteArrayInputStream(CONTENT), "b.bin", "other-bucket", user);
        try (InputStream in = new URL(ossService.getUploadResult(named, Duration.ofMinutes(5)).getAccessUrl()).openStream()) {
            assertArrayEquals(CONTENT, in.readAllBytes());
        }
    }

    @Test
    void readsStorageMetadata() throws Exception {
        String key = upload();
        FileMetadata metadata = ossService.getFileMetadata(key);
        assertEquals(CONTENT.length, metadata.getFileSize());
        // The server stores whatever Content-Type the client sends, so text/plain for a .txt name
        // has to come from the client side.
        assertEquals("text/plain", metadata.getContentType());
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(CONTENT));
        // The server returns the ETag uppercase inside quotes, so this passes only if the value
        // reaching FileMetadata has no quotes.
        assertTrue(md5.equalsIgnoreCase(metadata.getEtag()), metadata.getEtag());
    }

    /**
     * Switches to the seeded default and back; the finally block restores this run's provider even
     * when an assertion fails, because the other tests need it current.
     */
    @Test
    void switchesProviderAndDefaultBucket() {
        OssProvider defaultProvider = ossProviderService.getDefaultProvider();
        try {
            ossService.switchProvider(defaultProvider.getId());
            assertEquals(defaultProvider.getName(), ossService.getCurrentProvider().getName());
            assertEquals(defaultProvider.getBucketName(), ossService.getDefaultBucket());
            // Both an unknown name and the id -1 must throw instead of leaving the current
            // provider unchanged silently.
            assertThrows(RuntimeException.class, () -> ossService.switchProvider("missing-" + tag));
            assertThrows(RuntimeException.class, () -> ossService.switchProvider(-1L));
        } finally {
            ossService.switchProvider(provider.getName());
        }
        assertEquals(provider.getId(), ossService.getCurrentProvider().getId());
        assertEquals("stub-bucket", ossService.getDefaultBucket());

        // A bucketless upload should follow the changed default; finally restores stub-bucket,
        // which the other tests expect.
        ossService.setDefaultBucket("other-bucket");
        try {
            assertEquals("other-bucket", ossService.getDefaultBucket());
            String key = upload();
            assertTrue(ossService.doesFileExist(key, "other-bucket"));
        } finally {
            ossService.setDefaultBucket("stub-bucket");
        }
    }

    /**
     * Uploads CONTENT as note.txt for this run's user into the current default bucket and returns
     * the generated key.
     */
    private String upload() {
        return ossService.uploadFile(new ByteArrayInputStream(CONTENT), "note.txt", user);
    }

    /**
     * Renders a file's logs as "type:result" strings in returned order, e.g. "upload:success".
     */
    private List<String> logs(OssFile file) {
        return ossFileService.getOperationLogsByFileId(file.getId()).stream()
                .map(log -> log.getOperationType() + ":" + log.getOperationResult()).collect(Collectors.toList());
    }

    /**
     * Requires a RuntimeException and exactly one failure row of the given type whose message
     * contains the tag; each test triggers one such failure per type.
     */
    private void assertFailureLogged(Supplier<?> call, String type) {
        assertThrows(RuntimeException.class, call::get);
        List<OssOperationLog> failures = ossOperationLogService.lambdaQuery().eq(OssOperationLog::getFileBizId, "-1")
                .eq(OssOperationLog::getOperationType, type).like(OssOperationLog::getErrorMessage, tag).list();
        assertEquals(1, failures.size());
        assertEquals("failure", failures.get(0).getOperationResult());
    }
}
