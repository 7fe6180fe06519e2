/*
 * Loads font files from the app's assets by integer key and keeps each one in a static cache.
 * obtainTypeface checks the cache and, on a miss, calls createTypeface, whose switch maps each key
 * to an asset path and throws for any other value. For the four CALIBRI keys, the path also
 * depends on CompatUtils.isKitKat().
 */
package com.calnoza.android.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

public class TypefaceManager {

    /**
     * Keys 0 to 14 act as both cache keys and switch cases. A new key needs its own case in
     * createTypeface, or obtainTypeface throws for it.
     */
    public static final int CALIBRI_BOLD = 0;
    public static final int CALIBRI_ITALIC = 1;
    public static final int CALIBRI_LIGHT = 2;
    public static final int CALIBRI_REGULAR = 3;
    public static final int AAARGH_NORMAL = 4;
    public static final int CABIN_REGULAR = 5;
    public static final int DOSIS_LIGHT = 6;
    public static final int HELVETICA_NEUE = 7;
    public static final int MYRIAD_HEBREW_REGULAR = 8;
    public static final int MYRIAD_ROMAN = 9;
    public static final int SEGOE_PRINT_REGULAR = 10;
    public static final int ROBOTO_MEDIUM = 11;
    public static final int ROBOTO_REGULAR = 12;
    public static final int GILL_SANS_LIGHT = 13;
    public static final int GILL_SANS_BOLD = 14;

    /**
     * Static and shared by every caller; 20 is only the starting capacity. Nothing removes
     * entries, so a loaded Typeface stays cached for the life of the class.
     */
    private static final SparseArray<Typeface> mTypefaces = new SparseArray<Typeface>(20);

    /**
     * Obtain a typeface object for a given flag.
     *
     * @param context       The Context used to access the assets.
     * @param typefaceValue The typeface flag
     * @return valid Typeface object
     * @throws IllegalArgumentException if unknown `typeface` attribute value.
     */
    public static Typeface obtainTypeface(Context context, int typefaceValue) throws IllegalArgumentException {
        // On a hit the Context is not used, so the result does not depend on which Context loaded
        // it first.
        Typeface typeface = mTypefaces.get(typefaceValue);
        if (typeface == null) {
            // If createTypeface throws, put is skipped and the value stays uncached.
            typeface = createTypeface(context, typefaceValue);
            mTypefaces.put(typefaceValue, typeface);
        }
        return typeface;
    }

    private static Typeface createTypeface(Context context, int typefaceValue) throws IllegalArgumentException {
        Typeface typeface;
        switch (typefaceValue) {
            case CALIBRI_BOLD:
                // isKitKat is read only on the first load of each key, because the result is then
                // cached. True picks a file under fonts/roboto, false one under fonts/calibri.
                if (CompatUtils.isKitKat()) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto/Roboto_Bold.ttf");
                } else {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/calibri/calibri_bold.ttf");
                }
                break;
            case CALIBRI_ITALIC:
                if (CompatUtils.isKitKat()) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto/Roboto_Italic.ttf");
                } else {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/calibri/calibri_italic.ttf");
                }
                break;
            case CALIBRI_LIGHT:
                if (CompatUtils.isKitKat()) {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto/Roboto_Light.ttf");
                } else {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/calibri/calibri_light.ttf");
                }
                break;
            case CALIBRI_REGULAR:
                if (CompatUtils.isKitKat()) {
                    // In this branch CALIBRI_REGULAR reads the same file as ROBOTO_REGULAR, yet
                    // the two keys cache separate Typeface objects.
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto/Roboto_Regular.ttf");
                } else {
                    typeface = Typeface.createFromAsset(context.getAssets(), "fonts/calibri/calibri_regular.ttf");
                }
                break;
            case AAARGH_NORMAL:
                // From here on, each key maps to one fixed asset with no version branch.
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/note/Aaargh_normal.ttf");
                break;
            case CABIN_REGULAR:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Cabin_Regular.ttf");
                break;
            case DOSIS_LIGHT:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Dosis_Light.otf");
                break;
            case HELVETICA_NEUE:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/HelveticaNeue_LT_Com.ttf");
                break;
            case MYRIAD_HEBREW_REGULAR:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Myriad_Hebrew_Regular.otf");
                break;
            case MYRIAD_ROMAN:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Myriad_Roman.ttf");
                break;
            case SEGOE_PRINT_REGULAR:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/segoe_print_regular.ttf");
                break;
            case ROBOTO_MEDIUM:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto/Roboto_Medium.ttf");
                break;
            case ROBOTO_REGULAR:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/roboto/Roboto_Regular.ttf");
                break;
            case GILL_SANS_LIGHT:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/gill_sans_light.ttf");
                break;
            case GILL_SANS_BOLD:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/gill_sans_bold.ttf");
                break;
            default:
                // Any key outside 0 to 14 lands here, and the message names the value that was
                // passed.
                throw new IllegalArgumentException("Unknown `typeface` attribute value " + typefaceValue);
        }
        return typeface;
    }

}
