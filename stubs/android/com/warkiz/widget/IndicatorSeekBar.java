// Stand-in for com.warkiz.widget's IndicatorSeekBar (no registry here serves the library): the
// platform SeekBar (0..100 unless android:max or the library's isb_max/isb_min/isb_progress
// attributes say otherwise) reporting to an OnSeekChangeListener.
package com.warkiz.widget;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class IndicatorSeekBar extends SeekBar {

    private OnSeekChangeListener listener;

    public IndicatorSeekBar(Context context) {
        this(context, null);
    }

    public IndicatorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                try {
                    float value = Float.parseFloat(attrs.getAttributeValue(i));
                    if ("isb_max".equals(name)) setMax(Math.round(value));
                    else if ("isb_min".equals(name) && Build.VERSION.SDK_INT >= 26) setMin(Math.round(value));
                    else if ("isb_progress".equals(name)) setProgress(Math.round(value));
                } catch (NumberFormatException ignored) {
                    // not one of the numeric attributes read here
                }
            }
        }
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (listener != null) listener.onSeeking(new SeekParams(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStartTrackingTouch(IndicatorSeekBar.this);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) listener.onStopTrackingTouch(IndicatorSeekBar.this);
            }
        });
    }

    public void setProgress(float progress) {
        setProgress(Math.round(progress));
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        this.listener = listener;
    }
}
