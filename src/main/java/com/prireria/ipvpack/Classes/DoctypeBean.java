/*
 * Mutable holder for a document type's settings: ids for the type, warehouse and table, a document
 * number, a name and group name, and two flags kept as strings. The two predicates classify the
 * type by comparing doctypeId with constants declared on OrderBean, and nothing else in the bean
 * affects them.
 */
package com.prireria.ipvpack.Classes;

public class DoctypeBean {

    private Integer doctypeId;
    private Integer warehouseId;
    private Integer adTableId;
    private Integer documentno;
    private String name;
    private String groupname;
    /**
     * Both flags are plain strings, so callers compare their text rather than a boolean.
     */
    private String iswarehouseto;
    private String isbpartner;

    public Integer getDoctypeId() {
        return doctypeId;
    }

    public void setDoctypeId(Integer doctypeId) {
        this.doctypeId = doctypeId;
    }

    public Integer getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(Integer warehouseId) {
        this.warehouseId = warehouseId;
    }

    public Integer getAdTableId() {
        return adTableId;
    }

    public void setAdTableId(Integer adTableId) {
        this.adTableId = adTableId;
    }

    public Integer getDocumentno() {
        return documentno;
    }

    public void setDocumentno(Integer documentno) {
        this.documentno = documentno;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public String getIswarehouseto() {
        return iswarehouseto;
    }

    public void setIswarehouseto(String iswarehouseto) {
        this.iswarehouseto = iswarehouseto;
    }

    public String getIsbpartner() {
        return isbpartner;
    }

    public void setIsbpartner(String isbpartner) {
        this.isbpartner = isbpartner;
    }

    /**
     * True only when doctypeId matches OrderBean.DOCTYPEID_RECEVING_PRESS; set doctypeId before
     * calling.
     */
    public boolean isISReceivingDocument() {
        return doctypeId == OrderBean.DOCTYPEID_RECEVING_PRESS;
    }

    /**
     * Same test against OrderBean.DOCTYPEID_SENDIND_PRESS, reading only the id.
     */
    public boolean isISSendingDocument() {
        return doctypeId == OrderBean.DOCTYPEID_SENDIND_PRESS;
    }
}
