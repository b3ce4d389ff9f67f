/*
 * Pairs a c_bpartner_id with a name; because the id is an Integer, it stays null rather than zero
 * until its setter runs.
 */
package com.prireria.ipvpack.Classes;

public class BPartnerSyncBean {

    private Integer c_bpartner_id;
    private String name;

    public Integer getC_bpartner_id() {
        return c_bpartner_id;
    }

    public void setC_bpartner_id(Integer c_bpartner_id) {
        this.c_bpartner_id = c_bpartner_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
