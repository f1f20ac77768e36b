// Stand-in for the card ad library's core (an ad service, not rebuilt): it keeps its debug switch.
package com.ixtafen.lib.core;

public class IxtafenCore {
    public static volatile boolean debug;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }
}
