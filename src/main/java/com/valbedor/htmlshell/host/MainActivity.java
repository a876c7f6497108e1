/*
 * Hosts a bundled HTML page in a WebView, and the AppConfigLoader read once in onCreate drives its
 * look, zoom, link handling, ads and permissions. onCreate applies theme and orientation before
 * inflating the layout, then the bar colours, then WebView settings and clients, then ads and a
 * first runtime-permission prompt. Ad objects live in fields that the load callbacks replace, and
 * one-shot flags make the interstitial and app-open ads show on their own at most once per
 * activity instance. Page camera, microphone and file-chooser requests go through the two result
 * launchers. pendingWebPermission and permissionRequestOpen tie those requests to the permission
 * result so only one system prompt is open at a time.
 */
package com.valbedor.htmlshell.host;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    private WebView webView;
    /**
     * Chooser callback waiting for the picker result. It is answered exactly once: by the
     * filePicker result, by a newer chooser replacing it, or with null when the picker cannot
     * start.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Set first thing in onCreate; every other method reads it, so none of them may run before
     * that.
     */
    private AppConfigLoader config;

    /** The banner in ad_container, kept so that it is destroyed with the activity. */
    private AdView banner;
    private AppOpenAd appOpenAd;
    /**
     * Holds a loaded interstitial until the delayed show consumes it; null when none is loaded or
     * right after showing.
     */
    private InterstitialAd interstitialAd;
    /**
     * Null means no rewarded ad is ready; showRewarded takes the object and nulls the field so one
     * ad is never shown twice.
     */
    private RewardedAd rewardedAd;
    /**
     * One-shot flags: once set, later loads are stored but never shown automatically.
     */
    private boolean appOpenShown;
    private boolean interstitialShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Night mode and orientation are set before setContentView so the layout inflates under
        // the chosen mode.
        config = AppConfigLoader.load(this);
        applyTheme(config.theme);
        applyOrientation(config.orientation);

        setContentView(R.layout.activity_main);
        applyChrome();

        webView = findViewById(R.id.webview);
        // Settings go in before the clients and loadUrl so the first page load already has
        // JavaScript and DOM storage.
        configureWebView(webView);
        webView.setWebViewClient(new ShellWebViewClient());
        webView.setWebChromeClient(new ShellChrome());
        // handleUrl never overrides file: URLs, so this page and its local links stay in the
        // WebView.
        webView.loadUrl("file:///android_asset/www/index.html");

        setupAds();
        askSelectedPermissions();
    }

    /** Shows the toolbar with the configured colour, or hides it entirely. */
    private void applyChrome() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // When the bar is hidden, the name still becomes the activity title.
        if (config.showTitleBar) {
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setTitle(config.appName);
            setSupportActionBar(toolbar);
        } else {
            toolbar.setVisibility(View.GONE);
            setTitle(config.appName);
        }

        Window window = getWindow();
        // Content is laid out inside the system bars, so the page is not drawn under the coloured
        // status bar.
        WindowCompat.setDecorFitsSystemWindows(window, true);

        int statusColor;
        int barColor;
        if (config.customTopBarEnabled) {
            // A blank or unparsable topBarColor falls back to the default through parseColor.
            barColor = parseColor(config.topBarColor, 0xFF1976D2);
            statusColor = barColor;                       // status bar + toolbar match
        } else {
            // Top bar / status bar blend with the app in light AND dark mode.
            boolean darkMode = (getResources().getConfiguration().uiMode
                    & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
            statusColor = darkMode ? 0xFF121212 : 0xFFF5F5F5;
            barColor = statusColor;
        }
        window.setStatusBarColor(statusColor);
        if (config.showTitleBar) toolbar.setBackgroundColor(barColor);

        // Make sure text on the status bar stays visible.
        WindowInsetsControllerCompat insets =
                WindowCompat.getInsetsController(window, window.getDecorView());
        if (insets != null) {
            // A luminance above 0.5 asks for dark status icons. For example, 0xFFF5F5F5 has a
            // luminance of about 0.91, so its icons are dark, and 0xFF121212 has about 0.006, so
            // its icons are light.
            insets.setAppearanceLightStatusBars(ColorUtils.calculateLuminance(statusColor) > 0.5);
        }

        if (config.showTitleBar) {
            // The same 0.5 threshold picks black or white title text against the toolbar colour.
            toolbar.setTitleTextColor(ColorUtils.calculateLuminance(barColor) > 0.5
                    ? Color.BLACK : Color.WHITE);
        }
    }

    /**
     * Trims the value and adds a leading '#' when it is missing, so " 1976D2 " is parsed as
     * "#1976D2". Null, blank or anything Color.parseColor rejects returns the fallback instead of
     * throwing.
     */
    private static int parseColor(String value, int fallback) {
        try {
            if (value == null || value.trim().isEmpty()) return fallback;
            String v = value.trim();
            if (!v.startsWith("#")) v = "#" + v;
            return Color.parseColor(v);
        } catch (Exception e) {
            return fallback;
        }
    }

    private void setupAds() {
        LinearLayout adBar = findViewById(R.id.ad_bar);
        FrameLayout adContainer = findViewById(R.id.ad_container);
        Button btnRewarded = findViewById(R.id.btn_rewarded);

        // Both flags are required; otherwise the SDK is never initialized and none of the ad
        // fields are ever set.
        if (!config.admobEnabled || !config.admobComplete) {
            adBar.setVisibility(View.GONE);
            return;
        }
        // The bar is needed only for a banner or the rewarded button; interstitial and app-open
        // ads take no space in it.
        adBar.setVisibility(config.hasBanner() || config.hasRewarded() ? View.VISIBLE : View.GONE);

        // Loading waits for SDK initialization; runOnUiThread keeps the view changes on the main
        // thread whatever thread delivers the callback.
        MobileAds.initialize(this, initializationStatus -> runOnUiThread(() -> {
            // Banner
            if (config.hasBanner()) {
                banner = new AdView(this);
                banner.setAdUnitId(config.bannerUnitId.trim());
                banner.setAdSize(AdSize.BANNER);
                // Clearing the container first leaves exactly one banner in it.
                adContainer.removeAllViews();
                adContainer.addView(banner);
                banner.loadAd(new AdRequest.Builder().build());
                adBar.setVisibility(View.VISIBLE);
            }
            // Interstitial
            if (config.hasInterstitial()) loadInterstitial();
            // App Open
            if (config.hasAppOpen()) loadAppOpen();
            // Rewarded
            if (config.hasRewarded()) {
                btnRewarded.setVisibility(View.VISIBLE);
                adBar.setVisibility(View.VISIBLE);
                loadRewarded();
                btnRewarded.setOnClickListener(v -> showRewarded());
            } else {
                btnRewarded.setVisibility(View.GONE);
            }
        }));
    }

    // ----- Interstitial -----
    private void loadInterstitial() {
        // On load, the ad is stored and, unless one has already been shown, shown 2500 ms later.
        // The delayed task checks again because the activity may be finishing by then. After the
        // show, a fresh ad is loaded; it is only stored, since the flag is already set. A failed
        // load just clears the field, with no retry.
        InterstitialAd.load(this, config.interstitialUnitId.trim(),
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                        if (!interstitialShown) {
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (!isFinishing() && interstitialAd != null && !interstitialShown) {
                                    interstitialShown = true;
                                    interstitialAd.show(MainActivity.this);
                                    // Cleared before reloading so the shown object is not shown
                                    // again.
                                    interstitialAd = null;
                                    loadInterstitial();
                                }
                            }, 2500);
                        }
                    }
                    @Override public void onAdFailedToLoad(@NonNull LoadAdError e) {
                        interstitialAd = null;
                    }
                });
    }

    // ----- App Open -----
    private void loadAppOpen() {
        // Shows the first successfully loaded ad at once; its content callback clears the field
        // after dismissal or a failed show.
        AppOpenAd.load(this, config.appOpenUnitId.trim(), new AdRequest.Builder().build(),
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override public void onAdLoaded(@NonNull AppOpenAd ad) {
                        appOpenAd = ad;
                        if (!appOpenShown && !isFinishing()) {
                            appOpenShown = true;
                            ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override public void onAdDismissedFullScreenContent() { appOpenAd = null; }
                                @Override public void onAdFailedToShowFullScreenContent(AdError e) { appOpenAd = null; }
                            });
                            ad.show(MainActivity.this);
                        }
                    }
                    @Override public void onAdFailedToLoad(@NonNull LoadAdError e) { appOpenAd = null; }
                });
    }

    // ----- Rewarded -----
    private void loadRewarded() {
        // Only stores or clears the ad; showing happens solely through the rewarded button.
        RewardedAd.load(this, config.rewardedUnitId.trim(), new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override public void onAdLoaded(@NonNull RewardedAd ad) { rewardedAd = ad; }
                    @Override public void onAdFailedToLoad(@NonNull LoadAdError e) { rewardedAd = null; }
                });
    }

    private void showRewarded() {
        // Nothing is ready: tell the user and start a load so a later tap can succeed.
        if (rewardedAd == null) {
            Toast.makeText(this, "Ad loading… try again", Toast.LENGTH_SHORT).show();
            loadRewarded();
            return;
        }
        RewardedAd ad = rewardedAd;
        // Cleared before showing, so a second tap while this ad is up takes the reload path
        // instead of reusing it.
        rewardedAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            // Reloading after dismissal or a failed show keeps an ad ready for the next tap.
            @Override public void onAdDismissedFullScreenContent() { loadRewarded(); }
            @Override public void onAdFailedToShowFullScreenContent(AdError e) { loadRewarded(); }
        });
        // The reward listener only shows a toast; nothing else is granted.
        ad.show(this, rewardItem ->
                Toast.makeText(MainActivity.this, "Reward earned", Toast.LENGTH_SHORT).show());
    }

    /**
     * Lists the runtime permissions enabled in config that are not yet granted; an empty array
     * means there is nothing to ask. From API 33 file reading is split into three media
     * permissions, and notifications need a permission only from API 33.
     */
    private String[] missingPermissions() {
        List<String> m = new ArrayList<>();
        if (config.allowCamera) addIfMissing(m, Manifest.permission.CAMERA);
        if (config.allowMicrophone) addIfMissing(m, Manifest.permission.RECORD_AUDIO);
        if (config.allowReadFiles) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                addIfMissing(m, Manifest.permission.READ_MEDIA_IMAGES);
                addIfMissing(m, Manifest.permission.READ_MEDIA_VIDEO);
                addIfMissing(m, Manifest.permission.READ_MEDIA_AUDIO);
            } else {
                addIfMissing(m, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }
        if (config.allowNotifications && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addIfMissing(m, Manifest.permission.POST_NOTIFICATIONS);
        }
        return m.toArray(new String[0]);
    }

    private void addIfMissing(List<String> list, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission)
                != PackageManager.PERMISSION_GRANTED) {
            list.add(permission);
        }
    }

    private boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void askSelectedPermissions() {
        String[] missing = missingPermissions();
        // The flag stops a second system prompt from opening while one is showing; the
        // runtimePermissions result clears it.
        if (missing.length == 0 || permissionRequestOpen) return;
        permissionRequestOpen = true;
        runtimePermissions.launch(missing);
    }

    /**
     * Grants only the camera and microphone resources that are both enabled in config and
     * currently held as Android permissions, and drops everything else. For example, a request for
     * video and audio with only CAMERA held grants video alone; if nothing qualifies, the whole
     * request is denied.
     */
    private void grantWebPermission(PermissionRequest request) {
        List<String> granted = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    && config.allowCamera && hasPermission(Manifest.permission.CAMERA)) {
                granted.add(resource);
            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && config.allowMicrophone && hasPermission(Manifest.permission.RECORD_AUDIO)) {
                granted.add(resource);
            }
        }
        if (granted.isEmpty()) {
            request.deny();
        } else {
            request.grant(granted.toArray(new String[0]));
        }
    }

    private void configureWebView(WebView target) {
        WebSettings settings = target.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File access lets the WebView load the asset page; the two flags below stop scripts in
        // file: pages from reading other file: or cross-origin content.
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Pinch zoom follows enableZoom, and the on-screen zoom buttons are always hidden.
        settings.setSupportZoom(config.enableZoom);
        settings.setBuiltInZoomControls(config.enableZoom);
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    /** Applies the configured night mode: light, dark or follow the system. */
    private void applyTheme(String theme) {
        // Any other value, null included, follows the system.
        if ("light".equalsIgnoreCase(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if ("dark".equalsIgnoreCase(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    /** Applies the configured orientation; portrait unless landscape or sensor is asked for. */
    private void applyOrientation(String orientation) {
        // Any other value, null included, gives portrait.
        if ("landscape".equalsIgnoreCase(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("sensor".equalsIgnoreCase(orientation)
                || "unspecified".equalsIgnoreCase(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onBackPressed() {
        // Back walks the WebView history first and leaves the activity only when there is none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (banner != null) banner.destroy();
        super.onDestroy();
    }

    /** Keeps external http(s) links in the WebView or opens them in a browser. */
    private class ShellWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload; it unwraps the Uri and shares handleUrl with the older one.
            if (request == null) return false;
            Uri url = request.getUrl();
            return url != null && handleUrl(url.toString());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(url);
        }

        /**
         * Returning true blocks the load in the WebView. file: and about: always load in it. For
         * http(s), openExternalLinks sends the link to another app and blocks it here; otherwise
         * it loads in the WebView only when openLinksInApp is set. Any other scheme never loads
         * here and goes out only when openExternalLinks is set. A failed startActivity is
         * swallowed, and the load stays blocked.
         */
        private boolean handleUrl(String url) {
            if (url == null) {
                return false;
            }
            if (url.startsWith("file:") || url.startsWith("about:")) {
                return false;
            }
            if (url.startsWith("http://") || url.startsWith("https://")) {
                if (config.openExternalLinks) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ignored) {
                    }
                    return true;
                }
                return !config.openLinksInApp;
            }
            if (config.openExternalLinks) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                }
            }
            return true;
        }
    }

    /**
     * Registered as a field initializer, so it exists before the activity starts, as the result
     * API requires.
     */
    private final ActivityResultLauncher<Intent> filePicker =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        ValueCallback<Uri[]> cb = fileCallback;
                        // Taken and cleared before answering so the callback is used once;
                        // parseResult yields null on cancel, which tells the page nothing was
                        // chosen.
                        fileCallback = null;
                        if (cb == null) return;
                        cb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(
                                result.getResultCode(), result.getData()));
                    });

    /**
     * The page request waiting on the system prompt; a newer request replaces it.
     */
    private PermissionRequest pendingWebPermission;
    private boolean permissionRequestOpen;

    private final ActivityResultLauncher<String[]> runtimePermissions =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    grants -> {
                        // Whatever the user chose, the pending request is rechecked against the
                        // permissions actually held, so denied resources are dropped.
                        permissionRequestOpen = false;
                        if (pendingWebPermission != null) {
                            PermissionRequest req = pendingWebPermission;
                            pendingWebPermission = null;
                            grantWebPermission(req);
                        }
                    });

    private class ShellChrome extends WebChromeClient {

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Runs on the UI thread, where the shared fields and the launcher are used.
            runOnUiThread(() -> {
                boolean needsAndroidPrompt = false;
                // A system prompt is needed only if some requested resource is enabled in config
                // but its Android permission is missing.
                for (String resource : request.getResources()) {
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                            && config.allowCamera
                            && !hasPermission(Manifest.permission.CAMERA)) {
                        needsAndroidPrompt = true;
                    }
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                            && config.allowMicrophone
                            && !hasPermission(Manifest.permission.RECORD_AUDIO)) {
                        needsAndroidPrompt = true;
                    }
                }

                if (!needsAndroidPrompt) {
                    grantWebPermission(request);
                    return;
                }

                pendingWebPermission = request;
                // Asks for every missing configured permission, not only camera and microphone. If
                // none is missing by now, the request is answered at once.
                String[] missing = missingPermissions();
                if (missing.length == 0) {
                    pendingWebPermission = null;
                    grantWebPermission(request);
                } else if (!permissionRequestOpen) {
                    permissionRequestOpen = true;
                    runtimePermissions.launch(missing);
                }
            });
        }

        @Override
        public void onPermissionRequestCanceled(PermissionRequest request) {
            // Dropped so a later permission result cannot grant a request the page has withdrawn.
            if (pendingWebPermission == request) {
                pendingWebPermission = null;
            }
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // An earlier chooser still waiting is answered with null before it is replaced.
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
            }
            fileCallback = filePathCallback;
            // Returning true promises a later answer through filePicker. If no intent can be
            // created or launched, the callback is answered with null at once, and true is
            // returned so that the WebView does not answer it a second time.
            try {
                Intent intent = fileChooserParams.createIntent();
                filePicker.launch(intent);
                return true;
            } catch (Exception e) {
                fileCallback = null;
                filePathCallback.onReceiveValue(null);
                return true;
            }
        }
    }
}
