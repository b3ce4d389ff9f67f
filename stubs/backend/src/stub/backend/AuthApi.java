// Part of the back-end stand-in (stubs/backend): an in-memory replacement of the app's REST API and WebSocket, for running and testing the app here.
package stub.backend;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;

/** Login by PIN and logout: a session is a random token bound to a user row. */
final class AuthApi {

    private AuthApi() {}

    static void register(Map<String, Api.Handler> api) {
        api.put("authentication/login", AuthApi::login);
        api.put("authentication/logout", AuthApi::logout);
    }

    static Object login(Api.Call call) {
        JsonObject req = call.json();
        String pin = Api.trimmed(req, "pin");
        if (pin.isEmpty()) throw Api.fail(400, "PIN mancante");
        JsonObject user = call.state.find("users", "pin", pin);
        if (user == null) throw Api.fail(401, "PIN non valido");

        String token = UUID.randomUUID().toString();
        call.state.sessions.put(token, user);
        JsonObject out = new JsonObject();
        out.addProperty("token", token);
        out.add("user", user.get("user"));
        out.add("userId", user.get("userId"));
        return out;
    }

    static Object logout(Api.Call call) {
        call.state.sessions.remove(call.token);
        return Api.message("Logout effettuato");
    }
}
