/*
 * Stand-in for Google Play services' Matter CommissioningRequest (play-services-home is not
 * served): names the app's CommissioningService that a commissioning hands the device to.
 */
package com.google.android.gms.home.matter.commissioning;

import android.content.ComponentName;

public final class CommissioningRequest {

    private final ComponentName commissioningService;

    private CommissioningRequest(ComponentName commissioningService) {
        this.commissioningService = commissioningService;
    }

    public static Builder builder() {
        return new Builder();
    }

    public ComponentName getCommissioningService() {
        return commissioningService;
    }

    public static final class Builder {
        private ComponentName commissioningService;

        public Builder setCommissioningService(ComponentName commissioningService) {
            this.commissioningService = commissioningService;
            return this;
        }

        public CommissioningRequest build() {
            return new CommissioningRequest(commissioningService);
        }
    }
}
