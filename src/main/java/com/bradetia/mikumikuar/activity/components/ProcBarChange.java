/*
 * A progress bar callback pair: one method shows it, the other reports a value.
 */
package com.bradetia.mikumikuar.activity.components;

public interface ProcBarChange {

    void show();
    void change(int val);
}
