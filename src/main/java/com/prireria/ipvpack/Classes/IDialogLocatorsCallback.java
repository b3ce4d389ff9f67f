/*
 * Callbacks for a locator fetch's success or failure, a chosen LocatorBean, and dismissal.
 */
package com.prireria.ipvpack.Classes;

public interface IDialogLocatorsCallback {

    void onGetLocatorsSuccess(LocatorProductBean locators);
    void onGetLocatorsError(Exception e);
    void onSelectLocator(LocatorBean locator);
    void onDismissDialog();
}
