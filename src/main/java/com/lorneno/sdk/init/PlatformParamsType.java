/*
 * Selects the config value that getPlatformName returns.
 */
package com.lorneno.sdk.init;

public enum PlatformParamsType {
    PlatformType,
    ClientId,
    PlatformID
}
