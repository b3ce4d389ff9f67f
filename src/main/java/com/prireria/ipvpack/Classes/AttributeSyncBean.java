/*
 * Plain data holder pairing an attribute id and name with its list of AttributeValueSyncBean
 * entries; the accessors only read and assign fields, with no checks.
 */
package com.prireria.ipvpack.Classes;

import java.util.List;

public class AttributeSyncBean {
    private String name;
    private Integer m_attribute_id;
    private List<AttributeValueSyncBean> values;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getM_attribute_id() {
        return m_attribute_id;
    }

    public void setM_attribute_id(Integer m_attribute_id) {
        this.m_attribute_id = m_attribute_id;
    }

    public List<AttributeValueSyncBean> getValues() {
        return values;
    }

    public void setValues(List<AttributeValueSyncBean> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        // Concatenation prints the values list through each element's own toString, and any null
        // field prints as null.
        return "AttributeSyncBean{" +
                "m_attribute_id=" + m_attribute_id +
                ", name='" + name + '\'' +
                ", values=" + values +
                '}';
    }
}
