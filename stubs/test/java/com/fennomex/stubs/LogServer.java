// Stand-in for the vendor's log server (FennoMexBaseActivity.logMsgUri): keeps each posted JSON entry.
// Start: java -cp target/test-classes com.fennomex.stubs.LogServer 18099, then run the app with -Dfennomex.baseUrl=http://127.0.0.1:18099/
package com.fennomex.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LogServer {
    public static final String LOG_PATH = "/pages/handlers/ProcessJsonLog.py/";
    private final HttpServer server;
    private final List<String> entries = Collections.synchronizedList(new ArrayList<>());

    public LogServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(LOG_PATH, exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            entries.add(body);
            System.out.println("log entry: " + body);
            byte[] answer = ("{\"status\":\"ok\",\"entries\":" + entries.size() + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<String> getEntries() {
        return new ArrayList<>(entries);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        LogServer logServer = new LogServer(args.length > 0 ? Integer.parseInt(args[0]) : 18099);
        System.out.println("log server on http://127.0.0.1:" + logServer.getPort() + LOG_PATH);
    }
}
