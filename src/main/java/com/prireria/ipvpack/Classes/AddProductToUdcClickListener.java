package com.prireria.ipvpack.Classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.loopj.android.http.AsyncHttpClient;

/**
 * Click listener that captures four text views, a dialog, a client, preferences, layouts and a
 * context when it is built. On click it forwards them, with the clicked view, to
 * Utils._lambda$addProductToUdc$5.
 */
public final class AddProductToUdcClickListener implements View.OnClickListener {
    public final AutoCompleteTextView f$0;
    public final AutoCompleteTextView f$1;
    public final AutoCompleteTextView f$2;
    public final AutoCompleteTextView f$3;
    public final AlertDialog f$4;
    public final String f$5;
    public final AsyncHttpClient f$6;
    public final SharedPreferences f$7;
    public final RelativeLayout f$8;
    public final ProgressBar f$9;
    public final LinearLayout f$10;
    public final Context f$11;

    /**
     * The four AutoCompleteTextViews share a type, so a swapped argument compiles silently. Order
     * must match the Utils parameters.
     */
    public AddProductToUdcClickListener(AutoCompleteTextView autoCompleteTextView, AutoCompleteTextView autoCompleteTextView2, AutoCompleteTextView autoCompleteTextView3, AutoCompleteTextView autoCompleteTextView4, AlertDialog alertDialog, String str, AsyncHttpClient asyncHttpClient, SharedPreferences sharedPreferences, RelativeLayout relativeLayout, ProgressBar progressBar, LinearLayout linearLayout, Context context) {
        this.f$0 = autoCompleteTextView;
        this.f$1 = autoCompleteTextView2;
        this.f$2 = autoCompleteTextView3;
        this.f$3 = autoCompleteTextView4;
        this.f$4 = alertDialog;
        this.f$5 = str;
        this.f$6 = asyncHttpClient;
        this.f$7 = sharedPreferences;
        this.f$8 = relativeLayout;
        this.f$9 = progressBar;
        this.f$10 = linearLayout;
        this.f$11 = context;
    }

    @Override
    public final void onClick(View view) {
        // All behaviour lives in Utils. This listener only carries the captured values.
        Utils._lambda$addProductToUdc$5(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, view);
    }
}
