package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for Unity's player, a host program that can't be had here: the static currentActivity
 * the plug-in reads, and UnitySendMessage, through which the native stand-ins in stubs/native hand
 * on each delivery. Deliveries are printed and kept for tests to read.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static final List<String> deliveries = new CopyOnWriteArrayList<String>();

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        String delivery = gameObject + "." + methodName + "(" + message + ")";
        deliveries.add(delivery);
        System.out.println("native side received: " + delivery);
    }
}
