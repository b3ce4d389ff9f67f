/*
 * Pairs a warehouse id with a value string, and TypeBean refers to it; the Integer id stays null
 * until it is set.
 */
package com.prireria.ipvpack.Classes;

public class WarehouseBean {

    private Integer warehouseId;
    private String value;

    public Integer getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(Integer warehouseId) {
        this.warehouseId = warehouseId;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
