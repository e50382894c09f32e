/*
 * Launches the app as a runnable entry point rather than a check. It can serve a folder through
 * WeatherFeed, marks the network connected and opens ActivityMain. It clicks each id named in the
 * click property, giving the looper a second after each, then waits the given seconds. Finally it
 * draws the top screen and any showing dialog into target/<Activity>.png and prints describe's
 * summary. AppTest reuses its static helpers online, click, serve, dialog and describe.
 */
package pl.dormeria.pszczyna;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import feed.WeatherFeed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts the app on Robolectric, which stands in for the device here (not a test; surefire's
 * default includes leave it out): mvn -q test -Dtest=Start [-Dclick=id,...] [-Dseconds=3] [-Dfeed=folder]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Without the feed property no proxy is set here.
        if (System.getProperty("feed") != null) {
            new WeatherFeed(new File(System.getProperty("feed"))).proxy();
        }
        online(true);
        ActivityController<? extends Activity> top = Robolectric.buildActivity(ActivityMain.class).setup();
        // An empty property splits into one empty name, and so does a blank between commas; the
        // isEmpty check skips them.
        for (String name : System.getProperty("click", "").split(",")) {
            if (!name.isEmpty()) {
                // top follows each newly started screen, so later ids are looked up on it.
                top = click(top, name);
                serve(1);
            }
        }
        // The value may be fractional, for example 0.5 for half a second.
        serve(Double.parseDouble(System.getProperty("seconds", "3")));
        Activity activity = top.get();
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size of the decor view after layout.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        Dialog dialog = dialog();
        if (dialog != null) {
            // The dialog is painted onto the same bitmap over the screen.
            dialog.getWindow().getDecorView().draw(new Canvas(shot));
        }
        // target is relative to the working directory. FileOutputStream fails if that folder does
        // not exist.
        File png = new File("target", activity.getClass().getSimpleName() + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(describe(activity) + "; saved " + png);
    }

    /** Connects the device's network, or leaves it with none. */
    static void online(boolean connected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection. Otherwise a connected Wi-Fi network is
        // reported.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Clicks the view of that id name on the showing dialog, else on the activity; returns the screen on top after it. */
    static ActivityController<? extends Activity> click(ActivityController<? extends Activity> top, String name) throws Exception {
        Activity activity = top.get();
        // getIdentifier returns 0 for an unknown name. findViewById then finds nothing, and
        // performClick throws a NullPointerException.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        // The dialog is searched first, so a button on the offline dialog is found even though the
        // activity is below it.
        Dialog dialog = dialog();
        (dialog != null ? dialog.findViewById(id) : activity.findViewById(id)).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so one start is not
        // picked up twice. Robolectric does not launch it on its own, so it is built and set up
        // here with that intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? top : Robolectric.buildActivity(
                Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup();
    }

    /** Runs the main looper for that many seconds, as the device would. */
    static void serve(double seconds) throws InterruptedException {
        // Goes by wall-clock time. idle runs the main-looper tasks posted so far, and the 20 ms
        // sleep lets background threads and the proxy progress. For example, serve(2) makes about
        // 100 rounds.
        for (long end = System.currentTimeMillis() + (long) (seconds * 1000); System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static Dialog dialog() {
        // Only the most recent dialog is considered, and one that has been dismissed counts as
        // none.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The screen shown, its picture's size, and whether its spinner, banner and offline dialog show. */
    static String describe(Activity activity) {
        ImageView picture = activity.findViewById(R.id.detector_image);
        Drawable drawable = picture == null ? null : picture.getDrawable();
        // A drawable with no intrinsic size reports a width below 0. That case, like a null
        // drawable, leaves out the picture part.
        return activity.getClass().getSimpleName()
                + (drawable == null || drawable.getIntrinsicWidth() < 0 ? "" : ", picture " + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight())
                + ", spinner " + shows(activity.findViewById(R.id.detector_loader))
                + ", banner " + shows(activity.findViewById(R.id.adView))
                + ", offline dialog " + (dialog() != null);
    }

    private static boolean shows(View view) {
        // isShown is true only when the view and all its ancestors are visible and attached to a
        // window.
        return view != null && view.isShown();
    }

}
