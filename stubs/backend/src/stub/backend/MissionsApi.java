package stub.backend;

import java.util.Map;

/** Micromissions of the automatic warehouse, and their WebSocket messages. */
final class MissionsApi {

    private MissionsApi() {}

    static void register(Map<String, Api.Handler> api) {
    }
}
