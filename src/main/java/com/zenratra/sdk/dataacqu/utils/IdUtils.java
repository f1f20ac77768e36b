package com.zenratra.sdk.dataacqu.utils;

import java.util.UUID;

/**
 * Device id and request signature of the tracking agent.
 */
public class IdUtils {

    /** A new random device id. */
    public static String createDeviceId() {
        return UUID.randomUUID().toString();
    }

    /** The signature that the collection server checks on a FID request. */
    public static String sign(String text) {
        return HashUtils.hash(text);
    }
}
