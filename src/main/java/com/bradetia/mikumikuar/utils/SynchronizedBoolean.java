package com.bradetia.mikumikuar.utils;

/**
 * A boolean flag shared between threads: a value set by one thread is seen by the others.
 */
public class SynchronizedBoolean {
    private volatile boolean value;

    public SynchronizedBoolean(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }
}
