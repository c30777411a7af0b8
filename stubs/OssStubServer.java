/*
 * 阿里云OSS的替身（stand-in），不是阿里云OSS本身：只在本机内存中保存对象，供本服务在无法访问阿里云时运行和测试。
 * 只实现本服务经由 aliyun-sdk-oss 调用到的接口（路径风格 /bucket/key）：PUT 上传、GET 下载（含预签名URL）、
 * HEAD 元数据（含 ?objectMeta）、DELETE 删除；未知对象返回 404 NoSuchKey。不校验签名。
 * 启动：java stubs/OssStubServer.java [端口]，默认 9000（data.sql 中默认提供商的端点）。
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class OssStubServer {

    /** 存储的对象 */
    record StoredObject(byte[] data, String contentType, String etag, String lastModified) {
    }

    private static final Map<String, StoredObject> OBJECTS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", OssStubServer::handle);
        server.start();
        System.out.println("OSS stand-in listening on http://localhost:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            // Only the path is used as the storage key, so any bucket name is accepted without
            // existing, whereas OSS answers an unknown bucket with 404 NoSuchBucket.
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("x-oss-request-id", UUID.randomUUID().toString().replace("-", ""));
            switch (exchange.getRequestMethod()) {
                case "PUT":
                    put(exchange, path);
                    break;
                case "GET":
                case "HEAD":
                    get(exchange, path);
                    break;
                case "DELETE":
                    OBJECTS.remove(path);
                    exchange.sendResponseHeaders(204, -1);
                    break;
                default:
                    exchange.sendResponseHeaders(405, -1);
            }
        }
    }

    private static void put(HttpExchange exchange, String path) throws IOException {
        byte[] data = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String etag;
        try {
            etag = "\"" + HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("MD5").digest(data)) + "\"";
        } catch (Exception e) {
            throw new IOException(e);
        }
        String lastModified = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        OBJECTS.put(path, new StoredObject(data, contentType == null ? "application/octet-stream" : contentType,
                etag, lastModified));
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.sendResponseHeaders(200, -1);
    }

    /**
     * Range headers are ignored and every GET sends the whole object, whereas OSS answers a
     * satisfiable Range with 206 and only the requested bytes.
     */
    private static void get(HttpExchange exchange, String path) throws IOException {
        StoredObject object = OBJECTS.get(path);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (object == null) {
            String requestId = exchange.getResponseHeaders().getFirst("x-oss-request-id");
            byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>NoSuchKey</Code>"
                    + "<Message>The specified key does not exist.</Message><RequestId>" + requestId
                    + "</RequestId><HostId>localhost</HostId></Error>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml");
            send(exchange, 404, head ? null : body);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", object.contentType());
        exchange.getResponseHeaders().set("ETag", object.etag());
        exchange.getResponseHeaders().set("Last-Modified", object.lastModified());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.data().length));
        }
        send(exchange, 200, head ? null : object.data());
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
