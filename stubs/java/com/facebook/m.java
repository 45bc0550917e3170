package com.facebook;

/**
 * Stand-in for the Facebook SDK's GraphResponse, under the name the code imports (m).
 * a() is getError: null on success, else an error whose d() is getErrorMessage.
 */
public class m {

    /** Stand-in for FacebookRequestError (its name is never written by the code). */
    public static class FacebookRequestError {
        private final String message;

        FacebookRequestError(String message) {
            this.message = message;
        }

        public String d() {
            return message;
        }
    }

    private final FacebookRequestError error;

    m(String errorMessage) {
        error = errorMessage == null ? null : new FacebookRequestError(errorMessage);
    }

    public FacebookRequestError a() {
        return error;
    }
}
