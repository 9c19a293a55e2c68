// Stand-in for the app's backend API (and the one Amazon SNS action that the app calls), which can't be had.
// Run: java stubs/api/ApiServer.java [port]   (default 8080; serves the files in stubs/api/data/)
//   GET|HEAD <path>                              -> data/<path>.json or data/<path>.html ("{base}" becomes this server's URL)
//   GET  <path>.wav                              -> a short generated tone (ads/ad.wav: the ad audio)
//   POST participations                          -> keeps the form, answers {"data":{"id":"<n>"}}
//   POST|DELETE profile/<user>/favourites/<id>   -> adds|removes the station, answers {"favourites":[...]}
//   POST /  Action=CreatePlatformEndpoint        -> SNS CreatePlatformEndpointResponse with the token's EndpointArn
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * Imitates the app's backend and one SNS action on the JDK's HTTP server. handle routes by method
 * and path: an empty-path POST goes to sns, posted participations and per-user favourites live in
 * static concurrent maps, .wav paths get a generated tone and other GETs come from files under
 * DATA with {base} replaced by the URL main sets. Any exception becomes a 500.
 */
public class ApiServer {
    private static final Path DATA = Path.of(System.getProperty("api.data", "stubs/api/data"));
    private static final Map<String, byte[]> participations = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> favourites = new ConcurrentHashMap<>();
    private static final Map<String, String> endpoints = new ConcurrentHashMap<>();
    private static final AtomicInteger nextId = new AtomicInteger();
    private static String base;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        base = "http://localhost:" + port + "/";
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("API stand-in on " + base + " serving " + DATA.toAbsolutePath());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().equals("HEAD") ? "GET" : exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String[] parts = path.split("/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (method.equals("POST") && path.isEmpty()) {
            sns(exchange, form(new String(body, StandardCharsets.UTF_8)));
        } else if (method.equals("POST") && path.equals("participations")) {
            String id = String.valueOf(nextId.incrementAndGet());
            participations.put(id, body);
            json(exchange, "{\"data\":{\"id\":\"" + id + "\"}}");
        } else if (parts.length == 4 && parts[0].equals("profile") && parts[2].equals("favourites")
                && (method.equals("POST") || method.equals("DELETE"))) {
            Set<String> stations = favourites.computeIfAbsent(parts[1], k -> new LinkedHashSet<>());
            synchronized (stations) {
                if (method.equals("POST")) stations.add(parts[3]); else stations.remove(parts[3]);
                json(exchange, "{\"favourites\":[" + stations.stream().map(s -> "\"" + s.replace("\\", "\\\\")
                        .replace("\"", "\\\"") + "\"").collect(Collectors.joining(",")) + "]}");
            }
        } else if (method.equals("GET") && path.endsWith(".wav")) {
            send(exchange, 200, "audio/wav", wav(440 + Math.floorMod(path.hashCode(), 440)));
        } else if (method.equals("GET") && !path.contains("..")) {
            for (String type : List.of("json", "html")) {
                Path file = DATA.resolve(path + "." + type);
                if (Files.isRegularFile(file)) {
                    String text = Files.readString(file).replace("{base}", base);
                    send(exchange, 200, type.equals("json") ? "application/json" : "text/html; charset=utf-8",
                            text.getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            send(exchange, 404, "text/plain", ("no data for " + path).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 405, "text/plain", (method + " " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** SNS query protocol: only CreatePlatformEndpoint; one endpoint per token, as SNS does. */
    private static void sns(HttpExchange exchange, Map<String, String> form) throws IOException {
        // Real SNS answers an unsupported action or missing parameter with an XML error document
        // and rejects unsigned requests; this stub checks no signature and answers a plain-text
        // 400.
        if (!"CreatePlatformEndpoint".equals(form.get("Action")) || form.get("Token") == null) {
            send(exchange, 400, "text/plain", "unsupported SNS request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // SNS requires PlatformApplicationArn; this stub fills in a made-up one when it is absent.
        String app = form.getOrDefault("PlatformApplicationArn", "arn:aws:sns:local:000000000000:app/GCM/app");
        // Endpoints are keyed by token alone here, so one token under two applications gets a
        // single ARN, whereas SNS keeps endpoints per application.
        String arn = endpoints.computeIfAbsent(form.get("Token"),
                t -> app.replace(":app/", ":endpoint/") + "/" + UUID.randomUUID());
        String xml = "<CreatePlatformEndpointResponse xmlns=\"http://sns.amazonaws.com/doc/2010-03-31/\">"
                + "<CreatePlatformEndpointResult><EndpointArn>" + arn + "</EndpointArn></CreatePlatformEndpointResult>"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                + "</CreatePlatformEndpointResponse>";
        send(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** One second of a sine tone: 8 kHz, 8-bit mono PCM. */
    private static byte[] wav(int frequency) {
        int rate = 8000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 36 + rate, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, 16, 4);
        writeInt(out, 1, 2); // PCM
        writeInt(out, 1, 2); // mono
        writeInt(out, rate, 4);
        writeInt(out, rate, 4); // bytes per second
        writeInt(out, 1, 2); // block align
        writeInt(out, 8, 2); // bits per sample
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        writeInt(out, rate, 4);
        for (int i = 0; i < rate; i++) {
            out.write(128 + (int) (100 * Math.sin(2 * Math.PI * frequency * i / rate)));
        }
        return out.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i));
    }

    private static void json(HttpExchange exchange, String text) throws IOException {
        send(exchange, 200, "application/json", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        if (head) {
            exchange.close();
            return;
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
