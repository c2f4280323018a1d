/*
 * Checks that launching MainMenu shows the first category's label, a zero coin count and a showing
 * ConsentDialog, then renders the window into target/screens/main.png. The NATIVE graphics mode
 * lets the drawing produce real pixels, and Host.setUp runs before Host.launch.
 */
package com.elrilio.games.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest {

    @Before
    public void setUp() {
        Host.setUp();
    }

    /** The game's start: MainMenu from the launcher shows its main screen and, on first launch, the consent. */
    @Test
    public void startsFromLauncher() throws Exception {
        MainMenu menu = Host.launch();

        assertEquals(menu.getString(R.string.category_1), ((TextView) menu.findViewById(R.id.category_1)).getText().toString());
        // The coin label is compared as exact text, trailing space included.
        assertEquals("0 ", ((TextView) menu.findViewById(R.id.coins)).getText().toString());
        // getLatestDialog returns the most recently shown dialog, so the consent must be the last
        // one opened by the launch.
        Dialog consent = ShadowDialog.getLatestDialog();
        assertTrue(consent instanceof ConsentDialog && consent.isShowing());

        View screen = menu.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screens/main.png");
        // Creates target/screens if it is absent; without it, opening the stream fails.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
