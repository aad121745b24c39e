/*
 * Displays one image full screen from a URI string passed in the launching intent, with the
 * intent's title and subtitle in the toolbar. The up arrow closes the screen.
 */
package com.brabetia.spamhound.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.brabetia.spamhound.R;

/**
 * Shows one media part of a message full screen, with the conversation name and the sender (and
 * caption) in the toolbar.
 */
public class MediaDetailActivity extends AppCompatActivity {
    private static final String BUNDLE_URI_MEDIA = "bundle_uri_media";
    private static final String BUNDLE_TITLE = "bundle_title";
    private static final String BUNDLE_SUB_TITLE = "bundle_sub_title";

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_detail);
        final Toolbar toolbar = findViewById(R.id.media_detail_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // getStringExtra returns null when the extra is absent, which leaves the title and
        // subtitle empty rather than failing.
        getSupportActionBar().setTitle(getIntent().getStringExtra(BUNDLE_TITLE));
        getSupportActionBar().setSubtitle(getIntent().getStringExtra(BUNDLE_SUB_TITLE));

        final ImageView imageView = findViewById(R.id.media_detail_image);
        // Glide loads the image asynchronously and ties the request to this activity, so the
        // request is dropped when the activity is destroyed.
        Glide.with(this).load(getIntent().getStringExtra(BUNDLE_URI_MEDIA)).into(imageView);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up just finishes, returning to whatever screen launched this one; true marks the event
        // as handled.
        finish();
        return true;
    }
}
