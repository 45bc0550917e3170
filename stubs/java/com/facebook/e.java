package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK's CallbackManager, under the name the code imports (e).
 * a(int, int, Intent) is onActivityResult; e.a_2.a() is CallbackManager.Factory.create().
 * The stand-in's login, game request and share calls answer their callbacks directly, so no
 * activity result is ever theirs: a(...) returns false.
 */
public interface e {

    boolean a(int requestCode, int resultCode, Intent data);

    class a_2 {

        public static e a() {
            return new e() {
                @Override
                public boolean a(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
