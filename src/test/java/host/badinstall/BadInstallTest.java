/*
 * Runs under a runner that leaves the library loader uninstrumented, so loading the engine library
 * fails. It then checks the fallback: the content view is a WebView on the bad-install asset page,
 * and pressing back still reaches no engine call. The load history that JavaReporter keeps in its
 * metadata must list each attempt.
 */
package host.badinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.mz.ixnative.Engine;
import com.mz.jix.MainActivity;
import com.mz.jix.report.JavaReporter;

import host.Host;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** With the engine library missing, the bad-install page shows and the engine hears nothing. */
@RunWith(Start.NoEngineLibrary.class)
public class BadInstallTest {
    @Test
    public void missingLibraryShowsBadInstallPageWithoutEngineCalls() throws Exception {
        MainActivity activity = Host.start("gof://launch/x", null).get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof WebView);
        assertEquals("file:///android_asset/badinstall_android.html",
                shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl());
        // Back is pressed before the check, so the empty call list covers that path too.
        activity.onBackPressed();
        assertTrue(Engine.callNames().isEmpty());

        // The loader tried the flipped install path and the APK before it gave up.
        Field metadata = JavaReporter.class.getDeclaredField("_metadataJson");
        metadata.setAccessible(true);
        JSONArray history = ((JSONObject) metadata.get(JavaReporter.instance())).getJSONArray("jload_history");
        // The first entry is the plain loadLibrary failure, the next is the flipped path, and the
        // last is the APK; entries in between are not checked.
        assertTrue(history.getString(0).startsWith("loadLibrary: java.lang.UnsatisfiedLinkError"));
        assertTrue(history.getString(1).startsWith("flip: "));
        assertTrue(history.getString(history.length() - 1).startsWith("apk: "));
    }
}
