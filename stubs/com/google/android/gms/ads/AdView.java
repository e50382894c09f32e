// Stand-in for the Google Mobile Ads banner, which is not served here: it is no ad service, it
// shows a plain banner (its background) and reports it loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /** Posted, so a listener set just after this call hears onAdLoaded. */
    public void loadAd(AdRequest request) {
        post(new Runnable() {
            @Override
            public void run() {
                // Always reports loaded, unlike the real banner, which can fail to load.
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }

}
