/*
 * Debounces autocomplete filtering. Each keystroke records the text and key code and reschedules
 * one delayed filter on the main looper, so only the last input after 750 ms of quiet reaches the
 * adapter's filter. An optional progress bar is shown as soon as input arrives and hidden when the
 * filter reports completion.
 */
package es.cylevel.odoocrm.uicomponents;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Autocomplete that asks its adapter only after a short pause in typing, and shows a loading
 * indicator while the adapter's filter runs.
 */
public class DelayAutoCompleteTextView extends AppCompatAutoCompleteTextView {

    /**
     * Delay in milliseconds between the last keystroke and the real filter call.
     */
    private static final int AUTOCOMPLETE_DELAY = 750;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressBar loadingIndicator;
    /**
     * Latest text and key code, overwritten on every call and read by filterRunnable only when it
     * finally fires.
     */
    private CharSequence pendingText;
    private int pendingKeyCode;

    private final Runnable filterRunnable = new Runnable() {
        @Override
        public void run() {
            // Calls the superclass directly, because calling this class's performFiltering would
            // only reschedule itself again.
            DelayAutoCompleteTextView.super.performFiltering(pendingText, pendingKeyCode);
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        loadingIndicator = progressBar;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
        pendingText = text;
        pendingKeyCode = keyCode;
        // Removing the earlier post first keeps at most one filter pending. For example, keys at
        // 0, 300 and 600 ms lead to a single filter at 1350 ms, with the last text.
        handler.removeCallbacks(filterRunnable);
        handler.postDelayed(filterRunnable, AUTOCOMPLETE_DELAY);
    }

    @Override
    public void onFilterComplete(int count) {
        // The indicator is hidden here, not in filterRunnable, because the filter works
        // asynchronously and reports completion later.
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }
}
