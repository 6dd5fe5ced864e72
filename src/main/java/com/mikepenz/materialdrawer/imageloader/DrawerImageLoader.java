package com.mikepenz.materialdrawer.imageloader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

/**
 * This class provides the possibility to replace the used image loading logic with custom behavior
 */
public class DrawerImageLoader {
    private DrawerImageLoader.ImageLoader imageLoader;

    private boolean allowAllSchemes = false;
    private static DrawerImageLoader instance;

    private DrawerImageLoader(DrawerImageLoader.ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Lazily creates the shared instance on the first call. Every later call returns that same
     * object.
     */
    public static DrawerImageLoader getInstance() {
        if (instance == null) {
            instance = new DrawerImageLoader(new com.mikepenz.materialdrawer.e.a() {
            });
        }
        return instance;
    }

    /**
     * Does nothing when no loader is set.
     */
    public void cancelImage(ImageView imageView) {
        if (imageLoader != null) {
            imageLoader.cancel(imageView);
        }
    }

    /**
     * Only http and https URIs pass unless allowAllSchemes is set. Any other scheme, including a
     * null scheme, returns false. Returns true for an accepted URI even when no loader is set and
     * nothing is loaded. iconUri must not be null.
     */
    public boolean loadImage(ImageView icon, Uri iconUri, String tag) {
        if (allowAllSchemes || "http".equals(iconUri.getScheme()) || "https".equals(iconUri.getScheme())) {
            if (imageLoader != null) {
                //get a placeholder if provided
                Drawable placeholder = imageLoader.getPlaceholder(icon.getContext(), tag);

                //now call the implementation with its internal logic
                imageLoader.setImage(icon, iconUri, placeholder, tag);
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * get the used implementation of the ImageLoader in use with this library
     *
     * @return the implementation of the ImageLoader
     */
    public DrawerImageLoader.ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Image loading interface to plug in a custom implementation.
     */
    public interface ImageLoader {
        /**
         * method to set an image to a imageView with the provided tags for some hints
         */
        void setImage(ImageView imageView, Uri uri, Drawable placeholder, String tag);

        /**
         * method to cancel the image loading for this view
         *
         * @param imageView The view which should get canceled
         */
        void cancel(ImageView imageView);

        /**
         * method to get a placeholder for the provided tag
         *
         * @param tag the tag used to get a correct placeholder
         * @return the placeholder drawable
         */
        Drawable getPlaceholder(Context ctx, String tag);
    }

    /**
     * Tags to identify the DrawerImageLoader request and help with the implementation
     */
    public enum ImageTag {
        PROFILE,
        PROFILE_DRAWER_ITEM,
        ACCOUNT_HEADER
    }
}
