/*
 * Stand-in for the app-upload server (Pgyer, Myapp) so that a run here has something to upload to.
 * Not part of the tool. JDK only: java stubs/UploadStub.java [port]   (default 8080)
 * Serves POST /apiv1/app/upload: parses the multipart/form-data body, saves the "file" part under
 * the system temp folder and answers JSON computed from what it received.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadStub {

    private static final String PATH = "/apiv1/app/upload";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", UploadStub::handle);
        server.start();
        System.out.println("UploadStub listening on http://127.0.0.1:" + port + PATH);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] request = exchange.getRequestBody().readAllBytes();
            if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
                respond(exchange, 404, "{\"code\":404,\"message\":\"not found\",\"data\":null}");
                return;
            }
            Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)")
                    .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            Set<String> fields = new HashSet<>();
            String fileName = null;
            byte[] file = null;
            if (boundary.find()) {
                // A CRLF in front lets the first delimiter match like the others.
                byte[] body = new byte[request.length + 2];
                body[0] = '\r';
                body[1] = '\n';
                System.arraycopy(request, 0, body, 2, request.length);
                byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
                int at = indexOf(body, delimiter, 0);
                while (at >= 0) {
                    int start = at + delimiter.length;
                    int next = indexOf(body, delimiter, start);
                    int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                    if (next < 0 || headersEnd < 0 || headersEnd > next) {
                        break;
                    }
                    String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                    String name = find(headers, "(?i)[;:\\s]name=\"([^\"]*)\"");
                    String partFile = find(headers, "(?i)filename=\"([^\"]*)\"");
                    if ("file".equals(name) && partFile != null) {
                        fileName = partFile.substring(Math.max(partFile.lastIndexOf('/'), partFile.lastIndexOf('\\')) + 1);
                        file = Arrays.copyOfRange(body, headersEnd + 4, next);
                    } else if (name != null) {
                        fields.add(name);
                    }
                    at = next;
                }
            }
            // Only the presence of an _api_key field is checked here and its value is never
            // compared, whereas the real upload service rejects an unknown API key.
            if (file == null || !fields.contains("_api_key")) {
                String missing = file == null ? "file" : "_api_key";
                respond(exchange, 200, "{\"code\":1,\"message\":\"missing " + missing + "\",\"data\":null}");
                return;
            }
            Path saved = Files.createTempFile("upload-", "-" + fileName);
            Files.write(saved, file);
            System.out.println("saved " + file.length + " bytes to " + saved);
            StringBuilder md5 = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(file)) {
                md5.append(String.format("%02x", b));
            }
            respond(exchange, 200, "{\"code\":0,\"message\":\"\",\"data\":{\"appFileName\":\""
                    + fileName.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"appFileSize\":" + file.length
                    + ",\"appKey\":\"" + md5 + "\"}}");
        } catch (Exception e) {
            e.printStackTrace();
            respond(exchange, 500, "{\"code\":500,\"message\":\"" + e.getClass().getSimpleName() + "\",\"data\":null}");
        }
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static void respond(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
