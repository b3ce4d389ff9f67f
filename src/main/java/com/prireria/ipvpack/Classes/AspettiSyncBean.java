/*
 * Carries a value and a name, both readable only through getters.
 */
package com.prireria.ipvpack.Classes;

public class AspettiSyncBean {

    private String value;
    private String name;

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
