/*
 * Declares, as a compile-time constant, the name of one app-defined permission.
 */
package com.velsavik.dllsebebs.cn.goat;

public final class Manifest {
  
  public static final class permission {
    public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION =
        "com.velsavik.dllsebebs.cn.goat.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
  }
}
