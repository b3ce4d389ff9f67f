/*
 * Contract with one no-argument method, dismissDialogProduct().
 */
package com.prireria.ipvpack.Classes;

public interface IDialogProductCallback {
    void dismissDialogProduct();
}
