// Part of the back-end stand-in (stubs/backend): an in-memory replacement of the app's REST API and WebSocket, for running and testing the app here.
package stub.backend;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The micromissions WebSocket: accepts clients on /ipvmicromissionssocket only and keeps them
 * (getConnections()); {@link #broadcast(String)} sends a text frame to every open one. The app
 * never sends, so incoming frames are ignored.
 */
public final class MissionSocket extends WebSocketServer {

    public static final String PATH = "/ipvmicromissionssocket";

    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    MissionSocket(int port) {
        super(new InetSocketAddress("localhost", port));
        setReuseAddr(true);
        setDaemon(true);
    }

    void startAndWait() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
            throw startError != null ? startError : new IllegalStateException("WebSocket non avviato");
        }
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
        String path = request.getResourceDescriptor();
        int query = path.indexOf('?');
        if (query >= 0) path = path.substring(0, query);
        if (!path.equals(PATH)) throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Percorso sconosciuto: " + path);
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            // a server-side error (e.g. the port is taken): fails start() if it is still waiting
            startError = ex;
            started.countDown();
        } else {
            System.err.println("[backend] WebSocket: " + ex);
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
