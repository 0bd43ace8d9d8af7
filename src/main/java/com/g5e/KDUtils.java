package com.g5e;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;

public class KDUtils
{
    /**
     * The application meta-data value as a string, numbers included; null when it is absent.
     */
    public static String getMetaDataString(Context context, String name)
    {
        try
        {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares no meta-data at all. A number such as an
            // int 77 comes back as "77".
            Object value = metaData == null ? null : metaData.get(name);
            return value == null ? null : value.toString();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The checked exception is read the same as an absent value.
            return null;
        }
    }

    public static Intent intentForURL(String url)
    {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /** A screen diagonal of 7 inches or more counts as a tablet. */
    public static boolean isTabletDisplay(Context context)
    {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Inches are pixels over dpi: 1200 by 1920 at 320 dpi gives 3.75 by 6.0, a 7.07 inch
        // diagonal, so a tablet.
        float widthInches = dm.widthPixels / dm.xdpi;
        float heightInches = dm.heightPixels / dm.ydpi;
        return Math.sqrt(widthInches * widthInches + heightInches * heightInches) >= 7;
    }
}
