/*
 * Launches MainActivity by hand under Robolectric and prints whether it closed or which URL it
 * loaded. MainActivityTest reuses its two static helpers.
 */
package co.telnofen.bxsdkdemo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.tencent.smtt.sdk.QbSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * Starts MainActivity from the manifest's launcher entry, with Robolectric as its host:
 * mvn -q test -Dtest=StartMainActivity [-Durl=https://...]
 */
@RunWith(RobolectricTestRunner.class)
public class StartMainActivity {
    // The X5 SDK posts statistics to its servers, which are out of reach here.
    static void noStatistics() {
        HashMap<String, Object> settings = new HashMap<>();
        settings.put(QbSdk.KEY_SET_SENDREQUEST_AND_UPLOAD, "false");
        QbSdk.initTbsSettings(settings);
    }

    static Intent launchIntent() {
        // Resolves the manifest's MAIN/LAUNCHER intent; the package manager returns null if the
        // package has none.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("co.telnofen.bxsdkdemo");
    }

    @Test
    public void start() {
        noStatistics();
        Intent intent = launchIntent();
        // Without the url property the activity gets the plain launcher intent and uses its own
        // default page.
        if (System.getProperty("url") != null) {
            intent.putExtra("url", System.getProperty("url"));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        if (activity.isFinishing()) {
            System.out.println("MainActivity closed");
        } else {
            com.tencent.smtt.sdk.WebView webView = activity.findViewById(R.id.webview);
            // getView unwraps the X5 view so that Robolectric's WebView shadow can report its last
            // URL.
            System.out.println("MainActivity loads " + shadowOf((WebView) webView.getView()).getLastLoadedUrl());
        }
    }
}
