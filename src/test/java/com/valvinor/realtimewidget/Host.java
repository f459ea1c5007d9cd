package com.valvinor.realtimewidget;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;

import java.util.function.BooleanSupplier;

/** The host's part under Robolectric: the package as a device installs it, and the main looper run. */
public class Host {
    /** A device always has a signing certificate; this one matches no hash that UtilAds.proExist knows. */
    public static void install(Context ctx) throws Exception {
        PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
        info.signatures = new Signature[]{new Signature("0a0b0c0d")};
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    /** Runs the main looper until done holds or ms pass: AsyncTask work runs on real threads. */
    public static void idle(long ms, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
