/*
 * Builds the share screen for the current recording: a thumbnail that opens a replay, a
 * description box, a two-by-two grid of network toggles and a share button. Each toggle's on/off
 * state lives in shared preferences under "shareOn" plus the platform's network name. The layout,
 * icon, label and platform arrays share one index, so index i always refers to the same network.
 * onCreateView registers this fragment with the auth center and the video, and onDestroyView
 * removes both registrations. The share and retry controls are wired only in bindVideo; pressing
 * share builds a Sharer from the enabled toggles and hands it to the video's upload.
 */
package com.norratia.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norratia.android.socialplatform.EmailPlatform;
import com.norratia.android.socialplatform.FacebookPlatform;
import com.norratia.android.socialplatform.SocialPlatform;
import com.norratia.android.socialplatform.TwitterPlatform;
import com.norratia.android.socialplatform.YouTubePlatform;

import org.json.JSONException;
import org.json.JSONObject;

import common.ui.fragment.base.BaseFragment;

public class ShareFragment extends BaseFragment implements AuthListener
{
    ImageButton thumbnailButton;
    private ImageView thumbnailPlayOverlay;
    Button shareButton;
    EditText description;
    /**
     * Four slots, one per network, filled in row-major order from the share_<row>_<col> views;
     * shareOptionIcons, shareOptionLabels and platforms use the same index.
     */
    LinearLayout[] shareOptionLayouts = new LinearLayout[4];
    ImageView[] shareOptionIcons = new ImageView[4];
    private TextView[] shareOptionLabels = new TextView[4];

    /**
     * The order is fixed in onCreateView as Facebook, Twitter, YouTube, Email, and it decides
     * which grid cell each network occupies.
     */
    SocialPlatform[] platforms = new SocialPlatform[4];

    ImageView retryButton;
    ProgressBar progressBar;
    private ProgressBar videoProgressBar;
    TextView progressText;
    
    Activity activity;
    
    /**
     * selectedVideo is set by bindVideo and read by ReplayClickListener. video is the instance
     * fetched in onCreateView, and its listener is cleared in onDestroyView.
     */
    Video selectedVideo;
    Video video;
    
    private ShareVideoListener videoListener;

