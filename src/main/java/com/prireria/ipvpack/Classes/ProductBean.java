/*
 * Describes one product line in stock operations: ids for product, order, line, locator and
 * attribute set instance, quantities as BigDecimal, source and destination locations, attribute
 * values and nested movement lines. getFromProductScanBean turns a scan result into a bean by
 * looking the product up in the local database and resolving encoded attribute pairs against that
 * product's synced attributes. equals and hashCode compare a fixed subset of fields. Beans built
 * from a scan carry no order, line or locator ids until a caller sets them.
 */
package com.prireria.ipvpack.Classes;

import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ProductBean {
    private static final String TAG = "ProductBean";
    private Integer productId;
    private Integer warehouseId;
    private Integer orderId;
    private Integer attributeSetInstanceId;
    private Integer locatorId;
    private Integer orderlineId;
    private String valueProduct;
    private String description;
    private String name;
    private String lot;
    private String uom;
    /**
     * uomId and udcId are primitive ints, so they default to 0 rather than null, and udcId always
     * takes part in equals as a number.
     */
    private int uomId;
    private String progressiveCode;
    private String location;
    private String datefrom;
    private String dateTollerance;
    private String datepromised;
    private Boolean picked;
    private BigDecimal qtyonhand;
    private BigDecimal qtyentered;
    private BigDecimal qtymovement;
    private Integer locatorIdTo;
    private String locationTo;
    private Integer movementlineId;
    private List<AttributeValueBean> attributes;
    /**
     * Nests further ProductBean instances, none of which are considered by equals or hashCode.
     */
    private List<ProductBean> movementlines;
    /**
     * Starts false, while the other Boolean fields start null and throw NullPointerException if
     * unboxed before being set.
     */
    private Boolean isISQualityCheckPassed = false;
    private int udcId;
    private Boolean issotrx;
    private Boolean islineclose;
    private List<LocatorBean> locators;
    private BigDecimal conai;

    public List<LocatorBean> getLocators() {
        return locators;
    }

    public void setLocators(List<LocatorBean> locators) {
        this.locators = locators;
    }

    public String getDatepromised() {
        return datepromised;
    }

    public void setDatepromised(String datepromised) {
        this.datepromised = datepromised;
    }

    public Boolean getIssotrx() {
        return issotrx;
    }

    public void setIssotrx(Boolean issotrx) {
        this.issotrx = issotrx;
    }

    public Boolean getIslineclose() {
        return islineclose;
    }

    public void setIslineclose(Boolean islineclose) {
        this.islineclose = islineclose;
    }

    public BigDecimal getConai() {
        return conai;
    }

    public void setConai(BigDecimal conai) {
        this.conai = conai;
    }

    public Integer getWarehouseId() {
        return warehouseId;
    }

    public void setWarehouseId(Integer warehouseId) {
        this.warehouseId = warehouseId;
    }

    public Integer getProductId() {
        return productId;
    }

    public void setProductId(Integer productId) {
        this.productId = productId;
    }

    public Integer getOrderId() {
        return orderId;
    }

    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

    public Integer getLocatorId() {
        return locatorId;
    }

    public void setLocatorId(Integer locatorId) {
        this.locatorId = locatorId;
    }

    public Integer getAttributeSetInstanceId() {
        return attributeSetInstanceId;
    }

    public void setAttributeSetInstanceId(Integer attributeSetInstanceId) {
        this.attributeSetInstanceId = attributeSetInstanceId;
    }

    public Integer getOrderlineId() {
        return orderlineId;
    }

    public void setOrderlineId(Integer orderlineId) {
        this.orderlineId = orderlineId;
    }

    public String getValueProduct() {
        return valueProduct;
    }

    public void setValueProduct(String valueProduct) {
        this.valueProduct = valueProduct;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLot() {
        return lot;
    }

    public void setLot(String lot) {
        this.lot = lot;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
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

    public Boolean getPicked() {
        return picked;
    }

    public void setPicked(Boolean picked) {
        this.picked = picked;
    }

    public BigDecimal getQtyonhand() {
        return qtyonhand;
    }

    public void setQtyonhand(BigDecimal qtyonhand) {
        this.qtyonhand = qtyonhand;
    }

    public BigDecimal getQtyentered() {
        return qtyentered;
    }

    public void setQtyentered(BigDecimal qtyentered) {
        this.qtyentered = qtyentered;
    }

    public BigDecimal getQtymovement() {
        return qtymovement;
    }

    public void setQtymovement(BigDecimal qtymovement) {
        this.qtymovement = qtymovement;
    }

    public Integer getLocatorIdTo() {
        return locatorIdTo;
    }

    public void setLocatorIdTo(Integer locatorIdTo) {
        this.locatorIdTo = locatorIdTo;
    }

    public String getLocationTo() {
        return locationTo;
    }

    public void setLocationTo(String locationTo) {
        this.locationTo = locationTo;
    }

    public Integer getMovementlineId() {
        return movementlineId;
    }

    public void setMovementlineId(Integer movementlineId) {
        this.movementlineId = movementlineId;
    }

    public List<AttributeValueBean> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<AttributeValueBean> attributes) {
        this.attributes = attributes;
    }

    public List<ProductBean> getMovementlines() {
        return movementlines;
    }

    public void setMovementlines(List<ProductBean> movementlines) {
        this.movementlines = movementlines;
    }

    public Boolean getISQualityCheckPassed() {
        return isISQualityCheckPassed;
    }

    public void setISQualityCheckPassed(Boolean ISQualityCheckPassed) {
        isISQualityCheckPassed = ISQualityCheckPassed;
    }

    public int getUdcId() {
        return udcId;
    }

    public void setUdcId(int udcId) {
        this.udcId = udcId;
    }

    /**
     * Builds a ProductBean from a scanned product; returns null if the product is unknown.
     */
    public static ProductBean getFromProductScanBean(ProductScanBean productScanBean, DBManager myDb) {

        ProductBean productBean = new ProductBean();
        // Code, description, first quantity and lot are copied before the database lookup, but the
        // bean is discarded if the lookup fails. qta1 becomes qtyonhand, while qtyentered and
        // qtymovement stay null.
        productBean.setValueProduct(productScanBean.getCode());
        productBean.setName(productScanBean.getDesc());
        productBean.setQtyonhand(productScanBean.getQta1());
        productBean.setLot(productScanBean.getLot());

        List<AttributeValueBean> attributes = new ArrayList<>();

        // The scanned code is the lookup key. An unknown code makes the method return null, so
        // callers must check the result before using it.
        ProductSyncBean productSyncBean = myDb.getProduct(productScanBean.getCode());

        if(productSyncBean == null)
            return null;
        productBean.setProductId(productSyncBean.getM_product_id());

        // Only attributes listed for this product's attribute use are candidates, so a pair naming
        // any other attribute id adds nothing.
        List<AttributeSyncBean> attributesListSync = myDb.getAttributeProductUse(productSyncBean.getAttributeuse());

        // stato is read as "attributeId@key", so "12@A" splits into "12" and "A". There must be
        // text after the @, because "12@" splits into a single element and indexing [1] throws
        // ArrayIndexOutOfBoundsException.
        if (productScanBean.getStato() != null && productScanBean.getStato().contains("@")) {
            String attributeId = productScanBean.getStato().split("@")[0];
            String attributekey = productScanBean.getStato().split("@")[1];

            for (AttributeSyncBean syncBean :
                    attributesListSync) {

                // The synced id is compared in its string form, ignoring case, with the text
                // before the @.
                if (("" + syncBean.getM_attribute_id()).equalsIgnoreCase(attributeId) && productScanBean.getStato() != null) {
                    for (AttributeValueSyncBean attributeValueSyncBean :
                            syncBean.getValues()) {

                        // Keys match ignoring case, and the break keeps only the first matching
                        // value for this attribute. The outer loop still goes on, so another
                        // synced attribute with the same id could add a second entry.
                        if (attributeValueSyncBean.getKey().equalsIgnoreCase(attributekey)) {
                            AttributeValueBean attribute = new AttributeValueBean();
                            attribute.setM_attribute_id(Integer.parseInt(attributeId));
                            // The stato attribute is labelled with the synced attribute's name,
                            // whereas the serial attribute below is labelled with the raw key.
                            attribute.setLabel(syncBean.getName());
                            attribute.setDisplayvalue(attributeValueSyncBean.getValue());

                            Log.d(TAG, "Stato Attribute Key: " +
                                    attributeValueSyncBean.getKey());
                            Log.d(TAG, "Stato Attribute Value: " +
                                    attributeValueSyncBean.getValue());

                            attributes.add(attribute);
                            break;
                        }
                    }
                }
            }
        }

        // serial uses the same "attributeId@key" form and the same rules as stato, including the
        // need for text after the @. Both lookups append to one list, with stato entries first.
        if (productScanBean.getSerial() != null && productScanBean.getSerial().contains("@")) {
            String attributeId = productScanBean.getSerial().split("@")[0];
            String attributekey = productScanBean.getSerial().split("@")[1];

            for (AttributeSyncBean syncBean :
                    attributesListSync) {

                if (("" + syncBean.getM_attribute_id()).equalsIgnoreCase(attributeId)) {
                    for (AttributeValueSyncBean attributeValueSyncBean :
                            syncBean.getValues()) {

                        if (attributeValueSyncBean.getKey().equalsIgnoreCase(attributekey)) {
                            AttributeValueBean attribute = new AttributeValueBean();
                            attribute.setM_attribute_id(Integer.parseInt(attributeId));
                            // The label is the key taken from the scan itself, not the attribute
                            // name.
                            attribute.setLabel(attributekey);
                            attribute.setDisplayvalue(attributeValueSyncBean.getValue());

                            Log.d(TAG, "Serial Attribute Key: " +
                                    attributeValueSyncBean.getKey());
                            Log.d(TAG, "Serial Attribute Value: " +
                                    attributeValueSyncBean.getValue());

                            attributes.add(attribute);
                            break;
                        }
                    }
                }
            }
        }


        // The list is set even when empty, so a resolved product always has a non-null attributes
        // list.
        productBean.setAttributes(attributes);
        return productBean;
    }

    /**
     * Two beans are equal when udcId and twelve object fields match: product, locator and
     * attribute set instance ids, product value, name, lot, location, the three quantities,
     * destination locator id and destination location. Order and line ids, movement lines,
     * attributes and flags are ignored, so beans from different orders can compare equal.
     * BigDecimal equality depends on scale, so quantities 1.0 and 1.00 make two beans unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProductBean that = (ProductBean) o;
        return udcId == that.udcId &&
                Objects.equals(productId, that.productId) &&
                Objects.equals(locatorId, that.locatorId) &&
                Objects.equals(attributeSetInstanceId, that.attributeSetInstanceId) &&
                Objects.equals(valueProduct, that.valueProduct) &&
                Objects.equals(name, that.name) &&
                Objects.equals(lot, that.lot) &&
                Objects.equals(location, that.location) &&
                Objects.equals(qtyonhand, that.qtyonhand) &&
                Objects.equals(qtyentered, that.qtyentered) &&
                Objects.equals(qtymovement, that.qtymovement) &&
                Objects.equals(locatorIdTo, that.locatorIdTo) &&
                Objects.equals(locationTo, that.locationTo);
    }

    /**
     * Hashes exactly the fields equals compares, so equal beans share a hash code. Changing any of
     * these fields while the bean sits in a hash-based set or map leaves it under its old hash,
     * where lookups no longer find it.
     */
    @Override
    public int hashCode() {
        return Objects.hash(productId, locatorId, attributeSetInstanceId, valueProduct, name, lot, location, qtyonhand, qtyentered, qtymovement, locatorIdTo, locationTo, udcId);
    }

    public int getUomId() {
        return uomId;
    }

    public void setUomId(int uomId) {
        this.uomId = uomId;
    }

    public String getUom() {
        return uom;
    }

    public void setUom(String uom) {
        this.uom = uom;
    }

    public String getProgressiveCode() {
        return progressiveCode;
    }

    public void setProgressiveCode(String progressiveCode) {
        this.progressiveCode = progressiveCode;
    }
}
