/*
 * Holds one locator row: its name, warehouse, nullable Integer id, remapped names text and a
 * default marker. LocatorAdapterArray shows only the locator name from the beans its database
 * lookup returns.
 */
package com.prireria.ipvpack.Classes;

public class LocatorSyncBean {

    private String locator;
    private String warehouse;

    private Integer m_locator_id;

    private String remappedNames;



    /**
     * The default marker is a String, not a boolean, so callers must compare its text themselves.
     */
    private String isdefault;

    public String getIsdefault() {
        return isdefault;
    }

    public void setIsdefault(String isdefault) {
        this.isdefault = isdefault;
    }

    public Integer getM_locator_id() {
        return m_locator_id;
    }

    public void setM_locator_id(Integer m_locator_id) {
        this.m_locator_id = m_locator_id;
    }

    public String getLocator() {
        return locator;
    }

    public void setLocator(String locator) {
        this.locator = locator;
    }

    public String getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(String warehouse) {
        this.warehouse = warehouse;
    }

    public String getRemappedNames() {
        return remappedNames;
    }

    public void setRemappedNames(String remappedNames) {
        this.remappedNames = remappedNames;
    }
}
