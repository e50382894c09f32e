/*
 * Shows a remote image in a zoomable view, reloading it every 30 seconds, with a banner ad and an
 * offline dialog driven by a connectivity check. onCreate starts a background check. Its result
 * arrives on the UI thread and shows or hides the dialog. onCreate also schedules a Timer whose
 * task hops to the UI thread to start each image load. ShowPictureListener receives each loaded
 * bitmap, hides the progress bar and draws a cropped copy. The dialog's retry button repeats both
 * the load and the check. onDestroy sets the destroyed flag, closes the dialog and stops the ad,
 * the pending load and the timer.
 */
package pl.dormeria.pszczyna;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityDetektor extends Activity {

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageLoadingListener showPictureListener = new ShowPictureListener();
    private AdView mAdView;
    private TouchImageView image;
    private ProgressBar loader;
    private Timer t;
    /**
     * Address read by both the timer task and the retry button; it is set in onCreate before the
     * timer is scheduled, so the first run already sees it.
     */
    private String tUrl;
    /**
     * Null before the first offline result and after hideOffline; otherwise it holds the dialog
     * last built by showOffline.
     */
    private Dialog dialog_offline = null;
    private boolean destroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_detector);
        image = (TouchImageView) findViewById(R.id.detector_image);
        loader = (ProgressBar) findViewById(R.id.detector_loader);
        // The check does blocking network I/O, so it runs in an AsyncTask rather than on the UI
        // thread, where Android rejects network calls.
        CheckNetwork checkNetwork = new CheckNetwork();
        checkNetwork.execute(0);
        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
        // The ad view is made visible only when an ad arrives, so a failed request leaves it with
        // the visibility set by the layout.
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                mAdView.setVisibility(View.VISIBLE);
            }
        });
        tUrl = "http://www.weather-feed.example/images/detektory/detektor_gocz/1b.png";
        t = new Timer();
        // The first run is immediate (delay 0), then every 30000 ms, i.e. 30 s. The task runs on
        // the Timer's own thread, so the progress bar and image calls are posted to the UI thread,
        // where Android requires view changes.
        t.scheduleAtFixedRate(new TimerTask() {

                                  @Override
                                  public void run() {
                                      runOnUiThread(new Runnable() {
                                          public void run() {
                                              loader.setVisibility(View.VISIBLE);
                                              imageLoader.displayImage(tUrl, image, null, showPictureListener);
                                          }
                                      });
                                  }

                              }
                , 0, 30000);
    }

    @Override
    public void onPause() {
        // The ad pauses before super.onPause and resumes after super.onResume, so it is active
        // only while the activity is.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        // A check that ends after this shows no dialog on the gone screen; a showing one closes.
        destroyed = true;
        hideOffline();
        if (mAdView != null) {
            mAdView.destroy();
        }
        // Cancelling the pending load and the timer stops further image requests for a view that
        // is being torn down.
        imageLoader.cancelDisplayTask(image);
        t.cancel();
        super.onDestroy();
    }

    // internet
    public static boolean isOnline(Context pContext) {
        // Returns true only when a network is reported connected and a plain HTTP request to a
        // fixed address answers 200. Any other status, a failed connection or a 15 s connect
        // timeout gives false. It blocks, so it must run off the UI thread.
        boolean success = false;
        ConnectivityManager connMgr = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connMgr.getActiveNetworkInfo();

        if (netInfo != null && netInfo.isConnected()) {
            try {
                URL url = new URL("http://google.com");
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(15 * 1000);
                urlc.connect();
                if (urlc.getResponseCode() == 200) {
                    Log.wtf("Connection", "Success !");
                    success = true;
                }
                urlc.disconnect();
            } catch (MalformedURLException e1) {
                success = false;
            } catch (IOException e) {
                success = false;
            }
        }
        return success;
    }

    private class CheckNetwork extends AsyncTask<Integer, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Integer... params) {
            // Runs on a background thread; isOnline returns a primitive that is boxed here, so res
            // in onPostExecute is never null.
            return isOnline(ActivityDetektor.this);
        }

        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);

            if (destroyed) {
                return;
            }
            // A true result closes any showing dialog, so a successful retry clears the offline
            // screen.
            if (!res) {
                showOffline();
            } else {
                hideOffline();
            }
        }
    }

    public void showOffline() {
        // Shows at most one dialog; while one shows, further offline results are ignored.
        if (dialog_offline == null || !dialog_offline.isShowing()) {
            dialog_offline = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            dialog_offline.setContentView(R.layout.dialog_offline);
            dialog_offline.show();

            // Each click builds a new CheckNetwork because an AsyncTask instance can be executed
            // only once. The image load is retried alongside it, so both recover together when the
            // network returns.
            Button polacz = (Button) dialog_offline.findViewById(R.id.polacz);
            polacz.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    imageLoader.displayImage(tUrl, image, null, showPictureListener);
                    CheckNetwork checkNetwork = new CheckNetwork();
                    checkNetwork.execute(0);
                }
            });

        }
    }

    public void hideOffline() {
        // Dropping the reference after dismissing lets the next offline result build a fresh
        // dialog.
        if (dialog_offline != null && dialog_offline.isShowing()) {
            dialog_offline.dismiss();
            dialog_offline = null;
        }
    }

    private class ShowPictureListener extends SimpleImageLoadingListener {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap leaves the progress bar showing. Failed loads reach the empty defaults
            // of SimpleImageLoadingListener, so the bar stays visible then too.
            if (loadedImage != null) {
                TouchImageView imageView = (TouchImageView) view;
                loader.setVisibility(View.GONE);

                Matrix matrix = new Matrix();
                // Drops the top 13 rows: a 400x300 image becomes a 400x287 copy starting at y =
                // 13. The identity matrix keeps the scale, so no resizing takes place.
                imageView.setImageBitmap(Bitmap.createBitmap(loadedImage, 0, 13, loadedImage.getWidth(), loadedImage.getHeight() - 13, matrix, true));
            }
        }
    }

}
