/*
 * Hands the add-product-to-UDC action its inputs: the constructor stores the product, lot, UDC and
 * location text fields, a dialog, the API token and HTTP client, preferences, the progress views
 * and a context in final fields. Each click then passes those same references, plus the clicked
 * view, to a static handler in Utils. No state changes between clicks, and because the fields are
 * final, a token or client replaced elsewhere later is not seen here.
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
 * Click listener that captures four text views, a dialog, a client, preferences, layouts and a
 * context when it is built. On click it forwards them, with the clicked view, to
 * Utils.onAddProductToUdcClick.
 */
public final class AddProductToUdcClickListener implements View.OnClickListener {
    /**
     * The fields hold view references rather than their text, so any text taken from them is read
     * when the click happens, not when the listener was built.
     */
    public final AutoCompleteTextView productAutocompleteTextView;
    public final AutoCompleteTextView productLotAutocompleteTextView;
    public final AutoCompleteTextView udcAutocompleteTextView;
    public final AutoCompleteTextView productLocationAutocompleteTextView;
    public final AlertDialog alertDialog;
    public final String apiToken;
    public final AsyncHttpClient apiClient;
    public final SharedPreferences preferences;
    public final RelativeLayout relativeBackgroundLayout;
    public final ProgressBar progressBar;
    public final LinearLayout backgroundProgressLayout;
    public final Context ctx;

    /**
     * Assigns each argument one-to-one with no null checks, so a null stays unnoticed until a
     * click passes it on.
     */
    public AddProductToUdcClickListener(AutoCompleteTextView productAutocompleteTextView, AutoCompleteTextView productLotAutocompleteTextView, AutoCompleteTextView udcAutocompleteTextView, AutoCompleteTextView productLocationAutocompleteTextView, AlertDialog alertDialog, String apiToken, AsyncHttpClient apiClient, SharedPreferences preferences, RelativeLayout relativeBackgroundLayout, ProgressBar progressBar, LinearLayout backgroundProgressLayout, Context ctx) {
        this.productAutocompleteTextView = productAutocompleteTextView;
        this.productLotAutocompleteTextView = productLotAutocompleteTextView;
        this.udcAutocompleteTextView = udcAutocompleteTextView;
        this.productLocationAutocompleteTextView = productLocationAutocompleteTextView;
        this.alertDialog = alertDialog;
        this.apiToken = apiToken;
        this.apiClient = apiClient;
        this.preferences = preferences;
        this.relativeBackgroundLayout = relativeBackgroundLayout;
        this.progressBar = progressBar;
        this.backgroundProgressLayout = backgroundProgressLayout;
        this.ctx = ctx;
    }

    @Override
    public final void onClick(View view) {
        // The argument order must match the Utils signature exactly. Four parameters share the
        // AutoCompleteTextView type, so swapping two of them would still compile but would pass
        // the wrong field.
        Utils.onAddProductToUdcClick(this.productAutocompleteTextView, this.productLotAutocompleteTextView, this.udcAutocompleteTextView, this.productLocationAutocompleteTextView, this.alertDialog, this.apiToken, this.apiClient, this.preferences, this.relativeBackgroundLayout, this.progressBar, this.backgroundProgressLayout, this.ctx, view);
    }
}
