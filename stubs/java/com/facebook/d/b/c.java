package com.facebook.d.b;

import android.net.Uri;

/**
 * Stand-in for the Facebook SDK's ShareLinkContent, under the name the code imports (d.b.c).
 * Nested a_2 is the Builder: a(Uri) setContentUrl, a() build.
 */
public class c {

    private final Uri contentUrl;

    private c(Uri contentUrl) {
        this.contentUrl = contentUrl;
    }

    /** The shared link (read by the stand-in's dialog). */
    public Uri contentUrl() {
        return contentUrl;
    }

    public static class a_2 {
        private Uri contentUrl;

        public a_2 a(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public c a() {
            return new c(contentUrl);
        }
    }
}
