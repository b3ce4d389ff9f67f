/*
 * Plain holder for one product entry: text for lot, name, ubic and tag, two date values, a
 * nullable attribute set instance id and a nullable Double quantity. It has no logic, and every
 * field is null until set.
 */
package com.prireria.ipvpack.Classes;

public class InfoProductBean {
    private String lot;
    private String name;
    private String ubic;
    private String tag;
    /**
     * Both date fields are raw strings: nothing here parses or checks them, so callers must parse
     * them before comparing dates.
     */
    private String datefrom;
    private String dateTollerance;
    private Integer attributeSetInstanceId;
    /**
     * Boxed Double, so an unset quantity is null and unboxing it throws; as a double it also
     * carries floating-point rounding.
     */
    private Double qtyonhand;

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUbic() {
        return ubic;
    }

    public void setUbic(String ubic) {
        this.ubic = ubic;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getDatefrom() {
        return datefrom;
    }

    public void setDatefrom(String datefrom) {
        this.datefrom = datefrom;
    }

    public String getDateTollerance() {
        return dateTollerance;
    }

    public void setDateTollerance(String dateTollerance) {
        this.dateTollerance = dateTollerance;
    }

    public Integer getAttributeSetInstanceId() {
        return attributeSetInstanceId;
    }

    public void setAttributeSetInstanceId(Integer attributeSetInstanceId) {
        this.attributeSetInstanceId = attributeSetInstanceId;
    }

    public Double getQtyonhand() {
        return qtyonhand;
    }

    public void setQtyonhand(Double qtyonhand) {
        this.qtyonhand = qtyonhand;
    }
}
