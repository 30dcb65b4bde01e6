/*
 * Launches the app through AppRunner and checks the section spinner. It then draws the whole
 * window into a bitmap and saves it as a PNG, so the main screen can be looked at outside the
 * test.
 */
package jp.quasatro.pssalpha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app from the manifest's launcher intent through its first start and writes a
 * screenshot of the main screen (system property screenshot, default target/screenshots/main.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {
    @Test
    public void launcherIntentOpensTheMainScreen() throws Exception {
        PssAlphaActivity activity = AppRunner.launch().get();
        Spinner sections = activity.findViewById(R.id.sectionSpinner);
        // On a first start there are three entries: the two bundled sets plus the download entry,
        // as MainScreenTest spells out.
        assertEquals(3, sections.getCount());

        View root = activity.getWindow().getDecorView();
        // The size comes from the decor view after launch. A zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshot", "target/screenshots/main.png"));
        // getAbsoluteFile gives even a bare file name a parent directory that mkdirs can create.
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A non-empty file shows that the PNG encoder wrote data.
        assertTrue(file.length() > 0);
    }
}
