/*
 * Callback contract with one method, dismissDialogLocation(), taking no arguments.
 */
package com.prireria.ipvpack.Classes;

public interface IDialogLocationCallback {
    void dismissDialogLocation();
}
