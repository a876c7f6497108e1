/*
 * Checks that AppConfigLoader.load reads app_config.json, supplied per test through the
 * ConfigAsset shadow, into its public fields and ad flags. A missing file, malformed text or an
 * empty object must each give exactly the values of AppConfigLoader.defaults(). The last test sets
 * out when admob counts as complete.
 */
package com.valbedor.htmlshell.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * ConfigAsset serves the text given to use() as app_config.json, and its resetter restores the
 * shipped file after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ConfigAsset.class)
public class AppConfigLoaderTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * use() must come before load(), because the loader reads the asset during the load call.
     */
    private AppConfigLoader load(String json) {
        ConfigAsset.use(json);
        return AppConfigLoader.load(app);
    }

    @Test
    public void readsEachKeyOfTheConfig() {
        // Keys are unquoted and strings single-quoted, so the test expects the loader to accept
        // this lenient JSON form.
        AppConfigLoader cfg = load("{appName: 'Notes', theme: 'dark', orientation: 'landscape',"
                + " splashEnabled: false, splashBgColor: '#000000', customTopBarEnabled: true,"
                + " topBarColor: '#FF0000', showTitleBar: true, enableZoom: false,"
                + " allowNotifications: true, allowCamera: true, allowMicrophone: true,"
                + " allowReadFiles: true, openExternalLinks: true, openLinksInApp: false,"
                + " admob: {enabled: true, appId: 'app', bannerUnitId: ' banner '}}");
        // Nine values are joined into one string, so a single failure message shows every mismatch
        // at once.
        assertEquals("Notes dark landscape false #000000 true #FF0000 true false",
                cfg.appName + " " + cfg.theme + " " + cfg.orientation + " " + cfg.splashEnabled
                + " " + cfg.splashBgColor + " " + cfg.customTopBarEnabled + " " + cfg.topBarColor
                + " " + cfg.showTitleBar + " " + cfg.enableZoom);
        assertTrue(cfg.allowNotifications && cfg.allowCamera && cfg.allowMicrophone
                && cfg.allowReadFiles && cfg.openExternalLinks && !cfg.openLinksInApp);
        // A banner id padded with spaces is still non-blank, so with appId it makes admob complete
        // and gives a banner.
        assertTrue(cfg.admobEnabled && cfg.admobComplete && cfg.hasBanner());
        // The other three unit ids are absent, so each of their checks is false.
        assertFalse(cfg.hasInterstitial() || cfg.hasAppOpen() || cfg.hasRewarded());
    }

    @Test
    public void missingOrMalformedFileAndMissingKeysGiveTheDefaults() throws Exception {
        AppConfigLoader defaults = AppConfigLoader.defaults();
        // Null makes ConfigAsset throw FileNotFoundException, and the second text lacks its
        // closing brace. Its appName must still come back as the default, so a parse failure
        // discards every key.
        for (String json : new String[] {null, "{appName: 'Notes'", "{}"}) {
            AppConfigLoader cfg = load(json);
            // getFields lists only public fields, so only those are compared; the message names
            // the input and the field.
            for (Field field : AppConfigLoader.class.getFields()) {
                assertEquals(json + ": " + field.getName(), field.get(defaults), field.get(cfg));
            }
        }
    }

    @Test
    public void admobIsCompleteOnlyWhenEnabledWithAppIdAndAUnit() {
        // Enabled with a unit but no appId is not complete.
        assertFalse(load("{admob: {enabled: true, bannerUnitId: 'banner'}}").admobComplete);
        // A rewarded id of one space counts as no unit, so enabled stays true while complete is
        // false.
        AppConfigLoader noUnit = load("{admob: {enabled: true, appId: 'app', rewardedUnitId: ' '}}");
        assertTrue(noUnit.admobEnabled);
        assertFalse(noUnit.admobComplete);
        // An appId and a unit do not make admob complete while enabled is false.
        assertFalse(load("{admob: {enabled: false, appId: 'app', bannerUnitId: 'b'}}").admobComplete);
    }
}
