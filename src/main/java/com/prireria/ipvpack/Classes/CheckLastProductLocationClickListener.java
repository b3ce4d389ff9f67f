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
 * Click listener that forwards its captured values and the clicked view to
 * Utils._lambda$checkLastProductLocation$1.
 */
public final class CheckLastProductLocationClickListener implements View.OnClickListener {

    public final AutoCompleteTextView f$0;
    public final AutoCompleteTextView f$1;
    public final AlertDialog f$2;
    public final String f$3;
    public final AsyncHttpClient f$4;
    public final SharedPreferences f$5;
    public final RelativeLayout f$6;
    public final ProgressBar f$7;
    public final LinearLayout f$8;
    public final Context f$9;
    public final AlertDialog f$10;

    /**
     * Two AlertDialogs are captured, one first and one last. Their positions must match the Utils
     * parameters, because a swap still compiles.
     */
    public CheckLastProductLocationClickListener(AutoCompleteTextView autoCompleteTextView, AutoCompleteTextView autoCompleteTextView2, AlertDialog alertDialog, String str, AsyncHttpClient asyncHttpClient, SharedPreferences sharedPreferences, RelativeLayout relativeLayout, ProgressBar progressBar, LinearLayout linearLayout, Context context, AlertDialog alertDialog2) {
        this.f$0 = autoCompleteTextView;
        this.f$1 = autoCompleteTextView2;
        this.f$2 = alertDialog;
        this.f$3 = str;
        this.f$4 = asyncHttpClient;
        this.f$5 = sharedPreferences;
        this.f$6 = relativeLayout;
        this.f$7 = progressBar;
        this.f$8 = linearLayout;
        this.f$9 = context;
        this.f$10 = alertDialog2;
    }

    @Override
    public final void onClick(View view) {
        // f$10, the second dialog, goes last before the view.
        Utils._lambda$checkLastProductLocation$1(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, view);
    }
}
