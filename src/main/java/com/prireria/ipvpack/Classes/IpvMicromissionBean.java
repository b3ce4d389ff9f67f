/*
 * Holds one micromission: its ids, priority, one-letter state code, machine, error text, partner
 * and order details, and a list of ProductBean entries. MicromissionWSListener fills it from
 * WebSocket JSON through Gson. Identity rests on ipv_micromission_id alone, so two beans with the
 * same id but different state are equal in sets and maps. The natural order sorts by priority
 * ascending, then by id.
 */
package com.prireria.ipvpack.Classes;

import java.util.List;
import java.util.Objects;

public class IpvMicromissionBean implements Comparable<IpvMicromissionBean>{

    /**
     * Primitive ints stay 0 when the JSON has no matching key, so a 0 can mean either an absent
     * value or a real zero.
     */
    private int ipv_micromission_id;
    private int m_udc_id;
    private int m_locator_id;
    /**
     * Held only as a number; MicromissionUtils.getMicromissionById can resolve such an id against
     * a list, and it returns null when nothing matches.
     */
    private int next_ipv_micromission_id;
    private int mim_micromission_id;
    private int mim_mission_type;
    /**
     * Lower numbers sort first in compareTo. MicromissionUtils labels values up to 300 as max, 301
     * to 600 as default, and above 600 as low.
     */
    private int priority;
    private int m_movement_id;
    private int ad_user_id;
    private String m_udc_readed_code;
    private String mim_machine;
    /**
     * One-letter code read by MicromissionUtils as "E", "N", "T" or "I"; any other value falls
     * into those helpers' default branches.
     */
    private String mim_mission_state;
    private String mim_error_desc;
    /**
     * A plain flag that plays no part in equals, hashCode or ordering.
     */
    private boolean processing;
    private String forceCompletePinCode;

    private String bPartnerName;
    private String orderName;

    private int c_bpartner_id;
    private int c_order_id;

    /**
     * The setter stores the caller's list itself, with no copy, and the field stays null until
     * set.
     */
    private List<ProductBean> udcProducts;

    public int getIpv_micromission_id() {
        return ipv_micromission_id;
    }

    public void setIpv_micromission_id(int ipv_micromission_id) {
        this.ipv_micromission_id = ipv_micromission_id;
    }

    public int getM_udc_id() {
        return m_udc_id;
    }

    public void setM_udc_id(int m_udc_id) {
        this.m_udc_id = m_udc_id;
    }

    public int getM_locator_id() {
        return m_locator_id;
    }

    public void setM_locator_id(int m_locator_id) {
        this.m_locator_id = m_locator_id;
    }

    public int getNext_ipv_micromission_id() {
        return next_ipv_micromission_id;
    }

    public void setNext_ipv_micromission_id(int next_ipv_micromission_id) {
        this.next_ipv_micromission_id = next_ipv_micromission_id;
    }

    public int getMim_micromission_id() {
        return mim_micromission_id;
    }

    public void setMim_micromission_id(int mim_micromission_id) {
        this.mim_micromission_id = mim_micromission_id;
    }

    public int getMim_mission_type() {
        return mim_mission_type;
    }

    public void setMim_mission_type(int mim_mission_type) {
        this.mim_mission_type = mim_mission_type;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getM_movement_id() {
        return m_movement_id;
    }

    public void setM_movement_id(int m_movement_id) {
        this.m_movement_id = m_movement_id;
    }

    public int getAd_user_id() {
        return ad_user_id;
    }

    public void setAd_user_id(int ad_user_id) {
        this.ad_user_id = ad_user_id;
    }

    public String getM_udc_readed_code() {
        return m_udc_readed_code;
    }

    public void setM_udc_readed_code(String m_udc_readed_code) {
        this.m_udc_readed_code = m_udc_readed_code;
    }

    public String getMim_machine() {
        return mim_machine;
    }

    public void setMim_machine(String mim_machine) {
        this.mim_machine = mim_machine;
    }

    public String getMim_mission_state() {
        return mim_mission_state;
    }

    public void setMim_mission_state(String mim_mission_state) {
        this.mim_mission_state = mim_mission_state;
    }

    public String getMim_error_desc() {
        return mim_error_desc;
    }

    public void setMim_error_desc(String mim_error_desc) {
        this.mim_error_desc = mim_error_desc;
    }

    /**
     * Uses getClass() rather than instanceof, so a subclass instance never equals a base instance,
     * and only the id is compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IpvMicromissionBean that = (IpvMicromissionBean) o;
        return ipv_micromission_id == that.ipv_micromission_id;
    }

    /**
     * Hashes the same single field that equals compares, so equal beans land in the same HashMap
     * or HashSet bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(ipv_micromission_id);
    }

    /**
     * Example: priorities 300 and 600 give a negative result whatever the ids. With equal
     * priorities of 600 and ids 12 and 7 the result is positive, so id 7 sorts first.
     * Integer.compare avoids the overflow that subtracting ints could cause. This returns 0 only
     * when both priority and id match, while equals looks at the id alone.
     */
    @Override
    public int compareTo(IpvMicromissionBean ipvMicromissionBean) {
        int result = Integer.compare(priority, ipvMicromissionBean.getPriority());
        if (result != 0)
            return result;
        else
            return Integer.compare(ipv_micromission_id, ipvMicromissionBean.getIpv_micromission_id());
    }

    public boolean isProcessing() {
        return processing;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    public String getForceCompletePinCode() {
        return forceCompletePinCode;
    }

    public void setForceCompletePinCode(String forceCompletePinCode) {
        this.forceCompletePinCode = forceCompletePinCode;
    }

    public String getBPartnerName() {
        return bPartnerName;
    }

    public void setBPartnerName(String bPartnerName) {
        this.bPartnerName = bPartnerName;
    }

    public String getOrderName() {
        return orderName;
    }

    public void setOrderName(String orderName) {
        this.orderName = orderName;
    }

    public int getC_bpartner_id() {
        return c_bpartner_id;
    }

    public void setC_bpartner_id(int c_bpartner_id) {
        this.c_bpartner_id = c_bpartner_id;
    }

    public int getC_order_id() {
        return c_order_id;
    }

    public void setC_order_id(int c_order_id) {
        this.c_order_id = c_order_id;
    }

    public List<ProductBean> getUdcProducts() {
        return udcProducts;
    }

    public void setUdcProducts(List<ProductBean> udcProducts) {
        this.udcProducts = udcProducts;
    }
}
