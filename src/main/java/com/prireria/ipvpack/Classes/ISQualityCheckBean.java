/*
 * Records an order line id and whether it passed; both fields can only be written, through
 * setters.
 */
package com.prireria.ipvpack.Classes;

public class ISQualityCheckBean {

    private Integer orderLineId;
    private Boolean passed;

    public void setOrderLineId(Integer orderLineId) {
        this.orderLineId = orderLineId;
    }

    public void setPassed(Boolean passed) {
        this.passed = passed;
    }
}
