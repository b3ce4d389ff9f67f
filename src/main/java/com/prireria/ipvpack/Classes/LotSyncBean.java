/*
 * Holds one lot row: nullable Integer ids for the lot and its product, a name, and a dateto value
 * kept as an unparsed string. It has no logic, and every field is null until set.
 */
package com.prireria.ipvpack.Classes;

public class LotSyncBean {

    private Integer m_lot_id;
    private Integer m_product_id;
    private String name;
    private String dateto;

    public Integer getM_lot_id() {
        return m_lot_id;
    }

    public void setM_lot_id(Integer m_lot_id) {
        this.m_lot_id = m_lot_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDateto() {
        return dateto;
    }

    public void setDateto(String dateto) {
        this.dateto = dateto;
    }

    public Integer getM_product_id() {
        return m_product_id;
    }

    public void setM_product_id(Integer m_product_id) {
        this.m_product_id = m_product_id;
    }
}
