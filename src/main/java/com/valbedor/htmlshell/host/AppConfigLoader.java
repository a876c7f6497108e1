/*
 * Loads the app's shell settings from the bundled asset app_config.json and exposes them as one
 * immutable object. load reads the whole asset as UTF-8 text, parses it with org.json, and fills
 * each field from its key or from a built-in fallback. The AdMob values come from a nested "admob"
 * object and are reduced to a single usable flag. Any failure while reading or parsing returns the
 * same values as defaults(), so callers always get a complete object.
 */
package com.valbedor.htmlshell.host;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Instances are built only through load or defaults, and every field is public and final, so a
 * loaded configuration cannot change afterwards.
 */
public final class AppConfigLoader {
    private static final String TAG = "AppConfigLoader";
    private static final String ASSET_PATH = "app_config.json";

    public final String appName;
    public final String theme;
    public final String orientation;
    public final boolean splashEnabled;
    public final String splashBgColor;
    public final boolean customTopBarEnabled;
    public final String topBarColor;
    public final boolean showTitleBar;
    public final boolean enableZoom;
    public final boolean admobEnabled;   // The 'enabled' flag from admob config
    public final boolean admobComplete;  // True when enabled and the app ID and at least one ad unit are set
    public final String admobAppId;
    public final String interstitialUnitId;
    public final String bannerUnitId;
    public final String appOpenUnitId;
    public final String rewardedUnitId;
    public final boolean allowNotifications;
    public final boolean allowCamera;
    public final boolean allowMicrophone;
    public final boolean allowReadFiles;
    public final boolean openExternalLinks;
    public final boolean openLinksInApp;

    /**
     * Private so that load and defaults are the only places that decide the field values; the
     * argument order must match the field order used by both callers.
     */
    private AppConfigLoader(String appName,
                            String theme,
                            String orientation,
                            boolean splashEnabled,
                            String splashBgColor,
                            boolean customTopBarEnabled,
                            String topBarColor,
                            boolean showTitleBar,
                            boolean enableZoom,
                            boolean admobEnabled,
                            boolean admobComplete,
                            String admobAppId,
                            String interstitialUnitId,
                            String bannerUnitId,
                            String appOpenUnitId,
                            String rewardedUnitId,
                            boolean allowNotifications,
                            boolean allowCamera,
                            boolean allowMicrophone,
                            boolean allowReadFiles,
                            boolean openExternalLinks,
                            boolean openLinksInApp) {
        this.appName = appName;
        this.theme = theme;
        this.orientation = orientation;
        this.splashEnabled = splashEnabled;
        this.splashBgColor = splashBgColor;
        this.customTopBarEnabled = customTopBarEnabled;
        this.topBarColor = topBarColor;
        this.showTitleBar = showTitleBar;
        this.enableZoom = enableZoom;
        this.admobEnabled = admobEnabled;
        this.admobComplete = admobComplete;
        this.admobAppId = admobAppId;
        this.interstitialUnitId = interstitialUnitId;
        this.bannerUnitId = bannerUnitId;
        this.appOpenUnitId = appOpenUnitId;
        this.rewardedUnitId = rewardedUnitId;
        this.allowNotifications = allowNotifications;
        this.allowCamera = allowCamera;
        this.allowMicrophone = allowMicrophone;
        this.allowReadFiles = allowReadFiles;
        this.openExternalLinks = openExternalLinks;
        this.openLinksInApp = openLinksInApp;
    }

    // Helper methods to check which ads are configured
    public boolean hasBanner() {
        // Only the unit ID is tested here, not admobEnabled or admobComplete, so this can return
        // true while ads are unusable overall.
        return notEmpty(bannerUnitId);
    }

    public boolean hasInterstitial() {
        return notEmpty(interstitialUnitId);
    }

    public boolean hasAppOpen() {
        return notEmpty(appOpenUnitId);
    }

    public boolean hasRewarded() {
        return notEmpty(rewardedUnitId);
    }

    private static boolean notEmpty(String value) {
        // Whitespace counts as empty, so "  " gives false, while "x" gives true; null also gives
        // false.
        return value != null && !value.trim().isEmpty();
    }

