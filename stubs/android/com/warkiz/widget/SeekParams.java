// Stand-in for com.warkiz.widget's SeekParams (no registry here serves the IndicatorSeekBar
// library): the progress an onSeeking call reports.
package com.warkiz.widget;

public class SeekParams {

    /**
     * Only progress is carried; the library's SeekParams also carries progressFloat, fromUser and
     * seekBar.
     */
    public int progress;

    SeekParams(int progress) {
        this.progress = progress;
    }
}
