/*
 * Stand-in for Google Play services' Matter CommissioningService (play-services-home is not
 * served), compiled with the app's main code. The app's bound service builds one with a Callback
 * and returns asBinder() from onBind; CommissioningClient (standing for Play services) binds that
 * service, hands the request through the binder, and the callback's answer, sendCommissioningComplete
 * or sendCommissioningError, goes back to the commissioning that asked.
 */
package com.google.android.gms.home.matter.commissioning;

import android.content.Context;
import android.os.Binder;
import android.os.IBinder;

public final class CommissioningService {

    public interface Callback {
        void onCommissioningRequested(CommissioningRequestMetadata metadata);
    }

    /** The commissioning waiting for this service's answer. */
    interface Outcome {
        void complete(CommissioningCompleteMetadata metadata);

        void error(int code);
    }

    /** What Play services reaches through the binder the app's service returns from onBind. */
    final class ServiceBinder extends Binder {
        void request(CommissioningRequestMetadata metadata, Outcome outcome) {
            synchronized (CommissioningService.this) {
                pending = outcome;
            }
            callback.onCommissioningRequested(metadata);
        }
    }

    private final Callback callback;
    private final ServiceBinder binder = new ServiceBinder();
    private Outcome pending;

    private CommissioningService(Callback callback) {
        this.callback = callback;
    }

    public IBinder asBinder() {
        return binder;
    }

    public void sendCommissioningComplete(CommissioningCompleteMetadata metadata) {
        Outcome outcome = take();
        if (outcome != null) outcome.complete(metadata);
    }

    public void sendCommissioningError(int code) {
        Outcome outcome = take();
        if (outcome != null) outcome.error(code);
    }

    /** Each request is answered once. */
    private synchronized Outcome take() {
        Outcome outcome = pending;
        pending = null;
        return outcome;
    }

    public static final class Builder {
        private Callback callback;

        public Builder(Context context) {
        }

        public Builder setCallback(Callback callback) {
            this.callback = callback;
            return this;
        }

        public CommissioningService build() {
            if (callback == null) throw new IllegalStateException("CommissioningService needs a Callback");
            return new CommissioningService(callback);
        }
    }
}
