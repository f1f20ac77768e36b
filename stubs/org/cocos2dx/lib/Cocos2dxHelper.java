// Stand-in for the Cocos2d-x engine's helper (the engine is not rebuilt): it keeps whether the
// accelerometer was turned on and whether the engine was resumed.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    public static volatile boolean accelerometerActive;
    public static volatile boolean resumed;

    public static void activeAccelerometer() {
        accelerometerActive = true;
    }

    public static void onResume() {
        resumed = true;
    }
}
