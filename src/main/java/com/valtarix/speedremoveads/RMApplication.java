/*
 * Runs at application start: it schedules one task on a dedicated background thread, to run after
 * a one-second delay, and registers an activity lifecycle callback.
 */
package com.valtarix.speedremoveads;

import OooO00o.OooO00o_2;

import OooO0OO.OooO0OO_2;

import OooO0o0.OooO;

import android.os.Handler;
import android.os.HandlerThread;

import androidx.multidex.MultiDexApplication;

public class RMApplication extends MultiDexApplication {

    @Override
    public final void onCreate() {
        super.onCreate();

        // Deferred startup work runs on its own background thread.
        HandlerThread handlerThread = new HandlerThread(OooO00o_2.OooO0O0("", ""));
        // The thread must be started before getLooper, or no looper exists to post to.
        handlerThread.start();
        new Handler(
                handlerThread.getLooper()).postDelayed(new OooO0OO_2(this, 2), 1000L);

        registerActivityLifecycleCallbacks(new OooO());
    }
}
