/*
 * Shows a ReplayFragment inside a vertical container that is built in code. On first creation it
 * packs the title, video_url and video_id extras into a JSON string and passes that to the
 * fragment as its "jsonString" argument. It also records whether back was pressed.
 */
package com.norratia.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import lib.support.compat.app.BaseActivity;
import lib.support.compat.app.FragmentManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplayActivity extends BaseActivity {

    private PlayerFragment fragment;
    private boolean backPressed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Container view for the replay fragment, created in code.
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        // The fixed id is the target of the fragment transaction, and it stays the same when the
        // activity is recreated, so a restored fragment finds its container again.
        container.setId(1234321);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        setContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // When state is restored, the fragment manager brings the fragment back by itself, and
        // adding it again would create a second one; in that case the fragment field stays null
        // until setFragment is called.
        if (savedInstanceState != null) {
            // The fragment is only added on first creation.
            return;
        }
        Intent intent = getIntent();
        // Missing extras fall back to an empty bundle, so each value below becomes an empty string
        // instead of causing a failure.
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        JSONObject request = new JSONObject();
        try {
            request.put("title", extras.getString("title", ""));
            request.put("video_url", extras.getString("video_url", ""));
            request.put("video_id", extras.getString("video_id", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Bundle args = new Bundle();
        args.putString("jsonString", request.toString());
        fragment = new ReplayFragment();
        fragment.setArguments(args);

        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().add(container.getId(), fragment).commit();
    }

    public void setFragment(PlayerFragment frag) {
        fragment = frag;
    }

    public boolean getBackPressed() {
        return backPressed;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The flag is set after the default back handling, and getBackPressed reports it.
        backPressed = true;
    }

}
