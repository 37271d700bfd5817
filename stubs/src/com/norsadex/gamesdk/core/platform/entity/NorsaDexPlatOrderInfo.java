package com.norsadex.gamesdk.core.platform.entity;

/**
 * Stand-in for the NorsaDex host's platform order: the order id it made.
 */
public class NorsaDexPlatOrderInfo {

    public String orderId;
}
