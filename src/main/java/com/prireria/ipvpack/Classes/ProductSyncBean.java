/*
 * Mutable holder for one product record, with a no-argument constructor and a getter and setter
 * for each field. Every field starts as null, including the id and the BigDecimal quantity, so
 * readers must check for null before unboxing or doing arithmetic.
 */
package com.prireria.ipvpack.Classes;

import java.math.BigDecimal;

public class ProductSyncBean {

    /**
     * The id is a boxed Integer, so an unset id is null, and unboxing it into an int throws
     * NullPointerException.
     */
    private Integer m_product_id;
    private String value;
    private String description;
    private String um;
    private String umSecondary;
    private String attributeuse;
    /**
     * islot, isuomchange and attributeuse are plain strings, not booleans. Their accepted values
     * are whatever the source data holds, because nothing in this class converts or checks them.
     */
    private String islot;
    private String isuomchange;
    private String pickingType;
    /**
     * BigDecimal keeps the quantity exact and is null until it is set.
     */
    private BigDecimal predefPickingQty;

    public ProductSyncBean(){

    }

    public String getIsuomchange() {
        return isuomchange;
    }

    public void setIsuomchange(String isuomchange) {
        this.isuomchange = isuomchange;
    }

    public String getAttributeuse() {
        return attributeuse;
    }

    public String getIslot() {
        return islot;
    }

    public void setIslot(String islot) {
        this.islot = islot;
    }

    public void setAttributeuse(String attributeuse) {
        this.attributeuse = attributeuse;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getM_product_id() {
        return m_product_id;
    }

    public void setM_product_id(Integer m_product_id) {
        this.m_product_id = m_product_id;
    }

    public String getUm() {
        return um;
    }

    public void setUm(String um) {
        this.um = um;
    }

    public String getUmSecondary() {
        return umSecondary;
    }

    public void setUmSecondary(String umSecondary) {
        this.umSecondary = umSecondary;
    }

    public String getPickingType() {
        return pickingType;
    }

    public void setPickingType(String pickingType) {
        this.pickingType = pickingType;
    }

    public BigDecimal getPredefPickingQty() {
        return predefPickingQty;
    }

    public void setPredefPickingQty(BigDecimal predefPickingQty) {
        this.predefPickingQty = predefPickingQty;
    }
}
