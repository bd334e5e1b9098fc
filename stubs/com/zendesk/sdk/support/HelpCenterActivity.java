/*
 * Stand-in for the Zendesk SDK's help-centre screens. The Zendesk SDK is not served by any
 * registry here. This is a plain local screen that shows which help section was asked for;
 * utils.ZendeskUtils opens it with HelpCenterActivity.show(context, sectionName).
 * The manifest must declare it.
 */
package com.zendesk.sdk.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class HelpCenterActivity extends Activity {
    public static final String EXTRA_SECTION = "section";

    public static void show(Context context, String sectionName) {
        Intent intent = new Intent(context, HelpCenterActivity.class);
        intent.putExtra(EXTRA_SECTION, sectionName);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String section = getIntent().getStringExtra(EXTRA_SECTION);

        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(section);
        setTitle(section);
        setContentView(text);
    }
}
