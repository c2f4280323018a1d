// Stand-in for Google Mobile Ads SDK RewardItem (not served here): a reward of 1.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
    RewardItem() {
    }

    public int getAmount() {
        return 1;
    }
}
