package com.belsaro.mdc.android.app;

import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.tasks.OnSuccessListener;
import com.belsaro.mdc.android.os.MdcHandler;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Success listener that holds the values captured for one current-location request and hands the
 * result to AppLocation.
 */
public final class _$$Lambda$AppLocation$QOdrCiLF2_NM_U03V0AxWjdiHVA implements OnSuccessListener {
    private final AppLocation appLocation;
    private final long firstValue;
    private final long secondValue;
    private final MdcHandler handler;
    private final FusedLocationProviderClient client;
    private final LocationCallback locationCallback;
    private final AtomicReference reference;
    private final AppLocation.LastLocationCallBack lastLocationCallBack;

    @Override
    public final void onSuccess(Object obj) {
        // The result is cast to Location. A null result passes through unchanged, because a cast
        // does not reject null.
        this.appLocation._lambda$getCurrentLocation$2$AppLocation(this.firstValue, this.secondValue, this.handler, this.client, this.locationCallback, this.reference, this.lastLocationCallBack, (Location) obj);
    }

    /**
     * Argument order must match the forwarding call in onSuccess. The two long values are
     * forwarded in the order they arrive here.
     */
    public _$$Lambda$AppLocation$QOdrCiLF2_NM_U03V0AxWjdiHVA(AppLocation appLocation, long firstValue, long secondValue, MdcHandler mdcHandler, FusedLocationProviderClient fusedLocationProviderClient, LocationCallback locationCallback, AtomicReference atomicReference, AppLocation.LastLocationCallBack lastLocationCallBack) {
        this.appLocation = appLocation;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.handler = mdcHandler;
        this.client = fusedLocationProviderClient;
        this.locationCallback = locationCallback;
        this.reference = atomicReference;
        this.lastLocationCallBack = lastLocationCallBack;
    }
}
