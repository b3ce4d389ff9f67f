/*
 * Back-end stand-in: a small in-memory replacement of the app's REST API and micromissions
 * WebSocket, for running and testing the app here.
 */
package stub.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

/**
 * Starts the REST API (Jetty) under /rest/service/ipvp/ and the WebSocket
 * (Java-WebSocket) on localhost, over a {@link State} loaded from stubs/backend/seed.json.
 * <ul>
 * <li>Every endpoint but login needs {@code Authorization: Bearer <token>} of an open session,
 *     else 401 (the app's error_http_expired_token).</li>
 * <li>A failure is a non-2xx status whose reason phrase is the text the app shows, with the
 *     body {"error": same text}.</li>
 * <li>GET /download/&lt;fileName&gt; serves the update file named by the state's appVersion.</li>
 * </ul>
 * Run: {@code mvn -B -q test-compile exec:java -Dexec.mainClass=stub.backend.Backend -Dexec.classpathScope=test}
 * (ports 8088 and 8089). Tests: {@code Backend b = Backend.start(8088, 8089); ... b.stop();}
 */
public final class Backend {

    public static final Path SEED = Path.of("stubs/backend/seed.json");
    static final String PREFIX = "/rest/service/ipvp/";

    private final State state;
    private final Map<String, Api.Handler> routes = Api.routes();
    private final Server http;
    private final MissionSocket socket;
    /** Prints one line per request (on for main). */
    public static volatile boolean verbose;

    private Backend(State state, int httpPort, int wsPort) {
        this.state = state;
        QueuedThreadPool pool = new QueuedThreadPool();
        pool.setDaemon(true);
        http = new Server(pool);
        ServerConnector connector = new ServerConnector(http);
        connector.setHost("localhost");
        connector.setPort(httpPort);
        http.addConnector(connector);
        http.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest req, HttpServletResponse resp) throws IOException {
                base.setHandled(true);
                serve(target, base, req);
            }
        });
        socket = new MissionSocket(wsPort);
        MissionsApi.attach(state, socket);
    }

    /** A fresh state from the seed, served on these ports until {@link #stop()}. */
    public static Backend start(int httpPort, int wsPort) {
        Backend b = null;
        try {
            b = new Backend(State.load(SEED), httpPort, wsPort);
            b.http.start();
            b.socket.startAndWait();
            return b;
        } catch (Exception e) {
            if (b != null) b.stop();
            throw new IllegalStateException("Avvio del back-end fallito: " + e, e);
        }
    }

    public State state() {
        return state;
    }

    public MissionSocket socket() {
        return socket;
    }

    /** Sends a text frame to every open micromissions WebSocket client. */
    public void broadcast(String text) {
        socket.broadcast(text);
    }

    public void stop() {
        try {
            socket.stop(1000);
        } catch (Exception ignored) {
        }
        try {
            http.stop();
        } catch (Exception ignored) {
        }
    }

    private void serve(String target, Request base, HttpServletRequest req) throws IOException {
        if (target.startsWith("/download/")) {
            download(target.substring("/download/".length()), base);
            return;
        }
        String endpoint = target.startsWith(PREFIX) ? target.substring(PREFIX.length()) : target;
        String body = new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String reason = null;
        Object result;
        synchronized (state) {
            try {
                Api.Handler handler = target.startsWith(PREFIX) ? routes.get(endpoint) : null;
                if (handler == null) throw Api.fail(404, "Servizio non trovato: " + endpoint);
                String token = bearer(req.getHeader("Authorization"));
                JsonObject user = null;
                if (!Api.isOpen(endpoint)) {
                    user = token == null ? null : state.sessions.get(token);
                    if (user == null) throw Api.fail(401, "Sessione scaduta, accedere di nuovo");
                }
                String refusal = state.refused.get(endpoint);
                if (refusal != null) throw Api.fail(500, refusal);
                String baseUrl = "http://" + req.getHeader("Host") + "/";
                result = handler.handle(new Api.Call(state, endpoint, req.getMethod(), body, user, token, baseUrl));
            } catch (Api.Failure f) {
                status = f.status;
                reason = f.getMessage();
                JsonObject error = new JsonObject();
                error.addProperty("error", reason);
                result = error;
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                reason = "Errore interno del server";
                JsonObject error = new JsonObject();
                error.addProperty("error", reason + ": " + e);
                result = error;
            }
        }
        if (verbose || status >= 500) System.out.println("[backend] " + req.getMethod() + " " + endpoint + " -> " + status + (reason == null ? "" : " " + reason));

        String text;
        String type;
        if (result instanceof String) {
            text = (String) result;
            type = "text/plain; charset=utf-8";
        } else {
            text = result == null ? "{}" : ((JsonElement) result).toString();
            type = "application/json; charset=utf-8";
        }
        send(base, status, reason, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private void download(String fileName, Request base) throws IOException {
        JsonObject latest;
        synchronized (state) {
            latest = state.data.getAsJsonObject("appVersion").deepCopy();
        }
        if (!fileName.equals(latest.get("fileName").getAsString())) {
            send(base, 404, "File non trovato", "text/plain; charset=utf-8", new byte[0]);
            return;
        }
        // The body is just one line of text built from the version name and code, for example
        // "ipvpack 1.2 (12)" followed by a newline, though it is sent with the Android package
        // content type. A real update server would send the package file itself.
        String content = "ipvpack " + latest.get("versionName").getAsString() + " (" + latest.get("versionCode").getAsInt() + ")\n";
        send(base, 200, null, "application/vnd.android.package-archive", content.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(Request base, int status, String reason, String type, byte[] bytes) throws IOException {
        org.eclipse.jetty.server.Response resp = base.getResponse();
        if (reason == null) resp.setStatus(status);
        else resp.setStatusWithReason(status, reason);
        resp.setContentType(type);
        resp.setContentLength(bytes.length);
        try (OutputStream out = resp.getOutputStream()) {
            out.write(bytes);
        }
    }

    private static String bearer(String header) {
        if (header == null) return null;
        String h = header.trim();
        if (!h.regionMatches(true, 0, "Bearer", 0, 6)) return null;
        String token = h.substring(6).trim();
        return token.isEmpty() ? null : token;
    }

    public static void main(String[] args) throws Exception {
        verbose = true;
        Backend b = start(8088, 8089);
        Runtime.getRuntime().addShutdownHook(new Thread(b::stop));
        System.out.println("[backend] in ascolto: http://localhost:8088/ e ws://localhost:8089" + MissionSocket.PATH);
        b.http.join();
    }
}
