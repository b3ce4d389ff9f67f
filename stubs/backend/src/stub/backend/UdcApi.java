package stub.backend;

import java.util.Map;

/** UDC movement and UDC inventory on the picking screen. */
final class UdcApi {

    private UdcApi() {}

    static void register(Map<String, Api.Handler> api) {
    }
}
