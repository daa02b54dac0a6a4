/*
 * Stand-in for Google Play services' Matter CommissioningClient (play-services-home is not served),
 * compiled with the app's main code. It plays Play services and the device in range
 * (Matter.setDeviceInRange): commissionDevice binds the CommissioningService the request names,
 * hands it that device's CommissioningRequestMetadata, and its Task ends with the service's answer:
 * an IntentSender (a broadcast of the result to the app's package) when it completes, the error
 * code as an exception when it reports an error, or an exception when there is no device, no
 * service to bind, or the bound service is no CommissioningService.
 */
package com.google.android.gms.home.matter.commissioning;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import com.google.android.gms.home.matter.Matter;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class CommissioningClient {

    /** Action of the broadcast the completed commissioning's IntentSender sends. */
    public static final String ACTION_COMMISSIONING_COMPLETE = "com.google.android.gms.home.matter.COMMISSIONING_COMPLETE";

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    public CommissioningClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<IntentSender> commissionDevice(CommissioningRequest request) {
        TaskCompletionSource<IntentSender> result = new TaskCompletionSource<>();
        CommissioningRequestMetadata device = Matter.getDeviceInRange();
        ComponentName service = request.getCommissioningService();
        if (device == null) {
            result.setException(new IllegalStateException("No Matter device in range"));
            return result.getTask();
        }
        if (service == null) {
            result.setException(new IllegalArgumentException("The request names no commissioning service"));
            return result.getTask();
        }
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                ServiceConnection self = this;
                if (!(binder instanceof CommissioningService.ServiceBinder)) {
                    settle(self, result, null, new IllegalStateException(service.flattenToShortString() + " is no CommissioningService"));
                    return;
                }
                ((CommissioningService.ServiceBinder) binder).request(device, new CommissioningService.Outcome() {
                    @Override
                    public void complete(CommissioningCompleteMetadata metadata) {
                        settle(self, result, new Intent(ACTION_COMMISSIONING_COMPLETE).setPackage(context.getPackageName()), null);
                    }

                    @Override
                    public void error(int code) {
                        settle(self, result, null, new IllegalStateException("Commissioning failed with error " + code));
                    }
                });
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                result.trySetException(new IllegalStateException("Commissioning service disconnected"));
            }
        };
        if (!context.bindService(new Intent().setComponent(service), connection, Context.BIND_AUTO_CREATE)) {
            result.setException(new IllegalStateException("Cannot bind " + service.flattenToShortString()));
        }
        return result.getTask();
    }

    /** On the main thread, as Play services answers: ends the Task with the outcome, then lets the service go. */
    private void settle(ServiceConnection connection, TaskCompletionSource<IntentSender> result, Intent done, Exception error) {
        main.post(() -> {
            try {
                if (error != null) {
                    result.trySetException(error);
                } else {
                    result.trySetResult(PendingIntent.getBroadcast(context, 0, done,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
                }
            } catch (RuntimeException e) {
                result.trySetException(e);
            } finally {
                context.unbindService(connection);
            }
        });
    }
}
