// Stand-in for the Cocos2d-x engine's game view (the engine is not rebuilt): a focusable view that
// receives the keys, whose queued events run on the main looper in place of the GL thread.
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    public void queueEvent(Runnable event) {
        handler.post(event);
    }
}
