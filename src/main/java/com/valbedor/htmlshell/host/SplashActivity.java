/*
 * Shows a configured splash screen for 1100 ms, then replaces itself with MainActivity, or goes
 * straight there when the splash is disabled. It applies the same theme and orientation rules as
 * MainActivity before inflating. The background colour from config, white on any parse failure,
 * also colours the status bar. The logo comes from splash_logo.png in the assets, else
 * app_icon.png, and is hidden when neither loads.
 */
package com.valbedor.htmlshell.host;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import java.io.InputStream;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppConfigLoader cfg = AppConfigLoader.load(this);
        applyTheme(cfg.theme);
        applyOrientation(cfg.orientation);

        if (!cfg.splashEnabled) {
            goMain();
            return;
        }

        setContentView(R.layout.activity_splash);

        View root = findViewById(R.id.splash_root);
        int bg = Color.WHITE;
        // Unlike MainActivity.parseColor, no '#' is added here, so the value must carry its own;
        // bg stays white when parsing fails.
        try { bg = Color.parseColor(cfg.splashBgColor); root.setBackgroundColor(bg); }
        catch (Exception e) { root.setBackgroundColor(Color.WHITE); }
        // Status bar matches the splash background.
        getWindow().setStatusBarColor(bg);

        TextView title = findViewById(R.id.splash_title);
        if (title != null) title.setText(cfg.appName);

        ImageView logo = findViewById(R.id.splash_logo);
        if (logo != null) {
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            boolean hasSplash = loadAssetBitmap(logo, "splash_logo.png");
            // The icon is tried only when the splash image failed, because the && stops before the
            // second load.
            boolean hasIcon = !hasSplash && loadAssetBitmap(logo, "app_icon.png");   // fall back to app icon
            logo.setVisibility(hasSplash || hasIcon
                    ? View.VISIBLE : View.GONE);
        }

        // 1100 ms after inflation, goMain runs, unless this splash was destroyed to be recreated
        // (a night mode or orientation change): only the splash that is showing hands over.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!isChangingConfigurations()) goMain();
        }, 1100);
    }

    private boolean loadAssetBitmap(ImageView logo, String fileName) {
        try (InputStream in = getAssets().open(fileName)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            logo.setImageBitmap(bitmap);
            return bitmap != null;
        } catch (Exception e) {
            return false;
        }
    }

    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes the splash from the back stack, so back from MainActivity does not
        // return to it.
        finish();
    }

    /**
     * Same rules as in MainActivity: anything other than light or dark, null included, follows the
     * system.
     */
    private void applyTheme(String theme) {
        if ("light".equalsIgnoreCase(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if ("dark".equalsIgnoreCase(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    /**
     * Anything other than landscape, sensor or unspecified, null included, gives portrait.
     */
    private void applyOrientation(String orientation) {
        if ("landscape".equalsIgnoreCase(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ("sensor".equalsIgnoreCase(orientation)
                || "unspecified".equalsIgnoreCase(orientation)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
