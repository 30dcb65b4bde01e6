/*
 * Starts the about screen under Robolectric and checks the title's text and colour, the page the
 * web view loaded, and the result the OK button sets.
 */
package jp.quasatro.pssalpha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void showsTheVersionAndTheBundledPage() throws Exception {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        TextView title = about.findViewById(R.id.app_name_text);
        assertEquals("単語学習 Version 1.0.0 (Rev.1)", title.getText().toString());
        assertEquals(Color.BLUE, title.getCurrentTextColor());
        // open throws if the asset is absent, so the URL check below refers to a file that really
        // ships in the assets.
        about.getAssets().open("about_html/about_pss.html").close();
        WebView web = about.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/about_html/about_pss.html", shadowOf(web).getLastLoadedUrl());
        // Clicking OK is expected to finish the screen with RESULT_OK recorded on the shadow.
        about.findViewById(R.id.ok_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
    }
}
