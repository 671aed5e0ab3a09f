// Stand-in for the verification server, which can't be had here: a small working replacement
// for its two calls, run with plain `java stubs/VerificationServer.java <port>` (no build).
// It listens on loopback only and prints each request it takes.
//   POST /upload  multipart with a "file" part and a "type" field; answers {"fileKey":"<type>-<hash>"},
//                 the key computed from the file's bytes (SHA-256), and remembers it as issued.
//   POST /verify  the verification JSON; answers {"status":...,"message":...}: "verified" when it
//                 names at least one artifact key and every key it names was issued here.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerificationServer {
    static final Set<String> issued = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8099");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload", VerificationServer::upload);
        server.createContext("/verify", VerificationServer::verify);
        server.start();
        System.out.println("verification stub listening on 127.0.0.1:" + port);
    }

    static void upload(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        byte[] file = null;
        String type = "";
        if (b.find()) {
            byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
            for (byte[] part : split(body, delimiter)) {
                int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
                if (headerEnd < 0) continue;
                String headers = new String(part, 0, headerEnd, StandardCharsets.ISO_8859_1);
                // Each part ends with the CRLF that comes before the next delimiter.
                byte[] value = java.util.Arrays.copyOfRange(part, headerEnd + 4, Math.max(headerEnd + 4, part.length - 2));
                if (headers.contains("name=\"file\"")) file = value;
                else if (headers.contains("name=\"type\"")) type = new String(value, StandardCharsets.UTF_8);
            }
        }
        System.out.printf("POST /upload type=%s file=%s bytes key=%s%n", type,
                file == null ? "none" : file.length, ex.getRequestHeaders().getFirst("X-Api-Key"));
        if (file == null || file.length == 0 || type.isEmpty()) {
            reply(ex, 400, "{\"error\":\"a non-empty file part and a type are needed\"}");
            return;
        }
        String key = type + "-" + sha256(file).substring(0, 16);
        issued.add(key);
        reply(ex, 200, "{\"fileKey\":\"" + key + "\"}");
    }

    static void verify(HttpExchange ex) throws IOException {
        String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("POST /verify " + json);
        Matcher artifacts = Pattern.compile("\"artifacts\"\\s*:\\s*\\{([^}]*)\\}").matcher(json);
        List<String> known = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        if (artifacts.find()) {
            Matcher pair = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]+)\"").matcher(artifacts.group(1));
            while (pair.find()) (issued.contains(pair.group(2)) ? known : unknown).add(pair.group(1));
        }
        boolean verified = !known.isEmpty() && unknown.isEmpty();
        String message = "issued here: " + known + "; unknown: " + unknown;
        reply(ex, 200, "{\"status\":\"" + (verified ? "verified" : "rejected") + "\",\"message\":\"" + message + "\"}");
    }

    static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
        System.out.println("  -> " + code + " " + json);
    }

    static List<byte[]> split(byte[] body, byte[] delimiter) {
        List<byte[]> parts = new ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length;
            int next = indexOf(body, delimiter, from);
            if (next < 0) break;
            parts.add(java.util.Arrays.copyOfRange(body, from, next));
            start = next;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
