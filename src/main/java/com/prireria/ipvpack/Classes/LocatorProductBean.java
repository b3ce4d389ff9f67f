/*
 * Wraps a list of LocatorBean entries and one boolean flag; it is the payload that
 * IDialogLocatorsCallback.onGetLocatorsSuccess receives.
 */
package com.prireria.ipvpack.Classes;

import java.util.List;

public class LocatorProductBean {

    private List<LocatorBean> locators;
    /**
     * Defaults to false until set.
     */
    private boolean checkNegativeTransaction;

    public boolean isCheckNegativeTransaction() {
        return checkNegativeTransaction;
    }

    public void setCheckNegativeTransaction(boolean checkNegativeTransaction) {
        this.checkNegativeTransaction = checkNegativeTransaction;
    }

    public List<LocatorBean> getLocators() {
        return locators;
    }

    public void setLocators(List<LocatorBean> locators) {
        this.locators = locators;
    }
}
