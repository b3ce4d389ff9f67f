/*
 * Holds one action's name, its total, a manual flag and its document type id, each exposed only
 * through a getter.
 */
package com.prireria.ipvpack.Classes;

public class ActionBean {

    private String name;
    private Integer tot;
    private Boolean ismanual;
    private Integer doctypeId;

    public String getName() {
        return name;
    }

    public Integer getTot() {
        return tot;
    }

    public Boolean getIsmanual() {
        return ismanual;
    }

    public Integer getDoctypeId() {
        return doctypeId;
    }
}
