/*
 * Binds to the Play services advertising-id service, waits for its binder and asks it for the id
 * through a raw Binder transaction. The caller blocks on a one-slot queue that the connection
 * callback fills. Once binding succeeds, the service is unbound on every path.
 */
package com.solnevik.core.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 从 Google Play 服务读取广告 id（GAID）；须在子线程调用，服务不存在时抛出异常
 */
public class AdvertisingIdClient {
    private static final String GMS_PACKAGE = "com.google.android.gms";
    private static final String ID_SERVICE = "com.google.android.gms.ads.identifier.service.START";
    private static final String ID_INTERFACE = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    public static String getGoogleAdId(Context context) throws Exception {
        // Connection callbacks arrive on the main thread, so blocking there on the queue would
        // keep the binder from ever arriving.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        }
        // Throws NameNotFoundException when Play services is not installed, before any binding is
        // tried.
        context.getPackageManager().getPackageInfo(GMS_PACKAGE, 0);

        LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent(ID_SERVICE).setPackage(GMS_PACKAGE);
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play connection failed");
        }
        try {
            // Waits up to ten seconds; a null means the service never connected.
            IBinder binder = binders.poll(10, TimeUnit.SECONDS);
            if (binder == null) {
                throw new IOException("Google Play service timed out");
            }
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(ID_INTERFACE);
                binder.transact(1, data, reply, 0);
                // Rethrows any exception the service wrote into the reply before the id string is
                // read.
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        } finally {
            context.unbindService(connection);
        }
    }
}
