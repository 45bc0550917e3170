package com.facebook.d;

/**
 * Stand-in for the Facebook SDK's Sharer, under the name the code imports (d.a_2).
 * Its nested a_3 is Sharer.Result, whose a() is getPostId.
 */
public interface a_2 {

    class a_3 {
        private final String postId;

        public a_3(String postId) {
            this.postId = postId;
        }

        public String a() {
            return postId;
        }
    }
}
