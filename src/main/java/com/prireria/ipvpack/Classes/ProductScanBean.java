/*
 * Holds one scanned product as callers set it: code, description, lot, a date kept as plain text,
 * two BigDecimal quantities, a state and a serial. Each field has a setter, and every field except
 * the date also has a getter.
 */
package com.prireria.ipvpack.Classes;

import java.math.BigDecimal;

public class ProductScanBean {

    private String code;
    private String desc;
    private String lot;
    private String date;
    /**
     * BigDecimal keeps quantities exact in decimal, so a value such as 0.1 is stored without
     * binary rounding; either quantity stays null until it is set.
     */
    private BigDecimal qta1;
    private BigDecimal qta2;
    private String stato;
    private String serial;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public BigDecimal getQta1() {
        return qta1;
    }

    public void setQta1(BigDecimal qta1) {
        this.qta1 = qta1;
    }

    public BigDecimal getQta2() {
        return qta2;
    }

    public void setQta2(BigDecimal qta2) {
        this.qta2 = qta2;
    }

    public String getStato() {
        return stato;
    }

    public void setStato(String stato) {
        this.stato = stato;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}
