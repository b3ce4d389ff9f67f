/*
 * Mutable holder for one warehouse's colour, id, name and automatic flag, read and written through
 * plain getters and setters.
 */
package com.prireria.ipvpack.Classes;

public class WarehouseSyncBean {

    private String color;
    /**
     * The id is boxed, so it is null until set, whereas the primitive automatic flag defaults to
     * false.
     */
    private Integer m_warehouse_id;
    private String name;
    private boolean isAutomaticWarehouse;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Integer getM_warehouse_id() {
        return m_warehouse_id;
    }

    public void setM_warehouse_id(Integer m_warehouse_id) {
        this.m_warehouse_id = m_warehouse_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isAutomaticWarehouse() {
        return isAutomaticWarehouse;
    }

    public void setAutomaticWarehouse(boolean automaticWarehouse) {
        isAutomaticWarehouse = automaticWarehouse;
    }
}
