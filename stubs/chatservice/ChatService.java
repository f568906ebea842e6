/*
 * Runs an HTTP server and a socket.io server over shared per-visitor maps. login records the
 * visitor-to-arg and arg-to-visitor links that the socket side uses to route messages.
 * agentMessage puts each message in the visitor's outbox queue and sends it to the sockets that
 * joined that arg's room. poll waits up to pollHoldMillis for the first queued message and then
 * takes the rest without waiting.
 */
package chatservice;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.*;

/**
 * Stands in for the chat service (login, long poll, socket.io), which can't be reached here.
 * Listens on 127.0.0.1 only. HTTP: GET /login?appId&arg&visitorId, GET /poll?visitorId&companyId,
 * POST /agent/message?visitorId (a JSON object: queued for the poll, sent to the sockets of the
 * visitor's arg as "message"), GET /agent/inbox?visitorId (what the visitor sent over the socket).
 * socket.io (query srv, arg): "message" goes to the inbox, "quit" is answered with com_eiisys_sdk
 * {"code":"1"}. Login always answers isExpire "y": the account has expired.
 */
public final class ChatService {
    private final Gson gson = new Gson();
    private final long pollHoldMillis;
    private final HttpServer http;
    private final SocketIOServer socket;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final Map<String, BlockingQueue<JsonElement>> outbox = new ConcurrentHashMap<>();
    private final Map<String, Queue<JsonElement>> inbox = new ConcurrentHashMap<>();
    /** Visitor id to the arg it logged in with, and arg to its last visitor. */
    private final Map<String, String> argOf = new ConcurrentHashMap<>();
    private final Map<String, String> visitorOf = new ConcurrentHashMap<>();

    public ChatService(int httpPort, int socketPort, long pollHoldMillis) throws IOException {
        this.pollHoldMillis = pollHoldMillis;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.setExecutor(workers);
        http.createContext("/login", this::login);
        http.createContext("/poll", this::poll);
        http.createContext("/agent/message", this::agentMessage);
        http.createContext("/agent/inbox", e -> send(e, 200, gson.toJson(
                inbox.getOrDefault(query(e).getOrDefault("visitorId", ""), new ConcurrentLinkedQueue<>()))));
        if (socketPort == 0) {
            try (ServerSocket probe = new ServerSocket(0, 1, http.getAddress().getAddress())) {
                socketPort = probe.getLocalPort();
            }
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        socket = new SocketIOServer(config);
        socket.addConnectListener(c -> c.joinRoom("arg:" + c.getHandshakeData().getSingleUrlParam("arg")));
        socket.addEventListener("message", Map.class, (client, data, ack) -> {
            Object id = data != null ? data.get("visitorId") : null;
            String visitorId = id != null ? id.toString()
                    : visitorOf.get(String.valueOf(client.getHandshakeData().getSingleUrlParam("arg")));
            if (visitorId != null) {
                inbox.computeIfAbsent(visitorId, k -> new ConcurrentLinkedQueue<>()).add(gson.toJsonTree(data));
            }
        });
        socket.addEventListener("quit", Object.class,
                (client, data, ack) -> client.sendEvent("com_eiisys_sdk", Map.of("code", "1")));
    }

    public void start() {
        http.start();
        socket.start();
    }

    public void stop() {
        socket.stop();
        http.stop(0);
        workers.shutdownNow();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getSocketPort() {
        return socket.getConfiguration().getPort();
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> q = query(exchange);
        String arg = q.getOrDefault("arg", "");
        String visitorId = q.getOrDefault("visitorId", "");
        if (visitorId.isEmpty()) {
            visitorId = "v" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        }
        argOf.put(visitorId, arg);
        visitorOf.put(arg, visitorId);
        send(exchange, 200, gson.toJson(Map.of("server_response", Map.of("status_code", "201",
                "details", Map.of("visitorId", visitorId, "companyId", "c" + arg, "isExpire", "y")))));
    }

    private void poll(HttpExchange exchange) throws IOException {
        BlockingQueue<JsonElement> queue = queue(query(exchange).getOrDefault("visitorId", ""));
        JsonArray list = new JsonArray();
        try {
            for (JsonElement next = queue.poll(pollHoldMillis, TimeUnit.MILLISECONDS); next != null;
                    next = queue.poll()) {
                list.add(next);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        send(exchange, 200, gson.toJson(Map.of("msgList", list)));
    }

    private void agentMessage(HttpExchange exchange) throws IOException {
        String visitorId = query(exchange).get("visitorId");
        JsonElement message = null;
        try {
            message = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException ignored) {
        }
        if (!"POST".equals(exchange.getRequestMethod()) || visitorId == null || message == null || !message.isJsonObject()) {
            send(exchange, 400, "{\"error\":\"POST a JSON object to /agent/message?visitorId=..\"}");
            return;
        }
        queue(visitorId).add(message);
        String arg = argOf.get(visitorId);
        if (arg != null) {
            socket.getRoomOperations("arg:" + arg).sendEvent("message", gson.fromJson(message, Map.class));
        }
        send(exchange, 200, "{\"queued\":true}");
    }

    private BlockingQueue<JsonElement> queue(String visitorId) {
        return outbox.computeIfAbsent(visitorId, k -> new LinkedBlockingQueue<>());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> map = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        ChatService service = new ChatService(args.length > 0 ? Integer.parseInt(args[0]) : 8053,
                args.length > 1 ? Integer.parseInt(args[1]) : 8054, 25000);
        service.start();
        System.out.println("chat service stand-in: HTTP http://127.0.0.1:" + service.getHttpPort()
                + ", socket.io http://127.0.0.1:" + service.getSocketPort());
    }
}
