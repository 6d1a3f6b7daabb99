package com.zalvevik.gba;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.kdssa.sdk.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Service used to show an application notification and keep the
 * service in the foreground.
 */
public class EmulatorService extends Service {
    /**
     * Parameter types of Service#setForeground().
     */
    private static final Class[] setForegroundArgs = new Class[] {
        boolean.class
    };

    /**
     * Parameter types of Service#startForeground().
     */
    private static final Class[] startForegroundArgs = new Class[] {
        int.class, Notification.class
    };

    /**
     * Parameter types of Service#stopForeground().
     */
    private static final Class[] stopForegroundArgs = new Class[] {
        boolean.class
    };

    /**
     * Arguments to Service#setForeground().
     */
    private Object[] setForegroundArgValues = new Object[1];

    /**
     * Arguments to Service#startForeground().
     */
    private Object[] startForegroundArgValues = new Object[2];

    /**
     * Arguments to Service#stopForeground().
     */
    private Object[] stopForegroundArgValues = new Object[1];

    /**
     * Notification manager.
     */
    private NotificationManager notificationManager;

    /**
     * Method for Service#setForeground().
     */
    private Method setForegroundMethod;

    /**
     * Method for Service#startForeground().  This method is only
     * available at runtime under level 5 and later.
     */
    private Method startForegroundMethod;

    /**
     * Method for Service#stopForeground(). This method is only
     * available at runtime under level 5 and later.
     */
    private Method stopForegroundMethod;

    /**
     * Invokes a method reflectively, swallowing any exceptions.
     *
     * @param method Method to invoke.
     * @param args Arguments to pass.
     */
    private void invokeReflective(Method method, Object[] args) {
        // Errors from the invoked method are discarded, so failing to enter or leave the
        // foreground goes unnoticed.
        try {
            method.invoke(this, args);
        } catch (InvocationTargetException e) {
            // Disregard
        } catch (IllegalAccessException e) {
            // Disregard
        }
    }

    /**
     * Starts the service in the foreground.
     *
     * @param id Notification ID.
     * @param notification Notification object.
     */
    private void startForegroundCompat(int id, Notification notification) {
        // startForegroundMethod is non-null only when the lookup in onCreate found it.
        // setForeground does not display anything, so the notification is posted separately.
        if (startForegroundMethod != null) {
            // On Android 2.0+, use startForeground()
            startForegroundArgValues[0] = Integer.valueOf(id);
            startForegroundArgValues[1] = notification;
            invokeReflective(startForegroundMethod, startForegroundArgValues);
        } else {
            // Otherwise call setForeground() and  manually set the notification
            setForegroundArgValues[0] = Boolean.TRUE;
            invokeReflective(setForegroundMethod, setForegroundArgValues);
            notificationManager.notify(id, notification);
        }
    }

    /**
     * Stops the service in the foreground.
     *
     * @param id Notification ID to destroy.
     */
    private void stopForegroundCompat(int id) {
        // Passing true to stopForeground also removes the notification.
        if (stopForegroundMethod != null) {
            // On Android 2.0+, use stopForeground() and remove the notification
            stopForegroundArgValues[0] = Boolean.TRUE;
            invokeReflective(stopForegroundMethod, stopForegroundArgValues);
        } else {
            // Otherwise cancel the notification and call setForeground
            notificationManager.cancel(id);
            setForegroundArgValues[0] = Boolean.FALSE;
            invokeReflective(setForegroundMethod, setForegroundArgValues);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        /* Use reflection to get startForeground/stopForeground on
        Android 2.0 and later.  Otherwise, fall back to deprecated calls. */
        try {
            // getMethod finds the public methods inherited from Service. If either lookup fails,
            // both are cleared, so they are always used as a pair.
            startForegroundMethod = getClass().getMethod(
                "startForeground", startForegroundArgs);
            stopForegroundMethod = getClass().getMethod(
                "stopForeground", stopForegroundArgs);
        } catch (NoSuchMethodException e) {
            // Disregard
            startForegroundMethod = stopForegroundMethod = null;
            try {
                setForegroundMethod = getClass().getMethod(
                    "setForeground", setForegroundArgs);
            } catch (NoSuchMethodException e2) {
                // Disregard
            }
        }
    }

    @Override
    public void onDestroy() {
        // Uses the same notification ID as startForegroundCompat so the same notification is
        // removed.
        stopForegroundCompat(R.dimen.compat_button_padding_horizontal_material);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // Entry point on older platforms. onStartCommand is overridden without calling super, so
        // newer platforms do not also call this method.
        showForegroundNotification(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForegroundNotification(intent);
        // The system does not recreate the service after killing it unless it is started again.
        return START_NOT_STICKY;
    }

    /**
     * Shows the notification and puts the service in the foreground.
     */
    private void showForegroundNotification(Intent intent) {
        // Create an intent that will enable the notification to go
        // back into the emulator.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, // No request code
            new Intent(this, EmulatorActivity.class),
            0        // No flags
        );

        // Show the notification
        Notification notification = new NotificationCompat.Builder(this)
            .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
                ? R.attr.fontProviderPackage
                : R.attr.coordinatorLayoutStyle)
            .setContentTitle(getText(R.dimen.compat_button_inset_vertical_material))
            .setContentText(getText(R.dimen.compat_button_padding_horizontal_material))
            .setContentIntent(pendingIntent)
            .getNotification();

        // Start the service in the foreground
        startForegroundCompat(R.dimen.compat_button_padding_horizontal_material, notification);
    }
}
