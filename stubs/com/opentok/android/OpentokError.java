// Stand-in for the OpenTok Android SDK (its native media engine and video cloud can't be had here):
// an error reported to a listener.
package com.opentok.android;

public class OpentokError {

    public enum ErrorCode {
        AuthorizationFailure(1004),
        ConnectionFailed(1006),
        SessionUnableToPublish(1500),
        SubscriberStreamNotFound(1600);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getErrorCode() {
            return code;
        }
    }

    private final ErrorCode errorCode;
    private final String message;

    OpentokError(ErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
