/*
 * Finds the app's resources by name at run time. Each get*ResId maps a name and resource type to
 * an id with Resources.getIdentifier in the app's own package. The value helpers pass that id to
 * the matching Context or Resources lookup. A name that does not resolve becomes id 0.
 */
package com.sybenex.android.mop.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.content.ContextCompat;

import com.sybenex.android.mop.Utils;

public class ResourceUtils {

    public static int getMipmapResId(Context context, String name) {
        return getIdentifier(context, name, "mipmap");
    }

    public static int getDrawableResId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static Bitmap getBitmapFromResource(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static Bitmap getBitmapFromResource(Context context, String name) {
        // Looks the name up among drawables only, not mipmaps.
        int id = getDrawableResId(context, name);
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    public static int getLayoutResId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getStringResId(Context context, String name) {
        return getIdentifier(context, name, "string");
    }

    public static int getIdResId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getColorResId(Context context, String name) {
        return getIdentifier(context, name, "color");
    }

    public static int getDimenResId(Context context, String name) {
        return getIdentifier(context, name, "dimen");
    }

    public static int getArrayResId(Context context, String name) {
        return getIdentifier(context, name, "array");
    }

    public static String getGcmSenderId(Context context) {
        return Utils.getMetaDataFromManifest(context, "com.sybenex.android.mop.GcmSenderId");
    }

    /**
     * Searches only the context's own package, and returns 0 when the name is unknown or the
     * lookup throws, since the exception is swallowed.
     */
    private static int getIdentifier(Context context, String name, String defType) {
        int resId = 0;
        try {
            resId = context.getResources().getIdentifier(name, defType, context.getPackageName());
        } catch (Exception ignored) {
        }

        return resId;
    }

    public static String getString(final Context context, final String resName, final Object... args) {
        // An unknown name gives id 0, which Context.getString rejects with
        // Resources.NotFoundException; args are used as format arguments.
        return context.getString(getStringResId(context, resName), args);
    }

    public static int getInteger(final Context context, final String resName) {
        // As with getString, an unknown name gives id 0, and getInteger throws
        // Resources.NotFoundException for it.
        return context.getResources().getInteger(getIdentifier(context, resName, "integer"));
    }

    public static int getColor(Context context, String resName) {
        return ContextCompat.getColor(context, getColorResId(context, resName));
    }
}
