// Stand-in for the KakaoTalk link library's entry point (the Kakao link SDK under the name
// com.messaging), which no served registry provides. It hands a built link message to the
// KakaoTalk app with an ACTION_VIEW Intent, nothing more.
package com.messaging;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MessageLink {
    private static MessageLink instance;

    private final Context context;

    private MessageLink(Context context) {
        this.context = context;
    }

    public static MessageLink getInstance(Context context) throws MessageLinkException {
        if (context == null) {
            throw new MessageLinkException("context must not be null");
        }
        if (instance == null) {
            instance = new MessageLink(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public MessageBuilder createMessageBuilder() {
        return new MessageBuilder(context.getPackageName());
    }

    public void sendMessage(String message, Activity activity) throws MessageLinkException {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new MessageLinkException("KakaoTalk is not installed");
        }
    }
}
