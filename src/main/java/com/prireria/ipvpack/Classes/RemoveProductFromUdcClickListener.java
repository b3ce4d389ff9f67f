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
 * Click listener that captures its views, dialog, HTTP client, preferences and context when it is
 * built. On click it forwards them, with the clicked view, to
 * Utils._lambda$removeProductFromUdc$11, where all the work happens.
 */
public final class RemoveProductFromUdcClickListener implements View.OnClickListener {
    public final AutoCompleteTextView f$0;
    public final AutoCompleteTextView f$1;
    public final AutoCompleteTextView f$2;
    public final AlertDialog f$3;
    public final String f$4;
    public final AsyncHttpClient f$5;
    public final SharedPreferences f$6;
    public final RelativeLayout f$7;
    public final ProgressBar f$8;
    public final LinearLayout f$9;
    public final Context f$10;

    /**
     * Arguments must arrive in the order the Utils call expects. The three AutoCompleteTextViews
     * share a type, so swapping two of them still compiles but feeds the wrong field.
     */
    public RemoveProductFromUdcClickListener(AutoCompleteTextView autoCompleteTextView, AutoCompleteTextView autoCompleteTextView2, AutoCompleteTextView autoCompleteTextView3, AlertDialog alertDialog, String str, AsyncHttpClient asyncHttpClient, SharedPreferences sharedPreferences, RelativeLayout relativeLayout, ProgressBar progressBar, LinearLayout linearLayout, Context context) {
        this.f$0 = autoCompleteTextView;
        this.f$1 = autoCompleteTextView2;
        this.f$2 = autoCompleteTextView3;
        this.f$3 = alertDialog;
        this.f$4 = str;
        this.f$5 = asyncHttpClient;
        this.f$6 = sharedPreferences;
        this.f$7 = relativeLayout;
        this.f$8 = progressBar;
        this.f$9 = linearLayout;
        this.f$10 = context;
    }

    @Override
    public final void onClick(View view) {
        // Field order here must match the parameter order of the Utils method.
        Utils._lambda$removeProductFromUdc$11(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, view);
    }
}
