package com.mikepenz.materialize.holder;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.mikepenz.materialize.utils.UIUtils;

/**
 * Holds one image source. applyTo tries uri, drawable, bitmap and resId in that order, so the
 * first one present wins.
 */
public class ImageHolder {
    private Bitmap bitmap;
    private Drawable drawable;
    private Uri uri;
    /**
     * -1 marks "no resource"; applyTo treats any other value as a resource to set.
     */
    private int resId = -1;

    /**
     * constructor to set a bitmap
     */
    public ImageHolder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * constructor to set a resource id
     */
    public ImageHolder(int resId) {
        this.resId = resId;
    }

    /**
     * @return uri if contained
     */
    public Uri getUri() {
        return uri;
    }

    /**
     * @return drawable if contained
     */
    public Drawable getDrawable() {
        return drawable;
    }

    /**
     * @return bitmap if contained
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * @return resource if contained
     */
    public int getResId() {
        return resId;
    }

    /**
     * applyTo the icon based on the provided image representation to the provided imageView
     *
     * @param imageView the target imageView
     * @return true if an image was set
     */
    public boolean applyTo(ImageView imageView, String tag) {
        if (uri != null) {
            imageView.setImageURI(uri);
            return true;
        } else if (drawable != null) {
            imageView.setImageDrawable(drawable);
            return true;
        } else if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return true;
        } else if (resId != -1) {
            imageView.setImageResource(resId);
            return true;
        } else {
            // Clears whatever image the view showed before, so an empty holder never leaves the
            // old picture visible.
            imageView.setImageBitmap(null);
            return false;
        }
    }

    /**
     * applyTo the given holder to the imageView
     */
    public static boolean applyHolder(ImageHolder image, ImageView imageView, String tag) {
        // A null holder or null view sets nothing and counts as "no image".
        if (image != null && imageView != null) {
            return image.applyTo(imageView, tag);
        }
        return false;
    }

    /**
     * simple helper method to set image ot the icon view or hide it, and to clear previous set images
     */
    public static void applyHolderToView(ImageHolder image, ImageView imageView) {
        applyHolderWithVisibility(image, imageView, null);
    }

    /**
     * applies the holder to the imageView and shows it, or makes it invisible if no image was set
     */
    public static void applyHolderWithVisibility(ImageHolder image, ImageView imageView, String tag) {
        boolean imageSet = ImageHolder.applyHolder(image, imageView, tag);
        // INVISIBLE keeps the view's space in the layout, unlike GONE in applyDrawable. A null
        // view is skipped.
        if (imageView != null) {
            if (imageSet) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.INVISIBLE);
            }
        }
    }


    /**
     * sets the normal (and selected) drawable to the imageView, tinted if supported,
     * or hides the imageView if there is no normal drawable
     */
    public static void applyDrawable(Drawable normal, int normalColor, Drawable selected, int selectedColor, boolean supportTinting, ImageView imageView) {
        // imageView must not be null. With no normal drawable the view becomes GONE and takes no
        // space. The selected drawable is used only together with a normal one.
        if (normal != null) {
            if (selected != null) {
                if (supportTinting) {
                    imageView.setImageDrawable(new com.mikepenz.materialize.a.a(normal, selected, normalColor, selectedColor));
                } else {
                    imageView.setImageDrawable(UIUtils.createSelectorDrawable(normal, selected));
                }
            } else {
                if (supportTinting) {
                    imageView.setImageDrawable(new com.mikepenz.materialize.a.a(normal, normalColor, selectedColor));
                } else {
                    imageView.setImageDrawable(normal);
                }
            }
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView.setVisibility(View.GONE);
        }
    }
}
