/*
 * Starts the app through AppLauncher with a per-test config and the splash turned off, so each
 * helper call gets a fresh MainActivity. The tests check the WebView page and settings, the title
 * bar and status bar colours, link routing and the back key. They also check ads, which the AdMob
 * stub reports in the "Ads" log, startup and page permission requests, and the page's file
 * chooser. Every start closes the activities of the last one, so one test can start the app
 * several times.
 */
package com.valbedor.htmlshell.host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;

import com.google.android.gms.ads.AdView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * FileChooserResult supplies the parseResult that the chooser tests depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ConfigAsset.class, FileChooserResult.class})
public class MainActivityTest {
    // An appId plus all four unit ids make admob complete and give each ad format a unit.
    private static final String ADS = "admob: {enabled: true, appId: 'app', bannerUnitId: 'b',"
            + " interstitialUnitId: 'i', appOpenUnitId: 'o', rewardedUnitId: 'r'}";

    /** Starts the app with the splash off and these config keys, and returns the main screen. */
    private static Activity start(String keys) throws Exception {
        // With the splash off, the splash activity hands over at once. Empty keys give just
        // {splashEnabled: false}; otherwise the keys follow after a comma.
        ConfigAsset.use("{splashEnabled: false" + (keys.isEmpty() ? "" : ", " + keys) + "}");
        // launch() returns the splash activity, and next() brings up the activity it started,
        // which is MainActivity.
        return AppLauncher.next(AppLauncher.launch());
    }

    private static WebView webView(Activity main) {
        return main.findViewById(R.id.webview);
    }

    private static int visibility(Activity main, int id) {
        return main.findViewById(id).getVisibility();
    }

