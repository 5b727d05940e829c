package com.lorneno.sdk.init;

/**
 * The ordinals are the key numbers that the game passes to DealMessage, so the order stays.
 */
public enum PlatformDealType {
    PDT_TOTAL_CREATEROLE,
    PDT_LEVEL_CHANGE,
    PDT_WEBTOTAL,
    PDT_TOTAL_ENTERGAME
}
