/*
 * Shows the current video's thumbnail with four share options, lets the user switch each option on
 * or off, and starts the upload. onCreateView inflates views by resource name and wires a 2×2 grid
 * of options to the platform array by index. It registers with the auth center, then either shows
 * a "finishing" state or calls showVideo. Each option's on/off state lives in shared preferences
 * under "shareOn" plus the network name, and the toggle, refresh, auth-failure and share-click
 * paths all read or write those keys. Pressing share gathers the enabled networks into a Sharer,
 * sends an analytics event and calls upload on the video; tapping the thumbnail opens the replay
 * activity.
 */
package com.norratia.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

import support.compat.app.fragment.Fragment;

/* Fragment displaying the video preview and share options */
public class ShareFragment extends Fragment implements AuthListener {
    /**
     * Slot i in these arrays belongs to platforms[i]; the grid cell share_r_c maps to slot 2*r +
     * c.
     */
    LinearLayout shareOptionLayouts[] = new LinearLayout[4];
    ImageView shareOptionImages[] = new ImageView[4];
    private TextView shareOptionTexts[] = new TextView[4];

    ImageButton thumbnailButton;
    private ImageView thumbnailPlayOverlay;
    Button shareButton;
    ImageView retryButton;
    EditText descriptionField;

    ProgressBar progressBar;
    TextView progressText;
    private ProgressBar videoProgressBar;

    /**
     * Filled in a fixed order in onCreateView, so each slot index also selects the option views
     * and the preference key.
     */
    SocialPlatform platforms[] = new SocialPlatform[4];

    /**
     * video is fetched in onCreateView; selectedVideo is the one last passed to showVideo and is
     * what the replay listener reads.
     */
    Video video, selectedVideo;

    private VideoListener videoListener;
    /**
     * Created on the first share click and reused afterwards, so a retry keeps the first click's
     * networks, message and video id.
     */
    Sharer sharer;

    /**
     * Captured in onAttach; used for resources when drawing the thumbnail and as the parent of the
     * replay intent.
     */
    Activity activity;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        activity = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        videoListener = new VideoListener(this);

        // Layout and view ids are resolved by name at runtime rather than through generated
        // constants.
        View v = inflater.inflate(
                Norratia.getResourceIdByName("layout", "z_norratia_fragment_share"), container, false);

        thumbnailButton = (ImageButton) v.findViewById(
                Norratia.getResourceIdByName("id", "thumbnailButton"));
        thumbnailPlayOverlay = (ImageView) v.findViewById(
                Norratia.getResourceIdByName("id", "thumbnailPlayOverlay"));

        shareButton = (Button) v.findViewById(
                Norratia.getResourceIdByName("id", "share"));
        retryButton = (ImageView) v.findViewById(
                Norratia.getResourceIdByName("id", "retry"));
        descriptionField = (EditText) v.findViewById(
                Norratia.getResourceIdByName("id", "description"));

        // This order fixes each platform's index for the grid, the labels and the lookup in
        // onAuthChange.
        platforms[0] = new FacebookPlatform();
        platforms[1] = new TwitterPlatform();
        platforms[2] = new YouTubePlatform();
        platforms[3] = new EmailPlatform();

        for (int i = 0; i < 2; i += 1) {
            for (int j = 0; j < 2; j += 1) {
                // For i=1, j=0 this loads share_1_0 into slot 2, labelled with the localized name
                // of platforms[2].
                shareOptionLayouts[2 * i + j] = (LinearLayout) v.findViewById(Norratia.getResourceIdByName("id", "share_" + i + "_" + j));
                shareOptionImages[2 * i + j] = (ImageView) v.findViewById(Norratia.getResourceIdByName("id", "share_" + i +"_" + j + "_image"));
                shareOptionTexts[2 * i + j] = (TextView) v.findViewById(Norratia.getResourceIdByName("id", "share_" + i +"_" + j + "_text"));
                shareOptionTexts[2 * i + j].setText(platforms[2 * i + j].i18nNetworkName());
            }
        }

