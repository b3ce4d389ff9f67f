/*
 * Connects a remove-product-from-UDC button to its handler in Utils. The constructor captures
 * three text fields (product, lot and UDC), a dialog, the API token and HTTP client, preferences,
 * the progress views and a context. Every click forwards those same references, together with the
 * clicked view. It matches the add listener minus the location field, so the Utils method it calls
 * takes one fewer AutoCompleteTextView.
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
 * Click listener that captures its views, dialog, HTTP client, preferences and context when it is
 * built. On click it forwards them, with the clicked view, to
 * Utils.onRemoveProductFromUdcClick, where all the work happens.
 */
public final class RemoveProductFromUdcClickListener implements View.OnClickListener {
    /**
     * These are references, not snapshots, so text typed into the fields after construction is
     * still visible to the handler.
     */
    public final AutoCompleteTextView productAutocompleteTextView;
    public final AutoCompleteTextView productLotAutocompleteTextView;
    public final AutoCompleteTextView udcAutocompleteTextView;
    public final AlertDialog alertDialog;
    public final String apiToken;
    public final AsyncHttpClient apiClient;
    public final SharedPreferences preferences;
    public final RelativeLayout relativeBackgroundLayout;
    public final ProgressBar progressBar;
    public final LinearLayout backgroundProgressLayout;
    public final Context ctx;

    /**
     * Assigns each argument one-to-one, without null checks or copies.
     */
    public RemoveProductFromUdcClickListener(AutoCompleteTextView productAutocompleteTextView, AutoCompleteTextView productLotAutocompleteTextView, AutoCompleteTextView udcAutocompleteTextView, AlertDialog alertDialog, String apiToken, AsyncHttpClient apiClient, SharedPreferences preferences, RelativeLayout relativeBackgroundLayout, ProgressBar progressBar, LinearLayout backgroundProgressLayout, Context ctx) {
        this.productAutocompleteTextView = productAutocompleteTextView;
        this.productLotAutocompleteTextView = productLotAutocompleteTextView;
        this.udcAutocompleteTextView = udcAutocompleteTextView;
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
        // The parameter order mirrors the constructor. The three AutoCompleteTextViews share a
        // type, so a misordered call would compile but would pass the wrong field.
        Utils.onRemoveProductFromUdcClick(this.productAutocompleteTextView, this.productLotAutocompleteTextView, this.udcAutocompleteTextView, this.alertDialog, this.apiToken, this.apiClient, this.preferences, this.relativeBackgroundLayout, this.progressBar, this.backgroundProgressLayout, this.ctx, view);
    }
}
