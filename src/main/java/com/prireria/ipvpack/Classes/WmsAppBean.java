/*
 * Mutable holder for app update information: a file name, an update URL, and two pairs of version
 * name and version code strings, one pair prefixed "actual" and one not.
 */
package com.prireria.ipvpack.Classes;

public class WmsAppBean {

    private String fileName;
    private String actualVersionName;
    /**
     * Version codes are kept as strings. Comparing them as text would put "10" before "9", so any
     * numeric comparison needs them parsed first.
     */
    private String actualVersioneCode;
    private String versionName;
    private String versioneCode;
    private String updateUrl;
    /**
     * Starts as true, so a bean whose flag is never set reports the app as up to date.
     */
    private boolean updated = true;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getActualVersionName() {
        return actualVersionName;
    }

    public void setActualVersionName(String actualVersionName) {
        this.actualVersionName = actualVersionName;
    }

    public String getActualVersioneCode() {
        return actualVersioneCode;
    }

    public void setActualVersioneCode(String actualVersioneCode) {
        this.actualVersioneCode = actualVersioneCode;
    }

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersioneCode() {
        return versioneCode;
    }

    public void setVersioneCode(String versioneCode) {
        this.versioneCode = versioneCode;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }
}
