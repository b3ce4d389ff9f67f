/*
 * Mutable holder tying a display value and a label to an attribute id, with plain getters and
 * setters and no validation, so any field may be null until set.
 */
package com.prireria.ipvpack.Classes;

public class AttributeValueBean {
    private Integer m_attribute_id;
    private String displayvalue;
    private String label;

    public Integer getM_attribute_id() {
        return m_attribute_id;
    }

    public void setM_attribute_id(Integer m_attribute_id) {
        this.m_attribute_id = m_attribute_id;
    }

    public String getDisplayvalue() {
        return displayvalue;
    }

    public void setDisplayvalue(String displayvalue) {
        this.displayvalue = displayvalue;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
