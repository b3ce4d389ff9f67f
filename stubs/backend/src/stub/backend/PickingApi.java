package stub.backend;

import java.util.Map;

/** The picking screen: order lines, movements, locators, document actions. */
final class PickingApi {

    private PickingApi() {}

    static void register(Map<String, Api.Handler> api) {
    }
}
