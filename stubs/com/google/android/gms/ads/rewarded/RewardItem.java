/* Stand-in for the AdMob SDK: the reward that a rewarded ad grants. */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
