package stub.backend;

import java.util.Map;

/** The bottom-sheet tools and UDC management: verify location and product, last location, UDC contents. */
final class ToolsApi {

    private ToolsApi() {}

    static void register(Map<String, Api.Handler> api) {
    }
}
