/*
 * Receives micromission updates as WebSocket text through OkHttp and forwards each to the screen
 * the listener was built for. Each constructor sets exactly one of the two fragment references.
 * onMessage parses the JSON, and Gson turns the value under its first key into an
 * IpvMicromissionBean. The list screen handles "new", "delete" and "change", while the details
 * screen handles "delete" and "change". The other callbacks only log.
 */
package com.prireria.ipvpack.Classes;

import android.util.Log;

import com.google.gson.Gson;
import com.prireria.ipvpack.Fragments.ViewMicromissionsDetails;
import com.prireria.ipvpack.Fragments.ViewMicromissionsList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MicromissionWSListener extends WebSocketListener {

    private final String TAG = MicromissionWSListener.class.getSimpleName();

    /**
     * Only one of these is non-null, depending on the constructor used, and onMessage checks the
     * list screen first.
     */
    private ViewMicromissionsList viewMicromissionsList;
    private ViewMicromissionsDetails viewMicromissionsDetails;

    public MicromissionWSListener(ViewMicromissionsList viewMicromissionsList) {
        this.viewMicromissionsList = viewMicromissionsList;
    }

    public MicromissionWSListener(ViewMicromissionsDetails viewMicromissionsDetails) {
        this.viewMicromissionsDetails = viewMicromissionsDetails;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        super.onOpen(webSocket, response);
        Log.d(TAG, "onOpen");
    }

    /**
     * OkHttp calls this on its own background thread, not the main thread, so the fragment methods
     * below are reached off the UI thread.
     */
    @Override
    public void onMessage(WebSocket webSocket, String text) {
        super.onMessage(webSocket, text);
        Log.d(TAG, "onMessage: " + text);
        try {
            // the single key of the message is the action, its value the micromission
            JSONObject jsonObject = new JSONObject(text);
            // Only the first key is read. An empty object makes next() throw
            // NoSuchElementException, which is not a JSONException, so it leaves this method.
            String action = jsonObject.keys().next();
            // getString throws a JSONException when the value is missing. A value that Gson cannot
            // map raises Gson's own runtime exception, which the catch below does not handle.
            IpvMicromissionBean micromission = new Gson().fromJson(jsonObject.getString(action), IpvMicromissionBean.class);

            if (viewMicromissionsList != null) {
                // Unknown actions match no case and are ignored. The details screen has no "new"
                // case, so new micromissions never reach it.
                switch (action) {
                    case "new":
                        viewMicromissionsList.addMicromission(micromission);
                        break;
                    case "delete":
                        viewMicromissionsList.removeMicromission(micromission);
                        break;
                    case "change":
                        viewMicromissionsList.changeMicromission(micromission);
                        break;
                }
            } else if (viewMicromissionsDetails != null) {
                switch (action) {
                    case "delete":
                        viewMicromissionsDetails.removeMicromission(micromission);
                        break;
                    case "change":
                        viewMicromissionsDetails.changeMicromission(micromission);
                        break;
                }
            }
        } catch (JSONException e) {
            // A parse failure is only logged, and neither screen is notified.
            Log.e(TAG, "ERRORE CONVERSIONE JSON!!!");
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        super.onFailure(webSocket, t, response);
        // Either argument may be null: each is logged on its own line, and a missing one is
        // replaced by an empty string.
        Log.d(TAG, "onFailure: " + ((response == null) ? "" : response.message()));
        Log.d(TAG, "onFailure: " + ((t == null) ? "" : t.getMessage()));
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        super.onClosed(webSocket, code, reason);
        Log.d(TAG, "onClose");
    }
}
