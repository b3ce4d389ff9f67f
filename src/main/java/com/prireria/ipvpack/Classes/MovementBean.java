/*
 * Holds the data of one stock movement request as plain mutable properties: warehouse, order and
 * order line, lot and serial, quantities, product and location barcodes for source and
 * destination, plus an attribute map and quality-check entries. It contains no logic. Each getter
 * returns its field as stored and each setter replaces it, so callers fill an instance field by
 * field and read it back. Every field starts null except negativePicking, which starts false.
 */
package com.prireria.ipvpack.Classes;

import java.util.HashMap;
import java.util.List;

public class MovementBean {
    private Integer warehouseId;
    private Integer orderId;
    private Integer orderlineId;
    private Integer lotId;
    private String lotValue;
    private String lotDate;
    private String serial;
    private String stato;
    private Double qta;
    private Double qt2;
    /**
     * Starts false, so the getter returns a usable value even if the setter is never called.
     * Unboxing getCancelOperation into a boolean before it is set throws NullPointerException,
     * since that field starts null.
     */
    private Boolean negativePicking = false;
    private Integer doctypeId;
    private String productBarCode;

    private String locationBarCode;
    private String locationBarCodeTo;
    private Integer movementlineId;
    private String closeline;
    private Double conai;
    /**
     * Declared as HashMap, so setAttributes accepts only that implementation, not any Map.
     */
    private HashMap<String, String> attributes;
    private Boolean cancelOperation;
    /**
     * The setter stores the caller's list reference, so later changes to that list are seen
     * through this bean.
     */
    private List<ISQualityCheckBean> isQualityCheckList;

    public List<ISQualityCheckBean> getIsQualityCheckList() {
        return isQualityCheckList;
    }

    public void setIsQualityCheckList(List<ISQualityCheckBean> isQualityCheckList) {
        this.isQualityCheckList = isQualityCheckList;
    }

    public String getLotValue() {
        return lotValue;
    }

    public void setLotValue(String lotValue) {
        this.lotValue = lotValue;
    }

    public Double getQt2() {
        return qt2;
    }

    public void setQt2(Double qt2) {
        this.qt2 = qt2;
    }

    public Boolean getCancelOperation() {
        return cancelOperation;
    }

    public void setCancelOperation(Boolean cancelOperation) {
        this.cancelOperation = cancelOperation;
    }

    public String getLotDate() {
        return lotDate;
    }

    public void setLotDate(String lotDate) {
        this.lotDate = lotDate;
    }

    public String getLocationBarCodeTo() {
        return locationBarCodeTo;
    }

    public void setLocationBarCodeTo(String locationBarCodeTo) {
        this.locationBarCodeTo = locationBarCodeTo;
    }

    /**
     * Returns the stored map itself, so entries a caller puts into it change this bean's
     * attributes.
     */
    public HashMap<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(HashMap<String, String> attributes) {
        this.attributes = attributes;
    }

    public Double getConai() {
        return conai;
    }

    public void setConai(Double conai) {
        this.conai = conai;
    }

    public String getCloseline() {
        return closeline;
    }

    public void setCloseline(String closeline) {
        this.closeline = closeline;
    }

    public Integer getMovementlineId() {
        return movementlineId;
    }

    public void setMovementlineId(Integer movementlineId) {
        this.movementlineId = movementlineId;
    }

    public Boolean getNegativePicking() {
        return negativePicking;
    }

    public void setNegativePicking(Boolean negativePicking) {
        this.negativePicking = negativePicking;
    }

    public Integer getDoctypeId() {
        return doctypeId;
    }

    public void setDoctypeId(Integer doctypeId) {
        this.doctypeId = doctypeId;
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

    public Integer getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(Integer warehouseId) {
        this.warehouseId = warehouseId;
    }

    public Integer getOrderId() {
        return orderId;
    }

    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

    public Integer getOrderlineId() {
        return orderlineId;
    }

    public void setOrderlineId(Integer orderlineId) {
        this.orderlineId = orderlineId;
    }

    public Integer getLotId() {
        return lotId;
    }

    public void setLotId(Integer lotId) {
        this.lotId = lotId;
    }

    public Double getQta() {
        return qta;
    }

    public void setQta(Double qta) {
        this.qta = qta;
    }

    public String getProductBarCode() {
        return productBarCode;
    }

    public void setProductBarCode(String productBarCode) {
        this.productBarCode = productBarCode;
    }

    public String getLocationBarCode() {
        return locationBarCode;
    }

    public void setLocationBarCode(String locationBarCode) {
        this.locationBarCode = locationBarCode;
    }



}
