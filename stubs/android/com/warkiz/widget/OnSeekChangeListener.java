// Stand-in for com.warkiz.widget's OnSeekChangeListener (no registry here serves the
// IndicatorSeekBar library): told of progress changes and touch tracking.
package com.warkiz.widget;

public interface OnSeekChangeListener {

    /** Any change of progress, by the user or by setProgress. */
    void onSeeking(SeekParams seekParams);

    void onStartTrackingTouch(IndicatorSeekBar seekBar);

    void onStopTrackingTouch(IndicatorSeekBar seekBar);
}
