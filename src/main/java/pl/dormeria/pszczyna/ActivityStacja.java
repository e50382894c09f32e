/*
 * Shows a remote image in a zoomable view, clearing and reloading it every 40 seconds, with an
 * offline dialog driven by a background connectivity check. onCreate starts a CheckNetwork task
 * and a Timer whose task posts each load to the UI thread. ShowPictureListener shows each loaded
 * bitmap unchanged and hides the progress bar. The dialog's retry button repeats both the load and
 * the check. onDestroy sets the destroyed flag, closes the dialog, cancels the pending load and
 * stops the timer.
 */
package pl.dormeria.pszczyna;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityStacja extends Activity {

    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private ImageLoadingListener showPictureListener = new ShowPictureListener();
    private TouchImageView image;
    private ProgressBar loader;
    private Timer t;
    /**
     * Address read by the timer task and the retry button, set before the timer is scheduled so
     * the first immediate run sees it.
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
        setContentView(R.layout.fragment_stacja);
        image = (TouchImageView) findViewById(R.id.detector_image);
        loader = (ProgressBar) findViewById(R.id.detector_loader);

        // The check does blocking network I/O, so it runs in an AsyncTask instead of on the UI
        // thread.
        CheckNetwork checkNetwork = new CheckNetwork();
        checkNetwork.execute(0);

        tUrl = "http://weather-feed.example/meteo1/pszczyna" ;
        t = new Timer();
        // Starts at once, then every 40000 ms (40 s). The task posts to the UI thread because the
        // Timer thread must not touch views.
        t.scheduleAtFixedRate(new TimerTask() {

                                  @Override
                                  public void run() {
                                      runOnUiThread(new Runnable() {
                                          public void run() {
                                              loader.setVisibility(View.VISIBLE);
                                              // Clearing the old bitmap first means the spinner
                                              // shows over an empty view until the new image
                                              // arrives, not over the previous one.
                                              image.setImageBitmap(null);
                                              imageLoader.displayImage(tUrl, image, null, showPictureListener);
                                          }
                                      });
                                  }

                              }
                , 0, 40000);
    }


    @Override
    public void onDestroy() {
        // A check that ends after this shows no dialog on the gone screen; a showing one closes.
        destroyed = true;
        hideOffline();
        super.onDestroy();
        // Cancelling the load and the timer stops new image requests once the screen is gone.
        imageLoader.cancelDisplayTask(image);
        t.cancel();

    }

    // internet
    public static boolean isOnline(Context pContext) {
        // Returns true only when a network is reported connected and an HTTP request to a fixed
        // address answers 200. Any other status, an I/O error or the 15 s connect timeout gives
        // false. It blocks the calling thread.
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
            // The application context is enough for getSystemService and outlives the activity
            // while the check blocks.
            return isOnline(getApplicationContext());
        }

        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);

            if (destroyed) {
                return;
            }
            // A true result closes a showing dialog, so a successful retry clears the offline
            // screen.
            if (!res) {
                showOffline();
            } else {
                hideOffline();
            }
        }
    }

    public void showOffline() {
        // At most one dialog is shown at a time; a repeated offline result does nothing while it
        // shows.
        if (dialog_offline == null || !dialog_offline.isShowing()) {
            dialog_offline = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            dialog_offline.setContentView(R.layout.dialog_offline);
            dialog_offline.show();

            Button polacz = (Button) dialog_offline.findViewById(R.id.polacz);
            // A new CheckNetwork is built per click since an AsyncTask runs only once; the image
            // load is retried at the same time.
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
        if (dialog_offline != null && dialog_offline.isShowing()) {
            // Dropping the reference after dismissing lets the next offline result create a new
            // dialog.
            dialog_offline.dismiss();
            dialog_offline = null;
        }
    }

    private class ShowPictureListener extends SimpleImageLoadingListener {
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap, or a failed load, which only reaches the empty default callbacks,
            // leaves the spinner visible.
            if (loadedImage != null) {
                TouchImageView imageView = (TouchImageView) view;
                loader.setVisibility(View.GONE);

                imageView.setImageBitmap(loadedImage);
            }
        }
    }

}
