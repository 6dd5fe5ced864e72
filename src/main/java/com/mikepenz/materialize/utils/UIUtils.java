package com.mikepenz.materialize.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mikepenz.materialize.R;

@SuppressLint("InlinedApi")
public class UIUtils {

    /**
     * Returns the raw data of the resolved attribute, or 0 when it does not resolve. A real value
     * of 0 looks the same as "missing".
     */
    public static int getThemeAttribute(Context ctx, int res) {
        TypedValue typedvalueattr = new TypedValue();
        if (ctx.getTheme().resolveAttribute(res, typedvalueattr, true)) {
            return typedvalueattr.data;
        } else {
            return 0;
        }
    }

    /**
     * A theme color of 0 (fully transparent black) counts as unset and is replaced by the fallback
     * color resource.
     */
    public static int getThemeColor(Context ctx, int attr, int fallback) {
        int materialDrawerColor = UIUtils.getThemeAttribute(ctx, attr);
        if (materialDrawerColor == 0) {
            materialDrawerColor = ResourcesCompat.getColor(ctx.getResources(), fallback, ctx.getTheme());
        }
        return materialDrawerColor;
    }

    /**
     * Set the background to a given Drawable
     *
     * @param view     The view to set background to
     * @param drawable The drawable used as a background
     */
    @Deprecated
    @SuppressLint("NewApi")
    public static void setBackgroundCompat(View view, Drawable drawable) {
        ViewCompat.setBackground(view, drawable);
    }

    /**
     * Set the background for current View from ResId
     *
     * @param view  current View for setting background
     * @param resId resourceId
     */
    public static void setBackgroundResourceCompat(View view, int resId) {
        Drawable drawable = ContextCompat.getDrawable(view.getContext(), resId);
        ViewCompat.setBackground(view, drawable);
    }

    /**
     * The TypedArray is recycled in finally, so it is released even if reading throws. A missing
     * attribute gives 0.
     */
    public static int getThemeDimension(Context ctx, int res) {
        int dimensionInPixel = 0;
        TypedArray ta = null;
        try {
            ta = ctx.getTheme().obtainStyledAttributes(new int[]{res});
            dimensionInPixel = ta.getDimensionPixelSize(0, 0);
        } finally {
            if (ta != null)
                ta.recycle();
        }
        return dimensionInPixel;
    }

    /**
     * get the height of the soft-navigation bar (under some devices)
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();

        int orientation = context.getResources().getConfiguration().orientation;
        int resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * get the height of the action bar
     */
    public static int getActionBarHeight(Context context) {
        // Falls back to the library's default action bar height when the theme yields 0.
        int actionbar = getThemeDimension(context, R.attr.actionBarSize);
        if (actionbar == 0) {
            actionbar = context.getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
        }
        return actionbar;
    }

    /**
     * get the height of the status bar
     */
    public static int getStatusBarHeight(Context context) {
        return getStatusBarHeightWithFallback(context, false);
    }

    /**
     * get the height of the status bar
     */
    public static int getStatusBarHeightWithFallback(Context context, boolean infoEvenIfZero) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int result = 0;
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        int compatTop = context.getResources().getDimensionPixelSize(R.dimen.tool_bar_top_padding);

        if (compatTop != 0 || infoEvenIfZero) {
            result = result != 0 ? result : compatTop;
            return result;
        }

        return 0;
    }

    /**
     * helper method to convert a dp value to px (based on the current screen density)
     *
     * @param px      the value in dp
     * @param context app or activity context for resources
     * @return the value in px
     */
    public static float dpToPx(float px, Context context) {
        // Scales by densityDpi / 160 in float. At 480 dpi, 4dp is 4 * 3 = 12px; at 240 dpi the
        // factor is 1.5.
        return (px * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * set or clear the translucent status bar flag (KitKat and above)
     *
     * @param activity the activity to adjust
     * @param on       if the flag is set or cleared
     */
    public static void setTranslucentStatus(Activity activity, boolean on) {
        // The translucent flags exist only from KitKat (API 19); older versions are left
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, on);
        }
    }

    /**
     * set or clear the translucent navigation bar flag (KitKat and above)
     *
     * @param activity the activity to adjust
     * @param on       if the flag is set or cleared
     */
    public static void setTranslucentNavigation(Activity activity, boolean on) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setWindowFlag(activity, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, on);
        }
    }

    /**
     * helper method to set or clear a window flag
     *
     * @param activity the activity to set the window flag
     * @param bits     the flags to set
     * @param on       if enabled or disabled
     */
    public static void setWindowFlag(Activity activity, final int bits, boolean on) {
        // Other window flags are kept: on ORs the bits in, off clears only these bits.
        // setAttributes is what applies the change.
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    public static StateListDrawable createSelectorDrawable(Drawable baseDrawable, Drawable selectedDrawable) {
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first matching entry, and the empty state set matches every
        // state. The selected entry must therefore come first.
        drawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        drawable.addState(new int[]{}, baseDrawable);
        return drawable;
    }

    public static StateListDrawable createSelectorColorDrawable(Context ctx, int selectedColor, boolean animate) {
        StateListDrawable drawable = new StateListDrawable();
        ColorDrawable selectedDrawable = new ColorDrawable(selectedColor);
        drawable.addState(new int[]{android.R.attr.state_selected}, selectedDrawable);
        // When not selected, the theme's selectableItemBackground is shown.
        drawable.addState(new int[]{}, getSelectableItemBackground(ctx));

        if (animate) {
            // Fades between states over the platform's short animation time.
            int animationTime = ctx.getResources().getInteger(android.R.integer.config_shortAnimTime);
            drawable.setEnterFadeDuration(animationTime);
            drawable.setExitFadeDuration(animationTime);
        }
        return drawable;
    }

    /**
     * resolve the id for our selectableItemBackground
     */
    public static int getSelectableItemBackgroundId(Context context) {
        // resourceId stays 0 if the attribute does not resolve.
        TypedValue selectableItemBackground = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, selectableItemBackground, true);
        return selectableItemBackground.resourceId;
    }

    /**
     * resolve our selectableItemBackground
     */
    public static Drawable getSelectableItemBackground(Context context) {
        return ContextCompat.getDrawable(context, getSelectableItemBackgroundId(context));
    }

    /**
     * @return the width of the screen
     */
    public static int getScreenWidth(Context ctx) {
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }
}
