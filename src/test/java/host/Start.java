/*
 * Starts the app once, driven by system properties, and prints what happened. Robolectric's log
 * goes to standard output, including the lines Engine logs for each native call. Extras are parsed
 * into a Bundle of strings. After the start, the URL of the web view shown, if any, is printed,
 * and then the activity is taken down.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mz.jix.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does and prints its log and the engine stand-in's calls.
 * System properties: start.url (the launch URL), start.extras (key=value,key=value).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Bundle extras = null;
        String extrasArg = System.getProperty("start.extras", "");
        if (!extrasArg.isEmpty()) {
            extras = new Bundle();
            for (String pair : extrasArg.split(",")) {
                String[] kv = pair.split("=", 2);
                // A pair with no = gets an empty value: "a=1,b" gives a=1 and b="".
                extras.putString(kv[0], kv.length > 1 ? kv[1] : "");
            }
        }
        ActivityController<MainActivity> controller = Host.start(System.getProperty("start.url"), extras);
        View content = ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        if (content instanceof WebView) {
            System.out.println("host: the activity shows a web view loading " + shadowOf((WebView) content).getLastLoadedUrl());
        }
        // Pause, stop, destroy and the final idle let the end of the lifecycle run and be logged
        // as well.
        controller.pause().stop().destroy();
        Host.idle();
    }
}
