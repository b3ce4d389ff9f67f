package stub.backend;

import java.util.Map;

/** Fast movement between two fixed locators, and the product's locators. */
final class FastMoveApi {

    private FastMoveApi() {}

    static void register(Map<String, Api.Handler> api) {
    }
}
