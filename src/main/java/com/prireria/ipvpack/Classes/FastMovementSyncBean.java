/*
 * Mutable holder pairing a source ("from") side and a destination ("to") side, each with a
 * warehouse id, a locator id, names and a warehouse color, alongside a name, a description and a
 * doctype id. It has no logic: every field starts null and changes only through its setter, so
 * callers must check for null before unboxing any of the Integer ids.
 */
package com.prireria.ipvpack.Classes;

public class FastMovementSyncBean {

    /**
     * Ids are boxed Integers, so a side that was never set reads back as null rather than 0, and
     * unboxing it throws a NullPointerException.
     */
    private Integer m_warehouse_id_from, m_warehouse_id_to;
    private Integer m_locator_id_from, m_locator_id_to;

    /**
     * Name and description are free text; nothing here checks them for length or emptiness.
     */
    private String name;
    private String description;
    private String warehouse_name_from;
    private String warehouse_name_to;
    /**
     * Colors are kept as plain strings, and nothing here parses or checks their format.
     */
    private String warehouse_color_from;
    private String warehouse_color_to;
    private String locator_name_from;
    private String locator_name_to;

    /**
     * Nullable like the other ids, and no getter or setter ties it to the warehouse or locator
     * fields.
     */
    private Integer c_doctype_id;

    public Integer getC_doctype_id() {
        return c_doctype_id;
    }

    public void setC_doctype_id(Integer c_doctype_id) {
        this.c_doctype_id = c_doctype_id;
    }

    public String getWarehouse_color_from() {
        return warehouse_color_from;
    }

    public void setWarehouse_color_from(String warehouse_color_from) {
        this.warehouse_color_from = warehouse_color_from;
    }

    public String getWarehouse_color_to() {
        return warehouse_color_to;
    }

    public void setWarehouse_color_to(String warehouse_color_to) {
        this.warehouse_color_to = warehouse_color_to;
    }

    public String getWarehouse_name_from() {
        return warehouse_name_from;
    }

    public void setWarehouse_name_from(String warehouse_name_from) {
        this.warehouse_name_from = warehouse_name_from;
    }

    public String getWarehouse_name_to() {
        return warehouse_name_to;
    }

    public void setWarehouse_name_to(String warehouse_name_to) {
        this.warehouse_name_to = warehouse_name_to;
    }

    public String getLocator_name_from() {
        return locator_name_from;
    }

    public void setLocator_name_from(String locator_name_from) {
        this.locator_name_from = locator_name_from;
    }

    public String getLocator_name_to() {
        return locator_name_to;
    }

    public void setLocator_name_to(String locator_name_to) {
        this.locator_name_to = locator_name_to;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getM_warehouse_id_from() {
        return m_warehouse_id_from;
    }

    public void setM_warehouse_id_from(Integer m_warehouse_id_from) {
        this.m_warehouse_id_from = m_warehouse_id_from;
    }

    public Integer getM_warehouse_id_to() {
        return m_warehouse_id_to;
    }

    public void setM_warehouse_id_to(Integer m_warehouse_id_to) {
        this.m_warehouse_id_to = m_warehouse_id_to;
    }

    public Integer getM_locator_id_from() {
        return m_locator_id_from;
    }

    public void setM_locator_id_from(Integer m_locator_id_from) {
        this.m_locator_id_from = m_locator_id_from;
    }

    public Integer getM_locator_id_to() {
        return m_locator_id_to;
    }

    public void setM_locator_id_to(Integer m_locator_id_to) {
        this.m_locator_id_to = m_locator_id_to;
    }
}
