// Stand-in for the Cocos2d-x engine's script bridge (the engine is not rebuilt): it keeps, in
// order, the script strings that the app hands to the game's script, so that a run can show them.
package org.cocos2dx.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxJavascriptJavaBridge {
    public static final List<String> evaluated = new CopyOnWriteArrayList<>();

    public static void evalString(String value) {
        evaluated.add(value);
    }
}
