/*
 * Starts the bundled raw clip as soon as the screen is created, with no media controls attached.
 */
package eu.pridevik.client.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.VideoView;

import eu.pridevik.client.R;

/**
 * Plays the video tutorial.
 */
public class VideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        VideoView videoView = findViewById(R.id.video_view);
        // The android.resource scheme addresses the raw resource by package name and resource id.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tutorial));
        videoView.start();
    }
}
