// Stand-in for com.hootsuite.nachos' NachoTextView (no registry here serves the library): a
// multi-value autocomplete text view whose values ("chips") are marked spans of its text; a chip
// terminator character turns all typed text into chips.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NachoTextView extends AppCompatMultiAutoCompleteTextView {

    private final Set<Character> chipTerminators = new HashSet<>();
    private boolean rewriting;
    private int changeStart, changeCount;

    public NachoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(new ChipTokenizer());
        addTextChangedListener(new TerminatorWatcher());
    }

    /** Typing c chipifies all unchipped text: the library's behavior 0 (BEHAVIOR_CHIPIFY_ALL), the one the app passes. */
    public void addChipTerminator(char character, int behavior) {
        chipTerminators.add(character);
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

    /** A picked suggestion is chipified by the app's item click listener, not written as text here. */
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

    /** Rewrites text as chips, each run of unchipped text becoming one. */
    private void chipify(Editable text) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        int position = 0;
        for (ChipSpan chip : chips(text)) {
            int start = text.getSpanStart(chip), end = text.getSpanEnd(chip);
            appendRun(out, text, position, start);
            appendChip(out, text.subSequence(start, end).toString().trim());
            position = end;
        }
        appendRun(out, text, position, text.length());
        text.replace(0, text.length(), out);
        setSelection(text.length());
    }

    private static void appendRun(SpannableStringBuilder out, Editable text, int start, int end) {
        if (start >= end) return;
        String run = text.subSequence(start, end).toString().trim();
        if (!run.isEmpty()) appendChip(out, run);
    }

    /** A chip's span: marks the value and shades it. */
    private static final class ChipSpan extends CharacterStyle implements UpdateAppearance {
        @Override
        public void updateDrawState(TextPaint paint) {
            // Only a grey text background is set here, whereas the real library draws each chip as
            // its own rounded chip.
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

    /** Removes typed terminator characters and chipifies the text. */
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
            boolean terminated = false;
            int first = changeStart, last = Math.min(text.length(), changeStart + changeCount) - 1;
            for (int i = last; i >= first; i--) {
                if (!chipTerminators.contains(text.charAt(i))) continue;
                rewriting = true;
                try {
                    text.delete(i, i + 1);
                } finally {
                    rewriting = false;
                }
                terminated = true;
            }
            if (!terminated) return;
            rewriting = true;
            try {
                chipify(text);
            } finally {
                rewriting = false;
            }
        }
    }
}
