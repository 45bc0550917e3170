package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.d;
import com.google.android.gms.common.api.e;
import com.google.android.gms.common.api.h;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google Play services' Games (b_2): d is Games.API, b SCOPE_GAMES, g Achievements,
 * i Leaderboards; a(client, webClientId) is getGamesServerAuthCode, b(client) signOut. The player's
 * Play Games sign-in, unlocked achievements, their steps and the submitted scores are kept here.
 */
public final class b_2 {

    public static final Api<Object> d = new Api<>("Games.API");
    public static final Scope b = new Scope("https://www.googleapis.com/auth/games");

    public static final Achievements g = new Achievements();
    public static final Leaderboards i = new Leaderboards();

    private static boolean signedIn;

    /** GamesOptions: c() gives its builder, whose a() builds it. */
    public static class a_2 {
        public static Builder c() {
            return new Builder();
        }

        public static final class Builder {
            public a_2 a() {
                return new a_2();
            }
        }
    }

    /** GetServerAuthCodeResult: a() is getCode. */
    public interface b extends h {
        String a();
    }

    public static boolean isSignedIn() {
        return signedIn;
    }

    public static void signIn() {
        signedIn = true;
    }

    public static e<b> a(d client, String webClientId) {
        // Status 4 unless the client is connected and a web client id is given; only on success is
        // a fresh code issued.
        final Status status = new Status(client.j() && webClientId != null ? Status.SUCCESS : 4);
        final String code = status.d() ? com.google.android.gms.auth.api.signin.GoogleSignInAccount.issueServerAuthCode() : null;
        return new e<b>(new b() {
            @Override
            public String a() {
                return code;
            }

            @Override
            public Status b() {
                return status;
            }
        });
    }

    public static e<Status> b(d client) {
        signedIn = false;
        client.g();
        return new e<>(new Status(Status.SUCCESS));
    }

    private static Intent screen(String name) {
        return new Intent().setClassName(SignInActivity.PLAY_SERVICES, GamesActivity.class.getName()).putExtra("screen", name);
    }

    public static final class Achievements {
        /** Achievement id → steps reached (unlocked: -1). */
        public final Map<String, Integer> state = new ConcurrentHashMap<>();

        public Intent a(d client) {
            return screen("achievements");
        }

        public void a(d client, String id) {
            state.put(id, -1);
        }

        /**
         * Steps add up with no total to reach, so an increment never unlocks; only a(client, id)
         * sets -1, after which increments are ignored.
         */
        public void a(d client, String id, int steps) {
            Integer reached = state.get(id);
            if (reached == null || reached >= 0) {
                state.put(id, (reached == null ? 0 : reached) + steps);
            }
        }
    }

    public static final class Leaderboards {
        /** Leaderboard id → best score submitted. */
        public final Map<String, Long> best = new ConcurrentHashMap<>();

        public Intent a(d client) {
            return screen("leaderboards");
        }

        public Intent a(d client, String leaderboardId) {
            return screen("leaderboard:" + leaderboardId);
        }

        /**
         * The larger score is kept whatever the leaderboard's sort order, and the client is never
         * checked.
         */
        public void a(d client, String leaderboardId, long score) {
            best.merge(leaderboardId, score, Math::max);
        }
    }
}
