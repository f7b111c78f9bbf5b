/*
 * Forwards three static calls to OpenUDID_manager: init syncs it with a context, isInitialized
 * reports its state, and getOpenUdid returns its identifier.
 */
package com.zaltetro.lib;

import android.content.Context;

import org.OpenUDID.OpenUDID_manager;

import java.util.HashMap;
import java.util.Map;

/**
 * The simple chat app's name for OpenUDID_manager: the installation identifier.
 */
public class FrequencyCounter {

    final Map<String, Integer> counts = new HashMap<String, Integer>();

    public static void init(Context context) { OpenUDID_manager.sync(context); }
    public static boolean isInitialized() { return OpenUDID_manager.isInitialized(); }
    public static String getOpenUdid() { return OpenUDID_manager.getOpenUDID(); }
}
