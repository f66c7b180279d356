/*
 * Listens for the system locale change broadcast, logs the current locale settings and then ends
 * the app through Core.exit. printLocaleInfo is public and static, so it can also be called on its
 * own for logging.
 */
package com.mz.jix;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class LocaleChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action delivered to this receiver is ignored.
        if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
            Core.logr("LocaleChangedReceiver: ACTION_LOCALE_CHANGED");
            printLocaleInfo();
            Core.logr("LocaleChangedReceiver: Forcing restart due to locale change(s)!");
            Core.exit();
        }
    }

    /**
     * TargetApi only silences lint about the LocaleList calls; the runtime check below keeps them
     * off older systems.
     */
    @TargetApi(Build.VERSION_CODES.N)
    static public void printLocaleInfo() {
        Core.logd("printLocaleInfo start");

        // From N on there is a list of preferred locales, so both the default list and the list in
        // the app's resource configuration are logged entry by entry; older systems have a single
        // default locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = LocaleList.getDefault();
            Core.logd("toLanguageTags(): " + localeList.toLanguageTags());

            Core.logd("LocaleList.getDefault(): ");
            for (int cc = 0; cc < localeList.size(); ++cc) {
                Core.logd("  locale[" + cc + "]: " + localeList.get(cc).toString());
            }

            LocaleList configLocaleList = Core.getApp().getResources().getConfiguration().getLocales();
            Core.logd("getConfiguration().getLocales(): ");
            for (int cc = 0; cc < configLocaleList.size(); ++cc) {
                Core.logd("  locale[" + cc + "]: " + configLocaleList.get(cc).toString());
            }
        }
        else {
            Locale locale = Locale.getDefault();
            Core.logd("getLanguage: " + locale.getLanguage());
            Core.logd("getCountry:  " + locale.getCountry());
            Core.logd("toString:    " + locale.toString());

            // toLanguageTag needs API 21, so it gets its own guard inside the older branch, which
            // systems from 21 up to just below N take.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Core.logd("toLanguageTag:   " + locale.toLanguageTag());
            }

            Core.logd("getISO3Language: " + locale.getISO3Language());
            Core.logd("getISO3Country:  " + locale.getISO3Country());
        }

        Core.logd("printLocaleInfo end");
    }
}
