// Stand-in for the KakaoTalk link library's exception (the Kakao link SDK under the name
// com.messaging), which no served registry provides. Thrown when a link message cannot be built or sent.
package com.messaging;

public class MessageLinkException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessageLinkException(String message) {
        super(message);
    }
}
