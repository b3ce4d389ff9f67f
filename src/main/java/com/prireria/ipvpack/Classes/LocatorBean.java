/*
 * Holds one locator stock entry: a warehouse id, a locator id and value as strings, a BigDecimal
 * quantity with its unit symbol, a udc id and a lot name. LocatorProductBean carries lists of it,
 * and the locator callbacks pass single instances.
 */
package com.prireria.ipvpack.Classes;

import java.math.BigDecimal;

public class LocatorBean {
    private Integer warehouseid;
    /**
     * The locator id is a String here, while LocatorSyncBean keeps an Integer m_locator_id;
     * converting between the two is left to callers.
     */
    private String locatorid;
    private String value;
    /**
     * BigDecimal keeps the quantity exact, unlike the Double in InfoProductBean.
     */
    private BigDecimal qtyonhand;
    private String uomsymbol;
    /**
     * Primitive, so it reads 0 when never set.
     */
    private int udcId;
    private String lotname;

    public Integer getWarehouseid() {
        return warehouseid;
    }

    public void setWarehouseid(Integer warehouseid) {
        this.warehouseid = warehouseid;
    }

    public String getUomsymbol() {
        return uomsymbol;
    }

    public void setUomsymbol(String uomsymbol) {
        this.uomsymbol = uomsymbol;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLocatorid() {
        return locatorid;
    }

    public void setLocatorid(String locatorid) {
        this.locatorid = locatorid;
    }

    public BigDecimal getQtyonhand() {
        return qtyonhand;
    }

    public void setQtyonhand(BigDecimal qtyonhand) {
        this.qtyonhand = qtyonhand;
    }

    public String getLotname() {
        return lotname;
    }

    public void setLotname(String lotname) {
        this.lotname = lotname;
    }

    public int getUdcId() {
        return udcId;
    }

    public void setUdcId(int udcId) {
        this.udcId = udcId;
    }
}
