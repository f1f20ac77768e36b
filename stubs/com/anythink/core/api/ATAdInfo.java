// Stand-in for the Topon ad SDK's ad info (the ad service is not rebuilt): the eCPM an ad was
// shown at.
package com.anythink.core.api;

public class ATAdInfo {
    private final double ecpm;

    public ATAdInfo(double ecpm) {
        this.ecpm = ecpm;
    }

    public double getEcpm() {
        return ecpm;
    }
}
