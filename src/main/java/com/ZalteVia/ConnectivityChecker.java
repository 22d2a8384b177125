/*
 * Reaches the process's Application by calling ActivityThread.currentApplication through
 * reflection, then asks its ConnectivityManager for the active network.
 */
package com.ZalteVia;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. It needs no Context from its callers: it asks
 * the application that the process runs.
 */
public class ConnectivityChecker {
    public static boolean isConnected()
    {
        try
        {
            // Any reflection failure or runtime error, such as a null context, makes isConnected
            // answer false.
            Context context = (Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            // getActiveNetworkInfo is null when no network is active.
            return info != null && info.isConnected();
        }
        catch (ReflectiveOperationException | RuntimeException e)
        {
            return false;
        }
    }
}
