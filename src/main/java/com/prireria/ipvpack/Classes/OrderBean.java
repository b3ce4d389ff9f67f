/*
 * Holds one order's header data as mutable properties and classifies the order in two ways. The
 * text in customdoctype marks receiving or sending documents, and doctypeId is compared with fixed
 * document type ids kept as constants. The classification methods read only those two fields, so
 * both must be set before asking, and doctypeId must not be null. Weights are BigDecimal, while
 * dates are kept as strings with no parsing in this class.
 */
package com.prireria.ipvpack.Classes;

import java.math.BigDecimal;

public class OrderBean {

    private Integer orderId;
    private Integer warehouseId;
    private String warehouseValue;
    private String warehouseValueTo;
    private String colorWarehouse;
    private String dateOrdered;
    private String name;
    private String description;
    private Integer percentage;
    private Integer doctypeId;
    private Boolean iswarehouseto;
    private Integer warehouseIdTo;
    private Boolean isdocinsert;
    private String docstatus;
    private String note;
    private String documentno;
    private Boolean issotrx;
    private String locatordefaultfrom;
    private String locatordefaultto;
    private String customdoctype;
    private Integer colli;
    private String aspetti;
    private BigDecimal netweight;
    private BigDecimal grossweight;
    private Boolean ispicking;

    /**
     * These ids are compared with doctypeId by the isLocatorChangingDocument,
     * isInventoryOrderDocument, isProductionPickingOrder and isPickingOrder predicates. Changing
     * one changes which orders that predicate accepts.
     */
    private final int DOCTYPEID_CHANGING_LOCATOR = 1002632;
    private final int DOCTYPEID_INVENTORY_ORDER = 1002626;
    private final int DOCTYPEID_PRODUCTION_PICKING_ORDER = 1002670;
    /**
     * Unlike the private ids, the two press ids are public static, so other classes can compare
     * against them without an instance. No predicate in this class uses them.
     */
    public static final int DOCTYPEID_RECEVING_PRESS = 1002665;
    public static final int DOCTYPEID_SENDIND_PRESS = 1002664;
    private final int DOCTYPEID_PICKING_ORDER = 1002620;


    public Boolean getIspicking() {
        return ispicking;
    }

    public void setIspicking(Boolean ispicking) {
        this.ispicking = ispicking;
    }

    public BigDecimal getNetweight() {
        return netweight;
    }

    public void setNetweight(BigDecimal netweight) {
        this.netweight = netweight;
    }

    public BigDecimal getGrossweight() {
        return grossweight;
    }

    public void setGrossweight(BigDecimal grossweight) {
        this.grossweight = grossweight;
    }

    public String getAspetti() {
        return aspetti;
    }

    public void setAspetti(String aspetti) {
        this.aspetti = aspetti;
    }

    public Integer getColli() {
        return colli;
    }

    public void setColli(Integer colli) {
        this.colli = colli;
    }

    public String getLocatordefaultto() {
        return locatordefaultto;
    }

    public void setLocatordefaultto(String locatordefaultto) {
        this.locatordefaultto = locatordefaultto;
    }

    public String getLocatordefaultfrom() {
        return locatordefaultfrom;
    }

    public void setLocatordefaultfrom(String locatordefaultfrom) {
        this.locatordefaultfrom = locatordefaultfrom;
    }

    public Boolean getIssotrx() {
        return issotrx;
    }

    public void setIssotrx(Boolean issotrx) {
        this.issotrx = issotrx;
    }

    public Integer getWarehouseIdTo() {
        return warehouseIdTo;
    }

    public void setWarehouseIdTo(Integer warehouseIdTo) {
        this.warehouseIdTo = warehouseIdTo;
    }

    public String getWarehouseValueTo() {
        return warehouseValueTo;
    }

    public void setWarehouseValueTo(String warehouseValueTo) {
        this.warehouseValueTo = warehouseValueTo;
    }

    public Boolean getIswarehouseto() {
        return iswarehouseto;
    }

    public void setIswarehouseto(Boolean iswarehouseto) {
        this.iswarehouseto = iswarehouseto;
    }

    public Boolean getIsdocinsert() {
        return isdocinsert;
    }

    public void setIsdocinsert(Boolean isdocinsert) {
        this.isdocinsert = isdocinsert;
    }

    public String getDocstatus() {
        return docstatus;
    }

    public void setDocstatus(String docstatus) {
        this.docstatus = docstatus;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getDocumentno() {
        return documentno;
    }

    public void setDocumentno(String documentno) {
        this.documentno = documentno;
    }

    public Integer getOrderId() {
        return orderId;
    }

    public void setOrderId(Integer order_id) {
        this.orderId = order_id;
    }

    public Integer getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(Integer warehouseId) {
        this.warehouseId = warehouseId;
    }

    public Integer getDoctypeId() {
        return doctypeId;
    }

    public void setDoctypeId(Integer doctypeId) {
        this.doctypeId = doctypeId;
    }

    public Integer getPercentage() {
        return percentage;
    }

    public void setPercentage(Integer percentage) {
        this.percentage = percentage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDateOrdered() {
        return dateOrdered;
    }

    public void setDateOrdered(String dateOrdered) {
        this.dateOrdered = dateOrdered;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWarehouseValue() {
        return warehouseValue;
    }

    public void setWarehouseValue(String warehouseValue) {
        this.warehouseValue = warehouseValue;
    }

    public String getColorWarehouse() {
        return colorWarehouse;
    }

    public void setColorWarehouse(String colorWarehouse) {
        this.colorWarehouse = colorWarehouse;
    }

    public String getCustomdoctype() {
        return customdoctype;
    }

    public void setCustomdoctype(String customdoctype) {
        this.customdoctype = customdoctype;
    }

    /**
     * True only when customdoctype, after trimming, equals RECEVING ignoring case. For example "
     * receving " gives true, while null or "RECEIVING" gives false.
     */
    public boolean isISRecevingDocument(){

        return  getCustomdoctype() != null &&
                getCustomdoctype().trim().equalsIgnoreCase("RECEVING");

    }

    /**
     * Same check as isISRecevingDocument, but against the word SENDING. A null customdoctype gives
     * false instead of throwing.
     */
    public boolean isISDeliveringDocument(){

        return  getCustomdoctype() != null &&
                getCustomdoctype().trim().equalsIgnoreCase("SENDING");

    }

    /**
     * doctypeId is an Integer compared with an int, so Java unboxes it. A null doctypeId throws
     * NullPointerException here and in the three predicates below.
     */
    public boolean isLocatorChangingDocument(){
        return doctypeId == DOCTYPEID_CHANGING_LOCATOR;
    }

    public boolean isInventoryOrderDocument(){
        return doctypeId == DOCTYPEID_INVENTORY_ORDER;
    }

    public boolean isProductionPickingOrder() {
        return doctypeId == DOCTYPEID_PRODUCTION_PICKING_ORDER;
    }

    /**
     * The four doctype predicates test distinct ids, so at most one of them is true for a given
     * order. The text-based receiving and sending checks are independent of them.
     */
    public boolean isPickingOrder() {
        return doctypeId == DOCTYPEID_PICKING_ORDER;
    }
}