    /**
     * Built on the first share press and then kept. A retry therefore uploads with the same
     * networks, description and video id, even if the toggles changed in between.
     */
    Sharer sharer;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        
        this.activity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {        
        // Created with each new view so the video reports to this fragment; it is attached to the
        // video further down.
        videoListener = new ShareVideoListener(this);
        
        View view = inflater.inflate(Norratia.getResourceIdByName("layout", "z_norratia_fragment_share"), container, false);
        thumbnailButton = (ImageButton) view.findViewById(Norratia.getResourceIdByName("id", "thumbnailButton"));
        thumbnailPlayOverlay = (ImageView) view.findViewById(Norratia.getResourceIdByName("id", "thumbnailPlayOverlay"));
        shareButton = (Button) view.findViewById(Norratia.getResourceIdByName("id", "share"));
        retryButton = (ImageView) view.findViewById(Norratia.getResourceIdByName("id", "retry"));
        description = (EditText) view.findViewById(Norratia.getResourceIdByName("id", "description"));
        // The platforms must exist before the grid loop, which reads each one's localized name for
        // its label.
        platforms[0] = new FacebookPlatform();
        platforms[1] = new TwitterPlatform();
        platforms[2] = new YouTubePlatform();
        platforms[3] = new EmailPlatform();
        // Row i and column j map to index 2*i+j. So share_1_0 is index 2, the YouTube slot, and
        // share_1_1 is index 3, the Email slot.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                shareOptionLayouts[2 * i + j] = (LinearLayout) view.findViewById(Norratia.getResourceIdByName("id",
                        "share_" + i + "_" + j));
                shareOptionIcons[2 * i + j] = (ImageView) view.findViewById(Norratia.getResourceIdByName("id",
                        "share_" + i + "_" + j + "_image"));
                shareOptionLabels[2 * i + j] = (TextView) view.findViewById(Norratia.getResourceIdByName("id",
                        "share_" + i + "_" + j + "_text"));
                shareOptionLabels[2 * i + j].setText(platforms[2 * i + j].i18nNetworkName());
            }
        }
        progressBar = (ProgressBar) view.findViewById(Norratia.getResourceIdByName("id", "progressBar"));
        videoProgressBar = (ProgressBar) view.findViewById(Norratia.getResourceIdByName("id", "videoProgressBar"));
        progressText = (TextView) view.findViewById(Norratia.getResourceIdByName("id", "progressText"));
        
        // Runs only after the icon views are found, since it posts icon updates to them.
        syncShareToggles();

        // Each listener captures its own index, so a tap toggles only that network's stored flag.
        for (int i = 0; i < 4; ++i) {
            shareOptionLayouts[i].setOnClickListener(new ShareOptionClickListener(this, i));
        }

        // Paired with removeListener in onDestroyView; each new view adds the fragment again.
        Norratia.getAuthCenter().addListener(this);

        video = Norratia.getVideo();
        video.setListener(videoListener);

        // Until the video file is ready, only the thumbnail frame, a spinner and a status line are
        // shown. The share and retry buttons stay hidden and have no listeners, since those are
        // set only in bindVideo.
        if (!video.ready) {
            thumbnailButton.setVisibility(View.VISIBLE);
            thumbnailPlayOverlay.setVisibility(View.GONE);
            videoProgressBar.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
            progressText.setText("Finishing video file...");
            shareButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);
        } else {
            bindVideo(video);
        }
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        syncShareToggles();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Undoes both registrations made in onCreateView, so neither the video nor the auth center
        // keeps calling into a fragment whose views are gone.
        video.removeListener();
        Norratia.getAuthCenter().removeListener(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Reads each stored flag, which is false when missing, and writes it back through
     * setNetworkShareEnabled, the method that refreshes the icons. It runs on view creation and on
     * every resume, so a change made elsewhere, such as a logout, shows up.
     */
    private void syncShareToggles() {
        SharedPreferences sharedPrefs = Norratia.getSharedPreferences();
        for (int i = 0; i < 4; ++i) {
            setNetworkShareEnabled(i, sharedPrefs.getBoolean("shareOn" + platforms[i].networkName(), false));
        }
    }

    /**
     * Persists the flag for one network and swaps its icon to the on or off image. apply() updates
     * the in-memory preferences at once, so a later read sees the new value. The icon change is
     * posted to the view so it runs on the UI thread.
     */
    private void setNetworkShareEnabled(final int index, final boolean enabled) {
        SharedPreferences sharedPrefs = Norratia.getSharedPreferences();

        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putBoolean("shareOn" + platforms[index].networkName(), enabled).apply();

        shareOptionIcons[index].post(new Runnable() {
            public void run() {
                shareOptionIcons[index].setImageResource(platforms[index].iconResourceId(enabled));
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    final class ShareButtonTouchListener implements View.OnTouchListener
    {

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Returning false below leaves the event unconsumed, so the button's normal click
            // handling still runs after this tint feedback.
            switch (event.getAction()) {
            // pressed
            case MotionEvent.ACTION_DOWN:
                // While the button is pressed, a half-transparent gray (alpha 128 of 255) is laid
                // over its background. A release or a cancelled gesture clears it.
                v.getBackground().setColorFilter(Color.argb(128, 0x55, 0x55, 0x55), PorterDuff.Mode.SRC_ATOP);
                v.invalidate();
                break;
            // released
            case MotionEvent.ACTION_UP:
                // fall through
            // gesture cancelled
            case MotionEvent.ACTION_CANCEL:
                v.getBackground().clearColorFilter();
                v.invalidate();
                break;
            }
            return false;
        }

    }
    
    /**
     * Toggles one network. Turning it on first checks connectivity and, if connected, starts that
     * platform's login; turning it off only stores the new flag.
     */
    private class ShareOptionClickListener implements View.OnClickListener
    {
        private int index;
        private ShareFragment fragment;
        
        ShareOptionClickListener(ShareFragment fragment, int index)
        {
            this.fragment = fragment;
            this.index = index;
        }

        @Override
        public void onClick(View v)
        {
            SharedPreferences sharedPrefs = Norratia.getSharedPreferences();
            // The new state is the inverse of what is stored, so the first tap on an unset network
            // enables it.
            boolean enabled = !sharedPrefs.getBoolean("shareOn" + platforms[index].networkName(), false);
            fragment.setNetworkShareEnabled(index, enabled);
            if (enabled) {
                if (!Connectivity.isConnected(fragment.getActivity())) {
                    DialogFragment dialogFragment = new NoInternetDialogFragment();
                    dialogFragment.show(fragment.getActivity().getFragmentManager(), null);

                    // Roll back toggle
                    boolean oldEnabled = sharedPrefs.getBoolean("shareOn" + platforms[index].networkName(), false);
                    // The flag was just written as true, so the re-read returns true and this call
                    // stores false, restoring the off state the tap started from.
                    fragment.setNetworkShareEnabled(index, !oldEnabled);
                } else {
                    // Login is started only on an enabling tap. A later logout reaches
                    // onAuthChange, which clears the flag again.
                    fragment.platforms[index].login(fragment.getActivity());
                }
            }
        }
    }

    /**
     * Replaces the whole form with a single status message; every control, including the
     * description box, is hidden.
     */
    final void showVideoNotFound()
    {
        thumbnailButton.setVisibility(View.INVISIBLE);
        thumbnailPlayOverlay.setVisibility(View.GONE);
        description.setVisibility(View.INVISIBLE);
        shareButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        videoProgressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.VISIBLE);
        progressText.setText("Video not found.");
    }

    /**
     * Wires the replay, share and retry controls to this video and switches the view from the
     * waiting state to the ready one. The thumbnail is loaded on a new thread so that work does
     * not block the caller. Share and retry each get their own ShareButtonListener, but both use
     * the fragment-wide sharer, so retry repeats the same upload.
     */
    synchronized final void bindVideo(Video video)
    {
        selectedVideo = video;
        new Thread(new ThumbnailLoader(this, video)).start();
        thumbnailButton.setOnClickListener(new ReplayClickListener(activity));
        shareButton.setOnClickListener(new ShareButtonListener(this, video));
        retryButton.setOnClickListener(new ShareButtonListener(this, video));
        shareButton.setOnTouchListener(new ShareButtonTouchListener());
        thumbnailButton.setVisibility(View.VISIBLE);
        thumbnailPlayOverlay.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
        shareButton.setVisibility(View.VISIBLE);
        videoProgressBar.setVisibility(View.GONE);
    }

    /**
     * Composes an email. The subject is the default subject, or empty. The body is the given text,
     * or the default body when the text is null or empty, followed by a blank line and the share
     * link built from videoId. For a null body and a default body of "Great run", the text is
     * "Great run", two newlines, then the link. With no body at all, the text is the link alone.
     */
    final void sendEmail(String videoId, String body)
    {
        String subject = "";
        if (Norratia.getDefaultEmailSubject() != null) {
            subject = Norratia.getDefaultEmailSubject();
        }
        String message = body;
        if (body == null) {
            message = "";
        }
        if (message.equals("") && Norratia.getDefaultEmailBody() != null) {
            message = Norratia.getDefaultEmailBody();
        }
        if (!message.equals("")) {
            message = message + "\n\n";
        }
        String text = message + "https://www.share.example/v/" + videoId;
        // ACTION_SENDTO with a mailto: data URI limits the chooser to email apps; the result comes
        // back under request code 1.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setData(Uri.parse("mailto:"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(Intent.createChooser(intent, "Send email..."), 1);
    }

    @Override
    public void onAuthChange(String networkName, boolean loggedIn)
    {
        // A network that logged out is no longer shared to
        if (!loggedIn) {
            // Looks for the platform whose network name matches. A name outside the four leaves
            // index at -1 and the event is ignored. Login events (loggedIn true) leave the toggles
            // untouched.
            int index = -1;
            for (int i = 0; i < 4; ++i) {
                if (platforms[i].networkName().equals(networkName)) {
                    index = i;
                    break;
                }
            }
            if (index < 0) {
                return;
            }
            setNetworkShareEnabled(index, false);
        }
    }

    @Override
    public void onUsernameUpdate(String username) {}

    /**
     * Opens the replay screen for selectedVideo after logging an analytics event with the video
     * length. It reads selectedVideo at click time; bindVideo sets that field in the same call
     * that installs this listener.
     */
    final class ReplayClickListener implements View.OnClickListener
    {
        private Activity activity;
        private ShareFragment fragment;
        
        ReplayClickListener(Activity activity)
        {
            this.activity = activity;
            fragment = ShareFragment.this;
        }

        @Override
        public void onClick(View v)
        {
            JSONObject params = new JSONObject();
            try {
                // The length is cast to int before logging. A JSONException only drops the
                // parameter, and the event is still tracked.
                params.put("Video Length", (int) fragment.selectedVideo.length);
            } catch (JSONException e) {}
            Norratia.track("ReplayClicked", params, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_VIEWING);
            Intent intent = new Intent(activity, ReplayActivity.class);
            intent.putExtra("video_url", fragment.selectedVideo.getUrl());
            intent.putExtra("title", fragment.selectedVideo.title);
            intent.putExtra("video_id", fragment.selectedVideo.id);
            // Started from the host activity with request code 0, while the email chooser is
            // started by the fragment with code 1.
            activity.startActivityForResult(intent, 0);
        }
    }

    /**
     * When the device is connected, starts the upload. It sets the video title, locks the
     * description and toggles, builds the Sharer once, logs which networks are used, then shows
     * the upload progress state.
     */
    final class ShareButtonListener implements View.OnClickListener
    {
        private ShareFragment fragment;
        private Video video;
        private ShareFragment outerFragment;

        ShareButtonListener(ShareFragment fragment, Video video)
        {
            outerFragment = ShareFragment.this;
            this.fragment = fragment;
            this.video = video;
        }

        @Override
        public void onClick(View v)
        {
            if (!Connectivity.isConnected(outerFragment.getActivity())) {
                DialogFragment dialogFragment = new NoInternetDialogFragment();
                dialogFragment.show(outerFragment.getActivity().getFragmentManager(), null);
                return;
            }
            String description = fragment.description.getText().toString();
            String defaultTitle = Norratia.getDefaultVideoTitle();
            Norratia.Log.v("Setting video title to default: " + defaultTitle);
            // The default title always replaces any title the video already had. If the default is
            // null or empty, the app name plus " gameplay" is used, so an app named Foo gives "Foo
            // gameplay"; with no app name the title is empty.
            video.title = defaultTitle;
            if (video.title == null || video.title.equals("")) {
                if (Norratia.getApplicationName() == null || Norratia.getApplicationName().equals("")) {
                    video.title = "";
                } else {
                    video.title = Norratia.getApplicationName() + " gameplay";
                }
            }
            Norratia.Log.v("Video Title: " + video.title);

            // The description box and the toggles are disabled before the upload begins, because
            // the Sharer below captures their values only once.
            outerFragment.description.setFocusable(false);
            outerFragment.description.setEnabled(false);
            
            for (int i = 0; i < 4; ++i) {
                fragment.shareOptionLayouts[i].setEnabled(false);
            }

            SharedPreferences sharedPrefs = Norratia.getSharedPreferences();

            // The enabled networks and the description are read only while sharer is null, that
            // is, on the first press.
            if (fragment.sharer == null) {
                fragment.sharer = new Sharer();
                for (int i = 0; i < 4; ++i) {
                    if (sharedPrefs.getBoolean("shareOn" + platforms[i].networkName(), false)) {
                        fragment.sharer.networkNames.add(platforms[i].networkName());
                    }
                }
                fragment.sharer.description = description;
                fragment.sharer.videoId = video.id;
            }

            JSONObject params = new JSONObject();
            try {
                // Adds one key per chosen network, formed as "Shared on " plus its network name
                // and set to true. A failure here just leaves the parameters partial.
                for (String s : fragment.sharer.networkNames) {
                    params.put("Shared on " + s, true);
                }
            } catch (Exception e) {}
            Norratia.track("ShareButtonClicked", params, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);
            video.upload(fragment.sharer);

            // After the upload starts, only the upload spinner and the status text remain visible;
            // this code leaves the retry button hidden.
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.progressText.setVisibility(View.VISIBLE);
            fragment.retryButton.setVisibility(View.GONE);
            outerFragment.progressText.setText(Norratia.getString("norratiaUploading"));
            fragment.shareButton.setVisibility(View.GONE);
        }
    }
}
