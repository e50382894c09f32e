/*
 * Builds the main menu screen with two image buttons that hand navigation to the host activity,
 * one opening the detector screen and one the station screen.
 */
package pl.dormeria.pszczyna;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class FragmentMain extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated with no parent, so layout parameters declared on the root of the XML are not
        // resolved against the container.
        ViewGroup root = (ViewGroup) inflater.inflate(
                R.layout.fragment_main, null);

        ImageButton stacja = (ImageButton) root.findViewById(R.id.button_stacje);
        ImageButton detektor = (ImageButton) root.findViewById(R.id.button_detektor);

        // Both handlers cast the host to ActivityMain, so this fragment works only inside that
        // activity; any other host throws ClassCastException on click.
        detektor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain)getActivity()).openDetektor();
            }
        });

        stacja.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ActivityMain)getActivity()).openStacja();
            }
        });

        return root;
    }

}
