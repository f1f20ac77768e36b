// Stand-in for Google Play Billing's purchase (billing is not rebuilt): the order it belongs to.
package com.android.billingclient.api;

public class Purchase {
    private final String orderId;

    public Purchase(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }
}
