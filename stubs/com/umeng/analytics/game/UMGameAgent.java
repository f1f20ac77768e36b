// Stand-in for Umeng's game analytics (not served): it keeps the level calls it is given, in order,
// as "start <level>", "finish <level>" and "fail <level>", so that a run or a test can show them.
package com.umeng.analytics.game;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UMGameAgent {
    public static final List<String> levels = new CopyOnWriteArrayList<>();
    public static volatile boolean initialized;

    public static void init(Context context) {
        initialized = true;
    }

    public static void startLevel(String level) {
        levels.add("start " + level);
    }

    public static void finishLevel(String level) {
        levels.add("finish " + level);
    }

    public static void failLevel(String level) {
        levels.add("fail " + level);
    }
}
