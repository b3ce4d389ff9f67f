/*
 * Holds an id, a location, a warehouse id and name, and a list of ProductBean; only the id and the
 * location have setters.
 */
package com.prireria.ipvpack.Classes;

import java.util.List;

public class UdcBean {

    /**
     * These int fields, unlike the Integer fields in the other beans, default to 0 rather than
     * null when never assigned.
     */
    private int id;
    private String location;
    private int warehouseId;
    private String warehouseName;
    private List<ProductBean> products;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getWarehouseId() {
        return warehouseId;
    }

    public String getWarehouseName() {
        return warehouseName;
    }

    public List<ProductBean> getProducts() {
        return products;
    }
}
