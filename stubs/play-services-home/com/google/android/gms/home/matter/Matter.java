/*
 * Stand-in for Google Play services' Matter API entry point (play-services-home is not served),
 * compiled with the app's main code. It holds only what the app calls, plus the one thing the
 * stand-in needs in place of a real phone: the Matter device in range, which tests (and the start)
 * put there. Play services and that device together are what CommissioningClient plays.
 */
package com.google.android.gms.home.matter;

import android.content.Context;
import com.google.android.gms.home.matter.commissioning.CommissioningClient;
import com.google.android.gms.home.matter.commissioning.CommissioningRequestMetadata;

public final class Matter {

    private static volatile CommissioningRequestMetadata deviceInRange;

    private Matter() {}

    public static CommissioningClient getCommissioningClient(Context context) {
        return new CommissioningClient(context);
    }

    /** Stand-in only: the device a commissioning finds (its passcode, ids and address); null for none. */
    public static void setDeviceInRange(CommissioningRequestMetadata device) {
        deviceInRange = device;
    }

    /** Stand-in only: the device in range, or null. */
    public static CommissioningRequestMetadata getDeviceInRange() {
        return deviceInRange;
    }
}