    @Test
    public void mainScreenLoadsThePageWithTheConfiguredBars() throws Exception {
        Activity main = start("appName: 'Notes', showTitleBar: true, customTopBarEnabled: true,"
                + " topBarColor: 'FFEB3B', enableZoom: false");
        WebView webView = webView(main);
        // The page loaded is the bundled www/index.html asset.
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        // enableZoom false must turn off both zoom support and the built-in zoom controls.
        assertFalse(settings.supportZoom() || settings.getBuiltInZoomControls());

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals("Notes", ((MainActivity) main).getSupportActionBar().getTitle());
        // topBarColor is given without '#', yet the test expects it read as opaque 0xFFFFEB3B on
        // both the toolbar and the status bar.
        assertEquals(0xFFFFEB3B, ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(0xFFFFEB3B, main.getWindow().getStatusBarColor());
        // On this light colour the test expects dark status bar icons and a black title.
        assertTrue(WindowCompat.getInsetsController(main.getWindow(),
                main.getWindow().getDecorView()).isAppearanceLightStatusBars());
        assertEquals(Color.BLACK, titleColour(toolbar));
    }

    /** The colour of the toolbar's title, the only text that it holds. */
    private static int titleColour(Toolbar toolbar) {
        // Returns the colour of the first TextView child, or 0 when there is none, which would
        // fail the colour checks.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof TextView) {
                return ((TextView) toolbar.getChildAt(i)).getCurrentTextColor();
            }
        }
        return 0;
    }

    @Test
    public void barColoursFollowNightModeOrFallBack() throws Exception {
        Activity light = start("theme: 'light'");
        // Without showTitleBar the toolbar is gone, and the window title is "HTML App".
        assertEquals(View.GONE, visibility(light, R.id.toolbar));
        assertEquals("HTML App", light.getTitle());
        // Without a custom bar, the status bar colour follows the theme: one value for light and
        // another for dark.
        assertEquals(0xFFF5F5F5, light.getWindow().getStatusBarColor());
        assertEquals(0xFF121212, start("theme: 'dark'").getWindow().getStatusBarColor());
        // The colour 'blue-ish' cannot be parsed, so the bar falls back to a fixed colour and the
        // title turns white over it.
        Activity custom = start("customTopBarEnabled: true, topBarColor: 'blue-ish',"
                + " showTitleBar: true");
        assertEquals(0xFF1976D2, custom.getWindow().getStatusBarColor());
        assertEquals(Color.WHITE, titleColour(custom.findViewById(R.id.toolbar)));
    }

    /** What a page navigation to url does under these config keys. */
    private static String navigate(String keys, String url) throws Exception {
        Activity main = start(keys);
        // Each call starts a fresh app and asks its WebViewClient directly. A true return means
        // the WebView does not load the url itself.
        WebViewClient client = shadowOf(webView(main)).getWebViewClient();
        String result = client.shouldOverrideUrlLoading(webView(main), url) ? "blocked" : "loads";
        // If an activity was started, it must be an ACTION_VIEW intent for the same url, which
        // means the link was opened outside the app.
        Intent opened = shadowOf(main).getNextStartedActivity();
        if (opened == null) return result;
        assertEquals(Intent.ACTION_VIEW + " " + url, opened.getAction() + " " + opened.getData());
        return result + ", opened outside";
    }

    @Test
    public void linksStayInTheAppByDefault() throws Exception {
        // With no keys, an https link loads inside the WebView.
        assertEquals("loads", navigate("", "https://example.org/"));
    }

    @Test
    public void linkRulesFollowTheSchemeAndFlags() throws Exception {
        String external = "openExternalLinks: true";
        String nowhere = "openLinksInApp: false";
        assertEquals("loads", navigate(external, "file:///android_asset/www/other.html"));
        assertEquals("loads", navigate(external, "about:blank"));
        // With openExternalLinks on, an http link is blocked in the WebView and opened outside.
        assertEquals("blocked, opened outside", navigate(external, "http://example.org/"));
        // With openLinksInApp false and external links off, the link is blocked and opened
        // nowhere.
        assertEquals("blocked", navigate(nowhere, "https://example.org/"));
        // A mailto link is blocked by default and is opened outside only when openExternalLinks is
        // on.
        assertEquals("blocked", navigate("", "mailto:me@example.org"));
        assertEquals("blocked, opened outside", navigate(external, "mailto:me@example.org"));
    }

    @Test
    public void backWalksThePageHistoryThenLeaves() throws Exception {
        Activity main = start("");
        // Two history entries let the WebView go back. The first back press calls goBack once and
        // keeps the activity open; the second, with no page left to go back to, finishes it.
        shadowOf(webView(main)).pushEntryToHistory("file:///android_asset/www/index.html");
        shadowOf(webView(main)).pushEntryToHistory("file:///android_asset/www/other.html");
        main.onBackPressed();
        assertEquals(1, shadowOf(webView(main)).getGoBackInvocations());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    private static List<String> shownAds() {
        // These messages are written by the AdMob stub each time a full-screen ad is shown.
        return ShadowLog.getLogsForTag("Ads").stream().map(log -> log.msg).toList();
    }

    @Test
    public void adsShowBannerInterstitialAppOpenAndReward() throws Exception {
        Activity main = start(ADS);
        // A wait of zero runs the tasks posted to the main looper, such as SDK initialisation and
        // ad loads. After it the banner is in place and the app-open ad has shown.
        AppLauncher.wait(0);
        assertEquals(View.VISIBLE, visibility(main, R.id.ad_bar));
        ViewGroup container = main.findViewById(R.id.ad_container);
        assertTrue(container.getChildAt(0) instanceof AdView);
        assertEquals(List.of("AppOpenAd shown: o"), shownAds());
        // At 2400 ms in total no interstitial has shown yet; by 2400 + 100 + 5000 = 7500 ms one
        // has.
        AppLauncher.wait(2400);
        assertEquals(List.of("AppOpenAd shown: o"), shownAds());
        AppLauncher.wait(100);
        AppLauncher.wait(5000);
        assertEquals(List.of("AppOpenAd shown: o", "InterstitialAd shown: i"), shownAds());

        // The first click shows the rewarded ad loaded at startup. The next click comes before the
        // following ad has been delivered on the main looper, so the app asks the user to try
        // again. After wait(0) delivers that ad, a third click earns the reward again.
        main.findViewById(R.id.btn_rewarded).performClick();
        assertEquals("Reward earned", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.btn_rewarded).performClick();
        assertEquals("Ad loading… try again", ShadowToast.getTextOfLatestToast());
        AppLauncher.wait(0);
        main.findViewById(R.id.btn_rewarded).performClick();
        assertEquals("Reward earned", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adsStayOffUnlessEnabledAndComplete() throws Exception {
        // There is no appId, so admob is not complete. Even after 3000 ms there is no ad bar, no
        // banner view and no ad in the log.
        Activity main = start("admob: {enabled: true, bannerUnitId: 'b', rewardedUnitId: 'r'}");
        AppLauncher.wait(3000);
        assertEquals(View.GONE, visibility(main, R.id.ad_bar));
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.ad_container)).getChildCount());
        assertTrue(shownAds().isEmpty());
    }

    @Test
    public void startUpAsksOnceForConfiguredPermissionsNotHeld() throws Exception {
        // CAMERA is already held, so it must be left out of the startup request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity main = start("allowCamera: true, allowMicrophone: true, allowReadFiles: true,"
                + " allowNotifications: true");
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // A single request lists the microphone permission, the three media read permissions for
        // allowReadFiles and the notification permission, in this order.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS},
                asked.requestedPermissions);
        // A fresh start with no allow keys requests nothing.
        assertNull(shadowOf(start("")).getLastRequestedPermission());
    }

    /** A page's camera or microphone request that records how it was answered. */
    private static class PageRequest extends PermissionRequest {
        private final String[] resources;
        /**
         * The answer starts as "none", so a request that was never answered can be told apart from
         * one that was denied.
         */
        String answer = "none";

        PageRequest(String... resources) {
            this.resources = resources;
        }

        @Override public Uri getOrigin() { return Uri.parse("file:///android_asset/www/"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] granted) { answer = "granted " + Arrays.toString(granted); }
        @Override public void deny() { answer = "denied"; }
    }

    private static final String VIDEO = PermissionRequest.RESOURCE_VIDEO_CAPTURE;
    private static final String AUDIO = PermissionRequest.RESOURCE_AUDIO_CAPTURE;

    /** The page asks for these resources; the system prompt then grants the given permissions. */
    private static PageRequest askFromPage(Activity main, boolean withdraw, String... granted) {
        // Every request from this helper asks for both video and audio capture.
        PageRequest request = new PageRequest(VIDEO, AUDIO);
        WebChromeClient chrome = shadowOf(webView(main)).getWebChromeClient();
        chrome.onPermissionRequest(request);
        // The request is withdrawn before the system prompt is answered. The prompt is still
        // answered below, so the test shows whether the app drops the withdrawn request.
        if (withdraw) chrome.onPermissionRequestCanceled(request);
        ShadowActivity.PermissionsRequest prompt = shadowOf(main).getLastRequestedPermission();
        // The permissions are granted in the shadow application as well, so permission checks made
        // by the app agree with the results passed in below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        // Each requested permission is reported granted when it is in the granted list, and denied
        // otherwise.
        int[] results = new int[prompt.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = Arrays.asList(granted).contains(prompt.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        main.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, results);
        return request;
    }

    @Test
    public void pageGetsOnlyTheResourcesConfiguredAndHeld() throws Exception {
        Activity main = start("allowCamera: true, allowMicrophone: true");
        // Camera is granted and the microphone denied, so the page gets only video capture, not
        // audio.
        assertEquals("granted [" + VIDEO + "]",
                askFromPage(main, false, Manifest.permission.CAMERA).answer);
    }

    @Test
    public void pageRequestIsDeniedWhenNothingIsHeldAndDroppedWhenWithdrawn() throws Exception {
        // With nothing granted, the request is denied.
        assertEquals("denied",
                askFromPage(start("allowCamera: true, allowMicrophone: true"), false).answer);
        // Once the request is withdrawn, it gets no answer even though both permissions are
        // granted.
        assertEquals("none", askFromPage(start("allowCamera: true, allowMicrophone: true"), true,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).answer);
        // Without allow keys, the request is denied at once and no system prompt is involved.
        PageRequest unconfigured = new PageRequest(VIDEO);
        shadowOf(webView(start(""))).getWebChromeClient().onPermissionRequest(unconfigured);
        assertEquals("denied", unconfigured.answer);
    }

    /** The page's file input, answered through the chooser that the app starts. */
    private static Uri[] chooseFile(int resultCode, Intent data) throws Exception {
        Activity main = start("");
        // Uri.EMPTY marks "not answered", so a null from the callback shows that it really ran.
        // The array lets the lambda set the value.
        Uri[][] answer = {{Uri.EMPTY}};
        ValueCallback<Uri[]> callback = uris -> answer[0] = uris;
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        // A true return means the app takes over the file chooser and will answer the callback.
        assertTrue(shadowOf(webView(main)).getWebChromeClient().onShowFileChooser(webView(main),
                callback, new WebChromeClient.FileChooserParams() {
                    @Override public int getMode() { return MODE_OPEN; }
                    @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
                    @Override public boolean isCaptureEnabled() { return false; }
                    @Override public CharSequence getTitle() { return null; }
                    @Override public String getFilenameHint() { return null; }
                    @Override public Intent createIntent() { return chooser; }
                }));
        // The app must start the exact intent returned by createIntent, and start it for a result.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(chooser, started);
        // The result goes back through onActivityResult, where FileChooserResult's parseResult
        // turns it into the callback's Uri array.
        shadowOf(main).receiveResult(started, resultCode, data);
        return answer[0];
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() throws Exception {
        Uri picked = Uri.parse("content://media/external/images/1");
        // RESULT_OK with a data URI hands that one URI to the page.
        assertArrayEquals(new Uri[] {picked},
                chooseFile(Activity.RESULT_OK, new Intent().setData(picked)));
    }

    @Test
    public void cancelledFileChooserAnswersNull() throws Exception {
        // A cancelled chooser with no data answers the page with null.
        assertNull(chooseFile(Activity.RESULT_CANCELED, null));
    }
}