        progressBar = (ProgressBar) v.findViewById(Norratia.getResourceIdByName("id", "progressBar"));
        videoProgressBar = (ProgressBar) v.findViewById(Norratia.getResourceIdByName("id", "videoProgressBar"));
        progressText = (TextView) v.findViewById(
                Norratia.getResourceIdByName("id", "progressText"));

        // Needs platforms and shareOptionImages filled first; it also writes each stored state
        // back unchanged.
        refreshShareStates();

        for (int i = 0; i < 4; i += 1) {
            // Anonymous classes can capture only final locals, so the loop index is copied.
            final int index = i;
            shareOptionLayouts[i].setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    toggleShareEnabled(index);
                }
            });
        }

        // Paired with removal in onDestroyView, so auth changes reach this fragment while its
        // views exist.
        Norratia.getAuthCenter().addListener(this);

        video = Norratia.getCurrentVideo();
        video.setListener(videoListener);

        // While the file is being finished, the thumbnail shows without its play overlay, and a
        // spinner and text replace the share button. showVideo is not called on this path, so no
        // click listeners are set here.
        if(!video.readyForPlayback) {//if we are not ready for playback
            this.thumbnailButton.setVisibility(View.VISIBLE);
            this.thumbnailPlayOverlay.setVisibility(View.GONE);
            this.videoProgressBar.setVisibility(View.VISIBLE);
            this.progressBar.setVisibility(View.GONE);
            this.progressText.setVisibility(View.VISIBLE);
            this.retryButton.setVisibility(View.GONE);

            this.progressText.setText("Finishing video file...");
            this.shareButton.setVisibility(View.GONE);
            this.retryButton.setVisibility(View.GONE);
        }
        else {
            showVideo(video);
        }
        return v;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads every stored share state on each resume and redraws the icons.
        refreshShareStates();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Norratia.getAuthCenter().removeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Each stored flag defaults to off and goes through setShareEnabled, which also updates the
     * icon.
     */
    private void refreshShareStates() {
        SharedPreferences preferences = Norratia.getSharedPreferences();
        for (int i = 0; i < 4; i += 1) {
            boolean shareOn = preferences.getBoolean("shareOn" + platforms[i].networkName(), false);
            setShareEnabled(i, shareOn);
        }
    }

    /**
     * Saves the flag asynchronously with apply() and posts the icon change to the image view's
     * queue, so the method can run off the UI thread. The icon comes from the platform for the
     * enabled or disabled state.
     */
    private void setShareEnabled(final int index, final boolean enabled) {
        SharedPreferences preferences = Norratia.getSharedPreferences();
        preferences.edit().putBoolean("shareOn" + platforms[index].networkName(), enabled).apply();
        shareOptionImages[index].post(new Runnable() {
            @Override public void run() {
                shareOptionImages[index].setImageResource(platforms[index].iconResourceId(enabled));
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    final void showVideoNotFound()
    {
        // Thumbnail and description become INVISIBLE and keep their layout space; the other
        // controls collapse as GONE, leaving only the message text.
        this.thumbnailButton.setVisibility(View.INVISIBLE);
        this.thumbnailPlayOverlay.setVisibility(View.GONE);
        this.descriptionField.setVisibility(View.INVISIBLE);
        this.shareButton.setVisibility(View.GONE);
        this.retryButton.setVisibility(View.GONE);
        this.progressBar.setVisibility(View.GONE);
        this.videoProgressBar.setVisibility(View.GONE);
        this.progressText.setVisibility(View.VISIBLE);

        this.progressText.setText("Video not found.");
    }

    /**
     * getThumbnail runs on a new thread and the bitmap is posted back to the button; a null
     * thumbnail leaves the background as it was. The share and retry buttons get listeners for the
     * same video, so retry reruns the share flow.
     */
    final synchronized void showVideo(Video video)
    {
        final Video v=video;
        this.selectedVideo = video;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Build the thumbnail off the UI thread, then show it on the button
                final Bitmap thumb = v.getThumbnail();
                if (thumb != null) {
                    thumbnailButton.post(new Runnable() {
                        @Override
                        public void run() {
                            Drawable d = new BitmapDrawable(activity.getResources(), thumb);
                            thumbnailButton.setBackgroundDrawable(d);
                        }
                    });
                }
            }
        }).start();

        this.thumbnailButton.setOnClickListener(new ReplayClickListener(this.activity));
        this.shareButton   .setOnClickListener(new ShareClickListener(this, video));
        this.retryButton.setOnClickListener(new ShareClickListener(this, video));
        // The tint listener returns false, so the click listener still receives the tap.
        this.shareButton   .setOnTouchListener(new ButtonTintTouchListener());

        this.thumbnailButton.setVisibility(View.VISIBLE);
        this.thumbnailPlayOverlay.setVisibility(View.VISIBLE);
        this.progressBar.setVisibility(View.GONE);
        this.progressText.setVisibility(View.GONE);
        this.shareButton.setVisibility(View.VISIBLE);
        this.videoProgressBar.setVisibility(View.GONE);
    }

    /**
     * Tints the background with half-transparent grey while pressed. In MotionEvent, 0, 1 and 3
     * are ACTION_DOWN, ACTION_UP and ACTION_CANCEL, so release or cancel clears the tint; other
     * actions leave it unchanged.
     */
    final class ButtonTintTouchListener implements View.OnTouchListener {
        public final boolean onTouch(View v, MotionEvent event)
        {
            switch (event.getAction())
            {
                case 0:
                    v.getBackground().setColorFilter(Color.argb(128, 85, 85, 85), PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case 1:
                case 3:
                    v.getBackground().clearColorFilter();
                    v.invalidate();
                    break;
            }

            return false;
        }
    }

    /**
     * Runs the share flow for one video: check connectivity, set the title, lock the controls,
     * build or reuse the Sharer, track, and upload.
     */
    final class ShareClickListener implements View.OnClickListener
    {
        private Video video;
        private ShareFragment fragment;

        ShareClickListener(ShareFragment f, Video v)
        {
            this.fragment = f;
            this.video = v;
        }

        public final void onClick(View view)
        {
            // With no connection, a dialog is shown and nothing else changes, so the controls stay
            // enabled.
            if(! Connectivity.isConnected(ShareFragment.this.getActivity())) {
                new NoConnectionDialog().show(ShareFragment.this.getActivity().getFragmentManager(), null);
                return;
            }

            final String message = fragment.descriptionField.getText().toString();

            // Set the title to default value
            final String defaultTitle = Norratia.getDefaultVideoTitle();
            Norratia.Log.v("Setting video title to default: " + defaultTitle);
            // Every click replaces the title with the configured default. The fallback below
            // applies only when that default is null or empty; for example, an app name "Racer"
            // gives "Racer gameplay".
            video.title = defaultTitle;

            // If the title is null or "", then default to the name of the application, if it is
            // defined
            if (video.title == null || video.title.equals("")) {
                if (Norratia.getApplicationName() != null &&
                        !Norratia.getApplicationName().equals("")) {
                    video.title = Norratia.getApplicationName() + " gameplay";
                } else {
                    video.title = "";
                }
            }

            Norratia.Log.v("Video Title: " + video.title);

            // Locks the description and the four share toggles; this class never re-enables them.
            ShareFragment.this.descriptionField.setFocusable(false);
            ShareFragment.this.descriptionField.setEnabled(false);
            for( int i = 0; i < 4; i += 1) {
                fragment.shareOptionLayouts[i].setEnabled(false);
            }

            SharedPreferences preferences = Norratia.getSharedPreferences();

            // if there is no sharer yet, then set up the platforms
            if (fragment.sharer == null) {
                fragment.sharer = new Sharer();
                for (int i = 0; i < 4; i += 1) {
                    if (preferences.getBoolean("shareOn" + platforms[i].networkName(), false)) {
                        fragment.sharer.networks.add(platforms[i].networkName());
                    }
                }
                fragment.sharer.message = message;
                fragment.sharer.videoId = video.videoId;
            }

            // tracking the sharing
            JSONObject jsonObject = new JSONObject();
            // Each network becomes a key such as "Shared on " plus its name, with the value true;
            // an exception drops the remaining keys but tracking still happens.
            try {
                for (String name : (fragment.sharer.networks)) {
                    jsonObject.put("Shared on " + name, true);
                }
            } catch (Exception ex) {
                // do nothing
            }

            Norratia.track("ShareButtonClicked",
                    jsonObject, NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_SHARING);

            // make the video upload and display upload progress
            video.upload(fragment.sharer);
            // The progress views are shown only after upload has been called.
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.progressText.setVisibility(View.VISIBLE);
            fragment.retryButton.setVisibility(View.GONE);

            ShareFragment.this.progressText.setText(Norratia.getString("norratiaUploading"));
            fragment.shareButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens ReplayActivity for selectedVideo, passing its URL, title and id as extras, after
     * sending a viewing analytics event.
     */
    final class ReplayClickListener implements View.OnClickListener
    {
        private Activity activity;

        ReplayClickListener(Activity parent)
        {
            this.activity = parent;
        }

        public final void onClick(View view)
        {
            JSONObject kcJSON = new JSONObject();
            try {
                // The length is cast to int, dropping any fraction; a JSON error skips the
                // property but the event is still tracked.
                kcJSON.put("Video Length", (int) selectedVideo.length);
            }
            catch (JSONException e) {
            }

            Norratia.track("ReplayClicked", kcJSON,
                    NorratiaAnalytics.KC_ANALYTICS_TYPE.KC_ANALYTICS_VIEWING);

            Intent intent = new Intent(this.activity, ReplayActivity.class);
            intent.putExtra("video_url", selectedVideo.getVideoUrl());
            intent.putExtra("title", selectedVideo.title);
            intent.putExtra("video_id", selectedVideo.videoId);
            this.activity.startActivityForResult(intent, 0);
        }
    }

    /**
     * The subject is the configured default or empty. The body is subjectParam, else the default
     * body, else empty; a blank line is added before the share link when the body is non-empty.
     * For example, "Watch this" with token abc gives "Watch this", two newlines, then the link
     * ending in /v/abc.
     */
    void sendEmail(String videoToken, String subjectParam) {
        String subject = "";
        if (Norratia.getDefaultEmailSubject() != null) {
            subject = Norratia.getDefaultEmailSubject();
        }

        String body = subjectParam == null ? "" : subjectParam;
        if (body.equals("") && Norratia.getDefaultEmailBody() != null) {
            body = Norratia.getDefaultEmailBody();
        }

        if (!body.equals(""))
            body = body + "\n\n";

        body = body + "https://www.videoshare.example/v/" + videoToken;

        // ACTION_SENDTO with a mailto: data uri opens email handlers through a chooser; the result
        // returns to this fragment with request code 0x1.
        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.setData(Uri.parse("mailto:"));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(Intent.createChooser(intent, "Send email..."), 0x1);
    }

    /**
     * Only failures are handled: the matching platform's flag is turned off. A success or an
     * unknown network name changes nothing.
     */
    @Override
    public void onAuthChange(String networkName, boolean success) {
        if (!success) {
            int index = -1;
            for (int i = 0; i < 4; i += 1) {
                if (platforms[i].networkName().equals(networkName)) {
                    index = i;
                    break;
                }
            }
            if (index < 0) return;
            setShareEnabled(index, false);
        }
    }

    @Override
    public void onUsernameUpdate(String newUsername) {

    }

    // Flips the stored share state of a platform and returns the new state
    private boolean toggleShareEnabled(int index) {
        // The default of off matches refreshShareStates, so an unset key toggles to on.
        SharedPreferences preferences = Norratia.getSharedPreferences();
        boolean currentState = preferences.getBoolean("shareOn" + platforms[index].networkName(), false);
        setShareEnabled(index, !currentState);
        return !currentState;
    }
}
