package stub.backend;

import java.util.Map;

/** Operations and documents: actions, document types, new documents, order lists. */
final class OrdersApi {

    private OrdersApi() {}

    static void register(Map<String, Api.Handler> api) {
    }
}
