// Stand-in for the Cocos2d-x engine's activity (the engine is not rebuilt): it lays out the frame
// and the game view that the app's activity uses, and stands for the GL thread by running queued
// events on the main looper. Nothing is drawn.
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

public class Cocos2dxActivity extends AppCompatActivity {
    private static Context sContext;

    protected FrameLayout mFrameLayout;
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mFrameLayout = new FrameLayout(this);
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        mFrameLayout.addView(mGLSurfaceView, new FrameLayout.LayoutParams(-1, -1));
        setContentView(mFrameLayout);
        mGLSurfaceView.requestFocus();
    }

    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }
}
