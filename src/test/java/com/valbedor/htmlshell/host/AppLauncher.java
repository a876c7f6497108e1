/*
 * Starts the app the way Android starts it, here under Robolectric: resolves the manifest's
 * launcher activity, starts it, lets the splash hand over, brings the started MainActivity up and
 * prints what the screen shows. Run it with: mvn -q test -Dtest=AppLauncher
 */
package com.valbedor.htmlshell.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    /** Starts the activity that the manifest names for the launcher, up to resumed. */
    static Activity launch() throws ClassNotFoundException {
        // A new start leaves none of the last start's activities, as when the app's process ends;
        // AppCompat would otherwise recreate them too when the night mode changes.
        running.forEach(ActivityController::close);
        running.clear();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(app, info.activityInfo.name);
        return start(intent);
    }

    /** Brings up the activity that the given one has started, as the system would. */
    static Activity next(Activity from) throws ClassNotFoundException {
        return start(shadowOf(from).getNextStartedActivity());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, intent).setup();
        running.add(controller);
        return controller.get();
    }

    /** Runs the main looper's clock forward, as time passes on a device. */
    static void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void start() throws ClassNotFoundException {
        Activity splash = launch();
        TextView title = splash.findViewById(R.id.splash_title);
        System.out.println("Splash: " + splash.getClass().getSimpleName() + ", title \""
                + (title == null ? "" : title.getText()) + "\", logo "
                + shown(splash, R.id.splash_logo));
        wait(1100);
        Activity main = next(splash);
        WebView webView = main.findViewById(R.id.webview);
        System.out.println("Main screen: " + main.getClass().getSimpleName() + ", title \""
                + main.getTitle() + "\", title bar " + shown(main, R.id.toolbar)
                + ", page " + shadowOf(webView).getLastLoadedUrl()
                + ", ad bar " + shown(main, R.id.ad_bar)
                + (splash.isFinishing() ? ", splash finished" : ", splash still open"));
    }

    private static String shown(Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
