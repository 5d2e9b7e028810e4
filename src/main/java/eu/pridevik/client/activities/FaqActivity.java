/*
 * Inflates the FAQ screen, whose layout supplies the default text, and swaps that text for the
 * terms string for one extra value only.
 */
package eu.pridevik.client.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import eu.pridevik.client.R;

/**
 * Shows the terms and conditions when started with the extra "faq" = 1.
 */
public class FaqActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        // A missing extra reads as 0, so a plain start keeps the layout's text.
        if (getIntent().getIntExtra("faq", 0) == 1) {
            ((TextView) findViewById(R.id.faq_text)).setText(R.string.terms_and_conditions);
        }
    }
}
