/*
 * Shows a rotating banner that fades between four drawables, starting at a random one and
 * advancing every 7.5 seconds. onActivityCreated sets up the ImageSwitcher and its first image.
 * onResume then starts a Runnable that reposts itself on the fragment's Handler, and onPause
 * removes it, so the rotation runs only while the fragment is resumed.
 */
package com.cyvotro.adelaide_uni;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import java.util.Random;

public class SectionsBannerFragment extends Fragment {

    ImageSwitcher switcher;

    Integer[] pics = {
            R.drawable.uni_adelaide_sections_01,
            R.drawable.uni_adelaide_sections_02,
            R.drawable.uni_adelaide_sections_03,
            R.drawable.uni_adelaide_sections_04
    };

    Handler mBannerHandler = new Handler();

    private static final int updateTime = 7500; //how long to show each image for

    /**
     * The starting index is drawn from 0 to pics.length - 1, which here is 0 to 3.
     */
    private int picIndex = new Random().nextInt( pics.length );

    Runnable mUpdateTimeTask = new Runnable() {

        public void run() {

            // Advances and wraps: with four pictures, index 3 becomes 4, which is past the last
            // slot, so it resets to 0.
            picIndex++;

            if(picIndex > pics.length - 1) {
                picIndex = 0;
            }

            switcher.setImageResource(pics[picIndex]);

            // Reposting itself keeps the cycle going until onPause removes the callback.
            mBannerHandler.postDelayed(this, updateTime);

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_banner, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        switcher = (ImageSwitcher) getView().findViewById(R.id.imageBannerSwitcher);

        // Set the ViewFactory of the ImageSwitcher that will create ImageView object when asked
        switcher.setFactory(new ViewSwitcher.ViewFactory() {

            // Called by the switcher to build the views it swaps between; CENTER_CROP fills the
            // banner area and crops whatever overflows.
            public View makeView() {

                ImageView imageView = new ImageView(getActivity());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                return imageView;
            }
        });


        // The factory has to be set before this call, because the switcher needs its views in
        // order to show an image.
        switcher.setImageResource(pics[picIndex]);

        // Declare Animations
        switcher.setInAnimation(getActivity(), R.anim.fade_in);
        switcher.setOutAnimation(getActivity(), R.anim.fade_out);

    }

    @Override
    public void onResume() {
        mBannerHandler.postDelayed(mUpdateTimeTask, updateTime);
        super.onResume();
    }

    @Override
    public void onPause() {
        mBannerHandler.removeCallbacks(mUpdateTimeTask);
        super.onPause();
    }
}
