/*
 * Single-method contract that hands implementers a LocatorBean through onSelectLocator.
 */
package com.prireria.ipvpack.Classes;

public interface IDialogSelectLocators {
    void onSelectLocator(LocatorBean locator);
}
