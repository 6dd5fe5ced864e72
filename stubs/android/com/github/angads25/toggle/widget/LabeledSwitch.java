// Stand-in for com.github.angads25 toggle's LabeledSwitch (no registry here serves the library):
// a ToggleableView drawn as a plain ON/OFF switch.
package com.github.angads25.toggle.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.github.angads25.toggle.model.ToggleableView;

public class LabeledSwitch extends ToggleableView {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private final int colorOn;

    /**
     * Only View sees attrs here, so a layout's on state, colours and label texts are ignored in
     * this stub, unlike the library's LabeledSwitch, which reads them.
     */
    public LabeledSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue accent = new TypedValue();
        colorOn = context.getTheme().resolveAttribute(android.R.attr.colorAccent, accent, true)
                && accent.type >= TypedValue.TYPE_FIRST_COLOR_INT && accent.type <= TypedValue.TYPE_LAST_COLOR_INT
                ? accent.data : 0xFF3F51B5;
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(72 * density) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(Math.round(32 * density) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        track.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        float radius = track.height() / 2;
        paint.setAlpha(255);
        paint.setColor(isOn ? colorOn : 0xFFBDBDBD);
        if (!isEnabled()) paint.setAlpha(128);
        canvas.drawRoundRect(track, radius, radius, paint);
        float thumbX = isOn ? track.right - radius : track.left + radius;
        paint.setColor(Color.WHITE);
        if (!isEnabled()) paint.setAlpha(128);
        canvas.drawCircle(thumbX, track.centerY(), radius * 0.8f, paint);
        paint.setTextSize(radius * 0.8f);
        float labelX = isOn ? (track.left + track.right - 2 * radius) / 2 : (track.left + 2 * radius + track.right) / 2;
        canvas.drawText(isOn ? "ON" : "OFF", labelX, track.centerY() - (paint.descent() + paint.ascent()) / 2, paint);
    }
}
