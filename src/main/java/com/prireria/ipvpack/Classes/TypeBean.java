/*
 * Describes an operation type by name and value, together with a count of operations and a linked
 * WarehouseBean, all as plain get and set properties.
 */
package com.prireria.ipvpack.Classes;

public class TypeBean {

    private String name;
    private String value;
    private Integer numberOperation;
    /**
     * A reference to a WarehouseBean, so a type carries both the warehouse id and the warehouse
     * value; it is null until setWarehouse runs.
     */
    private WarehouseBean warehouse;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Integer getNumberOperation() {
        return numberOperation;
    }

    public void setNumberOperation(Integer numberOperation) {
        this.numberOperation = numberOperation;
    }

    public WarehouseBean getWarehouse() {
        return warehouse;
    }

    public void setWarehouse(WarehouseBean warehouse) {
        this.warehouse = warehouse;
    }
}
