/*
 * Declares one no-argument callback, finish(), for implementers to run.
 */
package com.prireria.ipvpack.Classes;

public interface HttpCallback {
    void finish();
}
