/*
 * Runs a PIN login screen: keypad buttons carry numeric tags that keypadClick turns into digits, a
 * delete action or a submit, building up pinValue and echoing it into the PIN field. Submitting
 * calls login, which posts the PIN as JSON to the authentication endpoint through a shared
 * AsyncHttpClient. The processing flag is shared between these paths; it blocks keypad input from
 * submit until a response or error arrives. On success the token, user name and user id go into
 * private preferences and the homepage opens in a fresh task; failures show a toast.
 */
package com.prireria.ipvpack.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.prireria.ipvpack.BuildConfig;
import com.prireria.ipvpack.Classes.Utils;
import com.prireria.ipvpack.R;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import es.dmoral.toasty.Toasty;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Held so the anonymous listener and response handler can show toasts and start activities
     * against this activity.
     */
    private Context activityContext;

    private AsyncHttpClient client;
    /**
     * Set in login and cleared on every exit from it, including the success and failure callbacks,
     * so keypad taps are ignored only while a request is running.
     */
    private Boolean processing;
    private static String TAG =LoginActivity.class.getSimpleName();

    private TextInputEditText pinField;
    private MaterialButton cancelButton;

    private ProgressBar progressBar;
    private LinearLayout backgroundProgressLayout;
    private RelativeLayout relativeBackgroundLayout;

    private TextView versionName;

    /**
     * Digits entered so far; the PIN field only displays a copy of it.
     */
    private String pinValue;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_login);

        int timeout = getResources().getInteger(R.integer.timeout);
        // Ports 80 and 443 are used for HTTP and HTTPS; the timeout resource applies to both the
        // socket and the connect timeout below.
        client = new AsyncHttpClient(false, 80, 443);
        client.setTimeout(timeout);
        client.setConnectTimeout(timeout);

        pinValue ="";
        activityContext = this;
        processing = false;

        pinField = findViewById(R.id.activity_login_pin);
        cancelButton = findViewById(R.id.activity_login_pin_button_delete);

        progressBar = findViewById(R.id.activity_login_progress_bar);
        backgroundProgressLayout = findViewById(R.id.activity_login_background_progress_bar);
        relativeBackgroundLayout = findViewById(R.id.activity_login_background_relative_panel);

        versionName = findViewById(R.id.textVersionName);
        versionName.setText(BuildConfig.VERSION_NAME);

    }

    /**
     * Handler for every keypad button; a view without a tag shows the unknown-error toast instead
     * of changing the PIN.
     */
    public void keypadClick(View view){

        if (processing)
            return;

        // Guard so the concatenation and substring calls below never run on null.
        if(pinValue == null){
            pinValue="";
        }

        if(view.getTag() != null){
            try {
                // Tags that are not integers throw here and are only logged, leaving the PIN
                // unchanged.
                Integer tag = Integer.parseInt(view.getTag().toString());
                // Tag 200 submits the PIN, tag 500 deletes the last digit, any other tag is a digit
                switch (tag){
                    case 200:
                        login(pinValue);
                        break;
                    case 500:
                        // Deleting from an empty PIN does nothing, so no negative substring index
                        // is reached.
                        if (pinValue.length() > 0) {
                            pinValue = pinValue.substring(0, pinValue.length()-1);
                            pinField.setText(pinValue);
                        }
                        break;
                    default:
                        // The parsed integer is appended as text, e.g. pinValue "12" with tag 7
                        // becomes "127"; a tag "07" would append just "7".
                        pinValue += tag;
                        pinField.setText(pinValue);
                        break;
                }

                // Long-pressing the delete button clears the whole PIN; the listener is only
                // attached once some tagged key has been clicked.
                cancelButton.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        // substring(0,0) yields an empty string.
                        pinValue = pinValue.substring(0,0);
                        pinField.setText(pinValue);

                        return true;
                    }
                });

            }catch (NumberFormatException ex){
                ex.printStackTrace();
            }
        }else{
            Toasty.error(activityContext,R.string.activity_login_unknown_toast_error, Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Callers should expect an empty or null pin to show an error toast without any request being
     * sent.
     */
    public void login(String pin){
        processing = true;

        if (TextUtils.isEmpty(pin)){
            Toasty.error(activityContext, getString(R.string.activity_login_empty_value_toast_error), Toast.LENGTH_LONG).show();
            processing = false;
            return;
        }

        try {

            JSONObject JSONparams = new JSONObject();
            // On a fresh object this just stores the key, giving a body such as {"pin":"1234"}.
            JSONparams.accumulate("pin", pin);
            StringEntity entity = new StringEntity(JSONparams.toString(), "UTF-8");
            entity.setContentType("application/json");

            // The path is appended directly, so the base URL from Utils.getApiUrl must end with a
            // slash.
            String url = Utils.getApiUrl(activityContext) + "rest/service/ipvp/authentication/login";
            client.post(activityContext,url,entity,"application/json",new AsyncHttpResponseHandler(){

                // While the request runs, the progress overlay is shown and the background panel
                // becomes clickable and focusable; onFinish reverses all four changes.
                @Override
                public void onStart() {

                    relativeBackgroundLayout.setClickable(true);
                    relativeBackgroundLayout.setFocusable(true);

                    progressBar.setVisibility(View.VISIBLE);
                    backgroundProgressLayout.setVisibility(View.VISIBLE);

                }

                @Override
                public void onFinish() {
                    relativeBackgroundLayout.setClickable(false);
                    relativeBackgroundLayout.setFocusable(false);

                    progressBar.setVisibility(View.GONE);
                    backgroundProgressLayout.setVisibility(View.GONE);


                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    // A success status with no body is still treated as a failed login.
                    if (responseBody == null){
                        Toasty.error(activityContext, R.string.activity_login_empty_response_toast_error, Toast.LENGTH_LONG).show();
                    }else{
                        try {

                            String responseString = new String(responseBody);

                            // If "token", "user" or "userId" is missing, the user stays on this
                            // screen with the unknown-error message.
                            JSONObject response = new JSONObject(responseString);
                            String token = response.getString("token");
                            String userName = response.getString("user");
                            int userId = response.getInt("userId");

                            // Values are stored in the private "MY_APP" preferences file under
                            // keys taken from string resources, so readers must use the same file
                            // name and keys.
                            SharedPreferences prefs = getSharedPreferences("MY_APP", MODE_PRIVATE);
                            prefs.edit().putString(getString(R.string.preferences_key_token),token).apply();
                            prefs.edit().putString(getString(R.string.preferences_key_userName),userName).apply();
                            prefs.edit().putInt(getString(R.string.preferences_key_userId),userId).apply();

                            Intent intent = new Intent(activityContext, HomepageActivity.class);
                            // NEW_TASK with CLEAR_TASK removes this screen from the back stack, so
                            // leaving the homepage does not return to the PIN pad.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);



                        }catch (Exception ex){
                            ex.printStackTrace();
                            Toasty.error(activityContext, R.string.activity_login_unknown_toast_error, Toast.LENGTH_LONG).show();
                        }
                    }
                    // Cleared after both the stored-login and error paths, re-enabling the keypad
                    // if the user is still here.
                    processing = false;

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // With no body, e.g. a timeout or unreachable host, the generic empty-response
                    // message is shown.
                    if (responseBody == null){
                        Toasty.error(activityContext, R.string.activity_login_empty_response_toast_error, Toast.LENGTH_LONG).show();
                    }else{
                        try {

                            String responseString = new String(responseBody);

                            JSONObject response = new JSONObject(responseString);
                            // A body that is not JSON or has no "error" field shows the
                            // unknown-error toast.
                            String errorMessage = response.getString("error");

                            // The server's own error text is shown as the toast message.
                            Toasty.error(activityContext,errorMessage, Toast.LENGTH_LONG).show();

                        }catch (Exception ex){
                            ex.printStackTrace();
                            Toasty.error(activityContext, R.string.activity_login_unknown_toast_error, Toast.LENGTH_LONG).show();
                        }
                    }

                    processing = false;

                }
            });
        }catch (Exception ex){
            ex.printStackTrace();
            // Reached when the entity or the post call throws; resetting the flag keeps the keypad
            // usable, though no message is shown.
            processing = false;
        }



    }

}
