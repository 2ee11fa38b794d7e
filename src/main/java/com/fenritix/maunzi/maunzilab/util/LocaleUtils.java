/*
 * Returns a context that uses the stored locale, or the same context unchanged while no locale is
 * stored.
 */
package com.fenritix.maunzi.maunzilab.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleUtils {
    private static Locale locale;

    public static Context applyLocale(Context context) {
        if (locale == null) {
            return context;
        } else {
            Configuration cf = context.getResources().getConfiguration();
            cf.setLocale(locale);
            return context.createConfigurationContext(cf);
        }
    }

}
