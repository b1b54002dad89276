// Stand-in for the KakaoTalk link library's message builder (the Kakao link SDK under the name
// com.messaging), which no served registry provides. It collects the text and a web link and builds
// the link message as a kakaolink:// URL.
package com.messaging;

import android.net.Uri;

public class MessageBuilder {
    private final String appKey;
    private String text;
    private String linkText;
    private String linkUrl;

    MessageBuilder(String appKey) {
        this.appKey = appKey;
    }

    public MessageBuilder addText(String text) throws MessageLinkException {
        if (text == null) {
            throw new MessageLinkException("text must not be null");
        }
        this.text = text;
        return this;
    }

    public MessageBuilder addWebLink(String text, String url) throws MessageLinkException {
        if (url == null || url.length() == 0) {
            throw new MessageLinkException("web link url must not be empty");
        }
        this.linkText = text;
        this.linkUrl = url;
        return this;
    }

    public String build() throws MessageLinkException {
        if (text == null && linkUrl == null) {
            throw new MessageLinkException("a message needs text or a link");
        }
        Uri.Builder uri = new Uri.Builder().scheme("kakaolink").authority("send").appendQueryParameter("appkey", appKey);
        if (text != null) {
            uri.appendQueryParameter("text", text);
        }
        if (linkUrl != null) {
            uri.appendQueryParameter("link_text", linkText).appendQueryParameter("link_url", linkUrl);
        }
        return uri.build().toString();
    }
}
