/*
 * Plain holder for one address keyed by c_bpartner_location_id and tied to its c_bpartner_id,
 * mirroring the three columns of the C_BPARTNER_LOCATION table that DBHelper creates; accessors
 * assign and return fields with no checks.
 */
package com.prireria.ipvpack.Classes;

public class BPartnerLocationSyncBean {
    private Integer c_bpartner_location_id;
    private Integer c_bpartner_id;
    private String address;

    public Integer getC_bpartner_location_id() {
        return c_bpartner_location_id;
    }

    public void setC_bpartner_location_id(Integer c_bpartner_location_id) {
        this.c_bpartner_location_id = c_bpartner_location_id;
    }

    public Integer getC_bpartner_id() {
        return c_bpartner_id;
    }

    public void setC_bpartner_id(Integer c_bpartner_id) {
        this.c_bpartner_id = c_bpartner_id;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
