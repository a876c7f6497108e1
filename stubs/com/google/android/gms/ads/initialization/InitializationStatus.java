/* Stand-in for the AdMob SDK: what initialisation hands its listener. */
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
