/*
 * Shows FragmentMain as the whole window content on first creation and starts the station or
 * detector screen when openStacja or openDetektor is called. It also sets up the process-wide
 * image loader with default settings before any screen can ask it for a picture.
 */
package pl.dormeria.pszczyna;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Start activity: shows FragmentMain, whose buttons call openStacja and openDetektor.
 */
public class ActivityMain extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both picture screens call displayImage, which needs the loader initialised once.
        if (!ImageLoader.getInstance().isInited()) {
            // The loader is a single instance for the whole process, so it is initialised only
            // once: a second onCreate, for example after rotation, skips this step.
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
        // On recreation the fragment manager restores FragmentMain by itself, and adding it again
        // here would put a second copy on android.R.id.content.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new FragmentMain())
                    .commit();
        }
    }

    public void openDetektor() {
        startActivity(new Intent(this, ActivityDetektor.class));
    }

    public void openStacja() {
        startActivity(new Intent(this, ActivityStacja.class));
    }

}
