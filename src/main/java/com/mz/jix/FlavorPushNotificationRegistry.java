/*
 * Registers and unregisters the device for Firebase Cloud Messaging. enregister asks for the
 * instance ID asynchronously and, on success, hands the token to PushManager.postRegistration
 * tagged "gcm". deregister deletes the instance ID. Every exception, whether thrown at once or
 * inside the success callback, is caught and sent through JavaErrorReporter with send(false)
 * instead of propagating.
 */
package com.mz.jix;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.mz.jix.report.JavaErrorReporter;

final class FlavorPushNotificationRegistry implements PushNotificationRegistry {

    @Override
    public void enregister() {
        try {
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    // The listener runs after enregister has returned, so the outer try does not
                    // cover it and this block reports its failures itself.
                    try {
                        String token = instanceIdResult.getToken();
                        Core.logd("FCM: Token result: " + token);
                        PushManager.postRegistration(token, "gcm");
                    } catch (Exception e) {
                        JavaErrorReporter errorReporter = JavaErrorReporter.instance();
                        errorReporter.setCrashedInfo(e);
                        errorReporter.send(false);
                    }
                }
            });
        } catch (Exception e) {
            JavaErrorReporter errorReporter = JavaErrorReporter.instance();
            errorReporter.setCrashedInfo(e);
            errorReporter.send(false);
        }
    }

    @Override
    public void deregister() {
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (Exception e) {
            JavaErrorReporter errorReporter = JavaErrorReporter.instance();
            errorReporter.setCrashedInfo(e);
            errorReporter.send(false);
        }
    }
}
