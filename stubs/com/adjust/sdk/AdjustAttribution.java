// Stand-in for the Adjust SDK (not served): where an install came from.
package com.adjust.sdk;

public class AdjustAttribution {
    public final String network;
    public final String trackerName;

    public AdjustAttribution(String network, String trackerName) {
        this.network = network;
        this.trackerName = trackerName;
    }
}