    /**
     * The asset is read and parsed again on every call; nothing here caches the result.
     */
    public static AppConfigLoader load(Context context) {
        // Try-with-resources closes the reader and the asset stream whether parsing succeeds or
        // throws.
        try (InputStream stream = context.getAssets().open(ASSET_PATH);
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(stream, StandardCharsets.UTF_8))) {

            StringBuilder jsonBuilder = new StringBuilder();
            String line;
            // readLine drops line breaks and the lines are joined with no separator, which valid
            // JSON tolerates because line breaks only appear as whitespace between tokens.
            while ((line = reader.readLine()) != null) {
                jsonBuilder.append(line);
            }

            // Malformed text makes this throw, which lands in the catch below and yields the
            // defaults.
            JSONObject root = new JSONObject(jsonBuilder.toString());
            // optJSONObject gives null when "admob" is absent or is not an object, so every AdMob
            // read below is guarded by a null check.
            JSONObject admob = root.optJSONObject("admob");

            // Read the flag
            boolean enabled = admob != null && admob.optBoolean("enabled", false);

            // Get ad unit IDs
            String appId = admob != null ? admob.optString("appId", "") : "";
            // A missing "admob" object or missing key leaves each ID as "", which notEmpty treats
            // as unset.
            String interstitial = admob != null ? admob.optString("interstitialUnitId", "") : "";
            String banner = admob != null ? admob.optString("bannerUnitId", "") : "";
            String appOpen = admob != null ? admob.optString("appOpenUnitId", "") : "";
            String rewarded = admob != null ? admob.optString("rewardedUnitId", "") : "";

            // Final check: at least one ad unit must be configured
            boolean hasAnyAd = notEmpty(interstitial) || notEmpty(banner)
                    || notEmpty(appOpen) || notEmpty(rewarded);

            // Ads are usable only if enabled, the app ID is set and at least one ad unit is set
            boolean admobComplete = enabled && notEmpty(appId) && hasAnyAd;

            // Every fallback here equals the value in defaults(), so an asset containing just {}
            // produces the same configuration as a failed load; keep the two lists in step when
            // adding a setting.
            return new AppConfigLoader(
                    root.optString("appName", "HTML App"),
                    root.optString("theme", "system"),
                    root.optString("orientation", "portrait"),
                    root.optBoolean("splashEnabled", true),
                    root.optString("splashBgColor", "#FFFFFF"),
                    root.optBoolean("customTopBarEnabled", false),
                    root.optString("topBarColor", "#1976D2"),
                    root.optBoolean("showTitleBar", false),
                    root.optBoolean("enableZoom", true),
                    // enabled flag from config
                    enabled,
                    // only true if enabled AND has an app ID AND at least one ad unit
                    admobComplete,
                    appId,
                    interstitial,
                    banner,
                    appOpen,
                    rewarded,
                    root.optBoolean("allowNotifications", false),
                    root.optBoolean("allowCamera", false),
                    root.optBoolean("allowMicrophone", false),
                    root.optBoolean("allowReadFiles", false),
                    root.optBoolean("openExternalLinks", false),
                    root.optBoolean("openLinksInApp", true)
            );

        } catch (Exception ex) {
            // Catches every exception, including a missing asset or a JSON error, and logs a
            // warning instead of failing app start.
            Log.w(TAG, "Failed to load app_config.json; using defaults", ex);
            return defaults();
        }
    }

    /**
     * Also the fallback for load, so these values define the app's behaviour whenever the asset
     * cannot be used. With AdMob off and all IDs empty, every has* check returns false.
     */
    public static AppConfigLoader defaults() {
        return new AppConfigLoader(
                "HTML App",
                "system",
                "portrait",
                true,
                "#FFFFFF",
                false,
                "#1976D2",
                false,
                true,
                // AdMob disabled by default
                false,  // enabled
                false,  // complete - not configured
                "",
                "",
                "",
                "",
                "",
                false,
                false,
                false,
                false,
                false,
                true
        );
    }
}
