/*
 * Contract with a single no-argument onDismissDialog() hook.
 */
package com.prireria.ipvpack.Classes;

public interface IDialogLocatorDismissHandler {
    void onDismissDialog();
}
