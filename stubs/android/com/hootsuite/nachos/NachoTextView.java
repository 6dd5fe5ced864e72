// Stand-in for com.hootsuite.nachos' NachoTextView (no registry here serves the library): a
// multi-value autocomplete text view whose values ("chips") are marked spans of its text; a chip
// terminator character or a picked suggestion turns typed text into chips.
package com.hootsuite.nachos;

import android.content.Context;
import android.support.v7.widget.AppCompatMultiAutoCompleteTextView;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NachoTextView extends AppCompatMultiAutoCompleteTextView {

    /** The library's ChipTerminatorHandler.BEHAVIOR_CHIPIFY_ALL; other behaviours chipify the token typed in. */
    private static final int BEHAVIOR_CHIPIFY_ALL = 0;

    private final Map<Character, Integer> chipTerminators = new HashMap<>();
    private boolean rewriting;
    private int changeStart, changeCount;

    public NachoTextView(Context context) {
        this(context, null);
    }

    public NachoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(new ChipTokenizer());
        addTextChangedListener(new TerminatorWatcher());
        // A picked suggestion becomes a chip, unless the caller sets its own item click listener.
        super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Editable text = getText();
                int cursor = getSelectionEnd() < 0 ? text.length() : getSelectionEnd();
                ChipTokenizer tokenizer = new ChipTokenizer();
                int start = tokenizer.findTokenStart(text, cursor), end = tokenizer.findTokenEnd(text, cursor);
                SpannableStringBuilder chip = new SpannableStringBuilder();
                appendChip(chip, convertSelectionToString(parent.getItemAtPosition(position)).toString());
                rewriting = true;
                try {
                    text.replace(start, end, chip);
                } finally {
                    rewriting = false;
                }
                setSelection(Math.min(text.length(), start + chip.length()));
            }
        });
    }

    /** Typing c ends a chip; behavior 0 chipifies all unchipped text, other values the text around c. */
    public void addChipTerminator(char character, int behavior) {
        chipTerminators.put(character, behavior);
    }

    /** The chips' values in order (unchipped text left out), in a list the caller may change. */
    public List<String> getChipValues() {
        List<String> values = new ArrayList<>();
        Editable text = getText();
        for (ChipSpan chip : chips(text)) {
            String value = text.subSequence(text.getSpanStart(chip), text.getSpanEnd(chip)).toString().trim();
            if (!value.isEmpty()) values.add(value);
        }
        return values;
    }

    /** Replaces the text with one chip per value. */
    public void setText(List<String> chipValues) {
        SpannableStringBuilder text = new SpannableStringBuilder();
        if (chipValues != null) {
            for (String value : chipValues) {
                if (value != null && !value.trim().isEmpty()) appendChip(text, value.trim());
            }
        }
        rewriting = true;
        try {
            setText(text);
        } finally {
            rewriting = false;
        }
        setSelection(length());
    }

    /** A picked suggestion is chipified by the item click listener, not written as text here. */
    @Override
    protected void replaceText(CharSequence text) {
    }

    private static void appendChip(SpannableStringBuilder text, String value) {
        int start = text.length();
        text.append(value);
        text.setSpan(new ChipSpan(), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.append(' ');
    }

    private static ChipSpan[] chips(CharSequence text) {
        if (!(text instanceof Spanned)) return new ChipSpan[0];
        final Spanned spanned = (Spanned) text;
        ChipSpan[] chips = spanned.getSpans(0, spanned.length(), ChipSpan.class);
        Arrays.sort(chips, new Comparator<ChipSpan>() {
            @Override
            public int compare(ChipSpan a, ChipSpan b) {
                return spanned.getSpanStart(a) - spanned.getSpanStart(b);
            }
        });
        return chips;
    }

    /** Rewrites text as chips and plain runs; a plain run becomes a chip when all or when it holds at. */
    private void chipify(Editable text, boolean all, int at) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        int position = 0;
        for (ChipSpan chip : chips(text)) {
            int start = text.getSpanStart(chip), end = text.getSpanEnd(chip);
            appendRun(out, text, position, start, all, at);
            appendChip(out, text.subSequence(start, end).toString().trim());
            position = end;
        }
        appendRun(out, text, position, text.length(), all, at);
        text.replace(0, text.length(), out);
        setSelection(text.length());
    }

    private static void appendRun(SpannableStringBuilder out, Editable text, int start, int end, boolean all, int at) {
        if (start >= end) return;
        String run = text.subSequence(start, end).toString().trim();
        if (run.isEmpty()) return;
        if (all || (at >= start && at <= end)) {
            appendChip(out, run);
        } else {
            out.append(run).append(' ');
        }
    }

    /** A chip's span: marks the value and shades it. */
    private static final class ChipSpan extends CharacterStyle implements UpdateAppearance {
        @Override
        public void updateDrawState(TextPaint paint) {
            paint.bgColor = 0xFFE0E0E0;
        }
    }

    /** The token being typed is the unchipped text around the cursor. */
    private static final class ChipTokenizer implements Tokenizer {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int start = 0;
            if (text instanceof Spanned) {
                for (ChipSpan chip : chips(text)) {
                    int end = ((Spanned) text).getSpanEnd(chip);
                    if (end <= cursor && end > start) start = end;
                }
            }
            while (start < cursor && Character.isWhitespace(text.charAt(start))) start++;
            return start;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            int end = text.length();
            if (text instanceof Spanned) {
                for (ChipSpan chip : chips(text)) {
                    int start = ((Spanned) text).getSpanStart(chip);
                    if (start >= cursor && start < end) end = start;
                }
            }
            return end;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            return text;
        }
    }

    /** Removes typed terminator characters and chipifies as their behaviour says. */
    private final class TerminatorWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            changeStart = start;
            changeCount = count;
        }

        @Override
        public void afterTextChanged(Editable text) {
            if (rewriting || chipTerminators.isEmpty()) return;
            boolean all = false;
            int at = -1;
            int first = changeStart, last = Math.min(text.length(), changeStart + changeCount) - 1;
            for (int i = last; i >= first; i--) {
                Integer behavior = chipTerminators.get(text.charAt(i));
                if (behavior == null) continue;
                rewriting = true;
                try {
                    text.delete(i, i + 1);
                } finally {
                    rewriting = false;
                }
                all |= behavior == BEHAVIOR_CHIPIFY_ALL;
                at = i;
            }
            if (at < 0) return;
            rewriting = true;
            try {
                chipify(text, all, at);
            } finally {
                rewriting = false;
            }
        }
    }
}
