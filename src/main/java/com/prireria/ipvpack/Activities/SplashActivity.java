/*
 * Shows the splash layout, then after a fixed delay decides where the app starts: a non-empty
 * token stored in the MY_APP preferences sends the user to HomepageActivity, otherwise to
 * LoginActivity. The delayed task is posted on a main-thread Handler in onCreate and cancelled in
 * onDestroy, so leaving the splash early stops the navigation.
 */
package com.prireria.ipvpack.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.prireria.ipvpack.R;

public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before the start screen is chosen.
     */
    private static Integer splashTime = 1000;
    private Handler myHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        myHandler = new Handler(Looper.getMainLooper());
        myHandler.postDelayed(new Runnable() {
             @Override
             public void run() {
                 // A stored token means the user is already logged in
                 SharedPreferences prefs = getSharedPreferences("MY_APP", Context.MODE_PRIVATE);
                 if(!TextUtils.isEmpty(prefs.getString(getString(R.string.preferences_key_token),""))){
                    Intent intent = new Intent(getApplicationContext(), HomepageActivity.class);
                     // NEW_TASK together with CLEAR_TASK empties the current task, so Back from
                     // the next screen does not return to the splash.
                     intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                 }else{
                     Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                     intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                     startActivity(intent);
                 }
             };
         }, splashTime);



    };

    @Override
    protected void onDestroy() {
        myHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
