package com.bradetia.mikumikuar;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
