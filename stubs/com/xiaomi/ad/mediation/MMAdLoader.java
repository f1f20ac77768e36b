// Stand-in for the Xiaomi MiMo ad SDK (an ad service, not rebuilt): the base of its loaders. A load
// for an ad unit id answers on the main looper, as the SDK does; it fails only for a blank id.
package com.xiaomi.ad.mediation;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class MMAdLoader {
    protected static final Handler MAIN = new Handler(Looper.getMainLooper());
    protected final String adUnitId;
    protected boolean created;

    protected MMAdLoader(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void onCreate() {
        created = true;
    }

    /** The error of a load for this ad unit, or null when it loads. */
    protected MMAdError loadError() {
        if (!created) return new MMAdError(-1, "onCreate not called");
        if (adUnitId == null || adUnitId.trim().isEmpty()) return new MMAdError(MMAdError.NO_AD_UNIT, "no ad unit id");
        return null;
    }

    /** The placeholder an ad shows in its container: a labelled solid block that can be clicked. */
    public static View placeholder(ViewGroup container, String label, int color, View.OnClickListener onClick) {
        TextView view = new TextView(container.getContext());
        view.setText(label);
        view.setTextColor(0xFFFFFFFF);
        view.setBackgroundColor(color);
        view.setMinHeight((int) (50 * container.getResources().getDisplayMetrics().density));
        view.setOnClickListener(onClick);
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
