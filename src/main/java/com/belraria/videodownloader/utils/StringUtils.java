package com.belraria.videodownloader.utils;

import android.content.Context;

/**
 * String resources looked up by name.
 */
public class StringUtils {

    /**
     * "" when no string resource has that name.
     */
    public static String getRsString(Context ctx, String name) {
        int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        return id == 0 ? "" : ctx.getString(id);
    }
}
