/*
 * Game events for setData, which sends the constant's name.
 */
package com.lorneno.sdk.init;

public enum PlatformDataTypes {
    DATA_CREATE_ROLE,
    DATA_ROLE_LEVELUP,
    DATA_ENTER_SERVER
}
