package com.google.android.gms.ads.initialization;

/** Stand-in for AdMob (no ad service here): the initialization status (carries nothing). */
public interface InitializationStatus {
}
