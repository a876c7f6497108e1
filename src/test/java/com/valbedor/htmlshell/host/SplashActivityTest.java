/*
 * Launches the app through AppLauncher with a per-test config and checks SplashActivity. It shows
 * the app name, logo and background colour, applies the theme's night mode and the orientation,
 * and starts MainActivity once, about a second in. With the splash off it moves straight on, and
 * an unparsable colour falls back to white.
 */
package com.valbedor.htmlshell.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConfigAsset.class)
public class SplashActivityTest {

    private static int background(Activity splash) {
        // Reads the colour from splash_root's ColorDrawable background, which the splash layout is
        // expected to have.
        return ((ColorDrawable) splash.findViewById(R.id.splash_root).getBackground()).getColor();
    }

    @Test
    public void splashShowsTheConfigThenHandsOverToMain() throws Exception {
        ConfigAsset.use("{appName: 'Notes', splashBgColor: '#336699', theme: 'dark',"
                + " orientation: 'landscape'}");
        Activity splash = AppLauncher.launch();
        assertTrue(splash instanceof SplashActivity);
        assertEquals("Notes", ((TextView) splash.findViewById(R.id.splash_title)).getText());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_logo).getVisibility());
        assertEquals(0xFF336699, background(splash));
        assertEquals(0xFF336699, splash.getWindow().getStatusBarColor());
        // A dark theme sets the process-wide default night mode to yes.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, splash.getRequestedOrientation());

        // At 1000 ms the splash is still open; by 1000 + 100 = 1100 ms it has started
        // MainActivity.
        AppLauncher.wait(1000);
        assertFalse(splash.isFinishing());
        AppLauncher.wait(100);
        assertTrue(AppLauncher.next(splash) instanceof MainActivity);
        // The night mode and orientation recreate the splash; MainActivity is still started once.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashDisabledGoesStraightOn() throws Exception {
        ConfigAsset.use("{splashEnabled: false}");
        Activity splash = AppLauncher.launch();
        // With the splash off, no splash layout is set, yet the activity finishes and starts
        // MainActivity without any waiting.
        assertNull(splash.findViewById(R.id.splash_root));
        assertTrue(splash.isFinishing());
        assertTrue(AppLauncher.next(splash) instanceof MainActivity);
    }

    @Test
    public void unparsableSplashColourGivesWhite() throws Exception {
        // Without '#', '336699' does not parse here, so the splash and status bar fall back to
        // opaque white. The same form is accepted for topBarColor in MainActivityTest.
        ConfigAsset.use("{splashBgColor: '336699'}");
        Activity splash = AppLauncher.launch();
        assertEquals(0xFFFFFFFF, background(splash));
        assertEquals(0xFFFFFFFF, splash.getWindow().getStatusBarColor());
    }
}
