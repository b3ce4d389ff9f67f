/*
 * Binds the check-last-product-location action to a button. The constructor stores two product
 * text fields, two dialogs, the API token and client, preferences, the progress views and a
 * context, and every click passes them unchanged to a static Utils method. The listener keeps no
 * logic or state of its own beyond those final references, so each click reuses the same objects.
 */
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
 * Utils.onCheckLastProductLocationClick.
 */
public final class CheckLastProductLocationClickListener implements View.OnClickListener {

    public final AutoCompleteTextView productAutocompleteTextView;
    public final AutoCompleteTextView productLotAutocompleteTextView;
    public final AlertDialog alertDialog;
    public final String apiToken;
    public final AsyncHttpClient apiClient;
    public final SharedPreferences preferences;
    public final RelativeLayout relativeBackgroundLayout;
    public final ProgressBar progressBar;
    public final LinearLayout backgroundProgressLayout;
    public final Context ctx;
    /**
     * The constructor takes this second dialog last, after the context, while the first dialog is
     * the third parameter.
     */
    public final AlertDialog alertDialog2;

    /**
     * Assigns each argument without validation. The two AlertDialog parameters, and the two
     * AutoCompleteTextView parameters, could each be swapped by a caller without a compile error.
     */
    public CheckLastProductLocationClickListener(AutoCompleteTextView productAutocompleteTextView, AutoCompleteTextView productLotAutocompleteTextView, AlertDialog alertDialog, String apiToken, AsyncHttpClient apiClient, SharedPreferences preferences, RelativeLayout relativeBackgroundLayout, ProgressBar progressBar, LinearLayout backgroundProgressLayout, Context ctx, AlertDialog alertDialog2) {
        this.productAutocompleteTextView = productAutocompleteTextView;
        this.productLotAutocompleteTextView = productLotAutocompleteTextView;
        this.alertDialog = alertDialog;
        this.apiToken = apiToken;
        this.apiClient = apiClient;
        this.preferences = preferences;
        this.relativeBackgroundLayout = relativeBackgroundLayout;
        this.progressBar = progressBar;
        this.backgroundProgressLayout = backgroundProgressLayout;
        this.ctx = ctx;
        this.alertDialog2 = alertDialog2;
    }

    @Override
    public final void onClick(View view) {
        // alertDialog2, the second dialog, goes last before the view.
        Utils.onCheckLastProductLocationClick(this.productAutocompleteTextView, this.productLotAutocompleteTextView, this.alertDialog, this.apiToken, this.apiClient, this.preferences, this.relativeBackgroundLayout, this.progressBar, this.backgroundProgressLayout, this.ctx, this.alertDialog2, view);
    }
}
