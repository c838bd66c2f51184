/*
 * Builds its screen in code: a text view shows the intent's data URI and whether JalvaTo counts
 * the activity as opened from a deep link, and a Buy button sends a goal. The
 * @DeepLink("/product") annotation lets DeepLinkAnnotator route links with path /product here.
 */
package io.jalvato.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.jalvato.JalvaTo;
import io.jalvato.annotation.DeepLink;

/**
 * Shows the link that opened it; "Buy" sends a goal.
 */
@DeepLink("/product")
public class ExampleActivity extends Activity {

    /**
     * Package-private so that ExampleRun can print the shown text and click the button.
     */
    TextView linkText;
    Button buy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        linkText = new TextView(this);
        // With no link in the intent, getData() is null and the text reads "Link: null".
        linkText.setText("Link: " + getIntent().getData() + "\nFrom deep link: " + JalvaTo.isFromDeepLink(this));
        buy = new Button(this);
        buy.setText("Buy");
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends goal "purchase" with "shop" on every click; ExampleRun triggers it with
                // performClick().
                JalvaTo.goal("purchase", "shop");
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(linkText);
        layout.addView(buy);
        setContentView(layout);
    }
}
