package com.cyvotro.adelaide_uni;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

/**
 * Plays the tour video, then opens the map with the markers the menu set up for the tour.
 */
public class TourActivity extends Activity {

    private static final String TAG = "TourActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour);

        VideoView videoTour = (VideoView) findViewById(R.id.videoTour);
        // An android.resource URI of the package and raw id plays the video packaged with the app.
        videoTour.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tour_video));

        // When the video ends the map takes the place of the tour
        videoTour.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Intent intent = new Intent(TourActivity.this, MapActivity.class);
                startActivity(intent);
                // The tour is finished, so going back from the map does not replay it.
                finish();
                overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
            }
        });

        videoTour.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

        // Follows finish so the tour slides out to the right.
        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
    }
}
