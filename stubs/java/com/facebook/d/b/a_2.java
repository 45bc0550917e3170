package com.facebook.d.b;

/**
 * Stand-in for the Facebook SDK's GameRequestContent, under the name the code imports (d.b.a_2).
 * Nested c is Filters; nested b is the Builder: b(String) setMessage, a(String) setTitle,
 * a(c) setFilters, a() build.
 */
public class a_2 {

    public enum c {
        APP_USERS, APP_NON_USERS
    }

    private final String message;
    private final c filters;

    private a_2(b builder) {
        message = builder.message;
        filters = builder.filters;
    }

    /** The message, which a request needs (read by the stand-in's dialog). */
    public String message() {
        return message;
    }

    /** The recipients' filter, or null for none (read by the stand-in's dialog). */
    public c filters() {
        return filters;
    }

    public static class b {
        private String message;
        private c filters;

        public b b(String message) {
            this.message = message;
            return this;
        }

        public b a(String title) {
            return this;
        }

        public b a(c filters) {
            this.filters = filters;
            return this;
        }

        public a_2 a() {
            return new a_2(this);
        }
    }
}
