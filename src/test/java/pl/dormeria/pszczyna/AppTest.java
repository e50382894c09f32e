/*
 * Runs the app end to end against WeatherFeed, a local HTTP proxy that answers from a temporary
 * folder. Each test writes the files a screen should fetch and clicks through with Start.click. It
 * then runs the main looper with Start.serve and compares Start.describe's one-line summary, or
 * the picture's rectangle on screen. The order in startFeedAndApp matters: the proxy and the
 * reachability answer must be in place before ActivityMain starts.
 */
package pl.dormeria.pszczyna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.dormeria.pszczyna.Start.click;
import static pl.dormeria.pszczyna.Start.describe;
import static pl.dormeria.pszczyna.Start.dialog;
import static pl.dormeria.pszczyna.Start.online;
import static pl.dormeria.pszczyna.Start.serve;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import feed.WeatherFeed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {

    /**
     * WeatherFeed maps the first segment to a host folder and the rest to a file in it. A 200x150
     * picture put here is expected to show as 200x137, 13 rows shorter.
     */
    private static final String DETECTOR = "www.weather-feed.example/images/detektory/detektor_gocz/1b.png";

    @Rule
    public TemporaryFolder feed = new TemporaryFolder();

    private ActivityController<ActivityMain> main;

    @Before
    public void startFeedAndApp() throws Exception {
        // proxy() sets the JVM's http.proxyHost and http.proxyPort, so the app's requests reach
        // this folder; the leaving-screen test reads that port back.
        new WeatherFeed(feed.getRoot()).proxy();
        // This is the reachability check's answer. Without it the check gets a 404 and the screen
        // stays offline even with the network connected, as the retry test shows.
        put("google.com/index");
        online(true);
        main = Robolectric.buildActivity(ActivityMain.class).setup();
    }

    /** Puts a 200x150 picture, or the reachability check's answer, on the feed. */
    private void put(String path) throws Exception {
        // The path's first segment becomes the host folder, and the rest becomes the file
        // WeatherFeed serves.
        File file = new File(feed.getRoot(), path);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private Activity open(String button) throws Exception {
        Activity screen = click(main, button).get();
        // Two seconds of looper time let the picture request go through the proxy and its result
        // reach the main thread.
        serve(2);
        return screen;
    }

    @Test
    public void startScreenButtonsOpenTheirScreens() throws Exception {
        // No looper time is given, so only the class of the started screen is checked, not what it
        // loads.
        assertEquals(ActivityStacja.class, click(main, "button_stacje").get().getClass());
        assertEquals(ActivityDetektor.class, click(main, "button_detektor").get().getClass());
    }

    @Test
    public void detectorShowsPictureWithoutTopRowsAndBanner() throws Exception {
        put(DETECTOR);
        assertEquals("ActivityDetektor, picture 200x137, spinner false, banner true, offline dialog false",
                describe(open("button_detektor")));
    }

    @Test
    public void stationShowsPictureUncropped() throws Exception {
        put("weather-feed.example/meteo1/pszczyna");
        assertEquals("ActivityStacja, picture 200x150, spinner false, banner false, offline dialog false",
                describe(open("button_stacje")));
    }

    @Test
    public void missingPictureLeavesSpinner() throws Exception {
        // No picture file is put, so the feed answers 404. The drawable stays null, so describe
        // leaves out the picture part and the spinner still shows.
        assertEquals("ActivityDetektor, spinner true, banner true, offline dialog false", describe(open("button_detektor")));
    }

    @Test
    public void offlineDialogRetriesAndClosesOnceOnline() throws Exception {
        // Both the network and the check's answer are taken away, so the offline dialog appears.
        online(false);
        new File(feed.getRoot(), "google.com/index").delete();
        ActivityController<? extends Activity> detector = click(main, "button_detektor");
        serve(2);
        String offline = "ActivityDetektor, spinner true, banner true, offline dialog true";
        assertEquals(offline, describe(detector.get()));
        online(true);
        // While the dialog shows, click looks up polacz on the dialog rather than on the activity.
        click(detector, "polacz");
        serve(2);
        // The network is connected now, but the answer file is still deleted, so the check still
        // fails.
        assertEquals("connected, but the check is answered 404", offline, describe(detector.get()));
        put(DETECTOR);
        put("google.com/index");
        click(detector, "polacz");
        serve(2);
        assertEquals("ActivityDetektor, picture 200x137, spinner false, banner true, offline dialog false",
                describe(detector.get()));
    }

    @Test
    public void leavingScreenDropsPendingPictureAndOfflineDialog() throws Exception {
        put(DETECTOR);
        new File(feed.getRoot(), "google.com/index").delete();
        ImageView image;
        // The feed answers one request at a time: while this connection is open, the picture's request waits.
        try (Socket holdsFeed = new Socket(InetAddress.getLoopbackAddress(), Integer.getInteger("http.proxyPort"))) {
            ActivityController<? extends Activity> detector = click(main, "button_detektor");
            image = detector.get().findViewById(R.id.detector_image);
            serve(1);
            detector.pause().stop().destroy();
        }
        serve(2);
        // The view was taken before destroy, so the picture answered afterwards must not have been
        // set on it.
        assertNull(image.getDrawable());
        assertNull("no dialog for a screen that is gone", dialog());
    }

    @Test
    public void pinchZoomsNotBelowFittedAndDragMovesZoomedPicture() throws Exception {
        put(DETECTOR);
        ImageView image = open("button_detektor").findViewById(R.id.detector_image);
        RectF fitted = shown(image);
        // The fingers end closer together, a pinch in. TouchImageView clamps the factor at 1/zoom,
        // so the fitted picture keeps its size.
        touch(image, new float[] {0, 0, 300, 300}, new float[] {100, 100, 200, 200});
        assertEquals(fitted, shown(image));
        // The span grows from about 212 to about 424 pixels, a factor of 2. This is checked
        // loosely, as more than 1.5 times the fitted width.
        touch(image, new float[] {100, 100, 250, 250}, new float[] {25, 25, 325, 325});
        RectF zoomed = shown(image);
        assertTrue(zoomed.width() > fitted.width() * 1.5f);
        // One finger moves 50 pixels left, so the zoomed picture's left edge moves by the same
        // amount.
        touch(image, new float[] {150, 150}, new float[] {100, 150});
        assertEquals(zoomed.left - 50, shown(image).left, 0.5f);
    }

    /** The picture's place on screen. */
    private static RectF shown(ImageView image) {
        // Drawable bounds are in picture coordinates. The image matrix maps them to where the
        // picture lies in the view.
        RectF rect = new RectF(image.getDrawable().getBounds());
        image.getImageMatrix().mapRect(rect);
        return rect;
    }

    /** Moves one finger, or two, in ten steps from its x, y pairs in from to those in to, then lifts the last. */
    private static void touch(View view, float[] from, float[] to) {
        int fingers = from.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
        // Puts pointer index 1 into the action, so POINTER_DOWN and POINTER_UP refer to the second
        // finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Step 0 puts the fingers down and steps 1 to 10 move them. Step 11 lifts them at the
        // target, because the progress is capped at 10. For example, x from 150 to 100 at step 5
        // is 150 + (-50) * 5 / 10 = 125.
        for (int step = 0; step <= 11; step++) {
            for (int i = 0; i < fingers; i++) {
                ids[i] = new MotionEvent.PointerProperties();
                ids[i].id = i;
                at[i] = new MotionEvent.PointerCoords();
                at[i].x = from[2 * i] + (to[2 * i] - from[2 * i]) * Math.min(step, 10) / 10;
                at[i].y = from[2 * i + 1] + (to[2 * i + 1] - from[2 * i + 1]) * Math.min(step, 10) / 10;
            }
            int action = step == 0 ? (fingers == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | second)
                    : step == 11 ? (fingers == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP | second)
                    : MotionEvent.ACTION_MOVE;
            // Down and event times are 0. Meta and button state, device, edge flags, source and
            // flags are 0, and the x and y precision are 1.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

}
