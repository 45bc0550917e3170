package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's UnityPlayer, which loads the unity/ bridges in a real game.
 * It holds the game's Activity and keeps and prints each message that the bridges send back.
 */
public class UnityPlayer {

    public static Activity currentActivity;

    /** Every message sent, as "object.method message", in order. */
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String object, String method, String message) {
        String line = object + "." + method + " " + message;
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println(line);
    }
}
