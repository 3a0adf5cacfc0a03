// Stand-in for the Unity engine's UnityPlayer: the game is not here, so each message sent to it
// is printed and kept in order, for the example and the tests to read.
package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {
    /** Every message received, as "gameObject.method:message". */
    public static final List<String> messages = new CopyOnWriteArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String received = gameObject + "." + method + ":" + message;
        System.out.println("Unity received " + received);
        messages.add(received);
    }
}
