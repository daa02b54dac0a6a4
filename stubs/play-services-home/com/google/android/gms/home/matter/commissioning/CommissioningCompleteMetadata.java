/*
 * Stand-in for Google Play services' Matter CommissioningCompleteMetadata (play-services-home is
 * not served): what the app's CommissioningService reports when a device is commissioned.
 */
package com.google.android.gms.home.matter.commissioning;

public final class CommissioningCompleteMetadata {

    private CommissioningCompleteMetadata() {}

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public CommissioningCompleteMetadata build() {
            return new CommissioningCompleteMetadata();
        }
    }
}
