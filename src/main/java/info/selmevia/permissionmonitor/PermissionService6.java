/*
 * On Marshmallow and above, while the overlay permission is missing, a background thread posts
 * message 0 every 1.5 s to a Handler on the main looper. That handler checks the permission and,
 * once it is granted, clears the overlay warning, starts BGService and sets a volatile flag. The
 * thread then sees the flag, posts message 1, and the handler stops the service stored in
 * App.service. With the permission already granted, or below Marshmallow, the service stops itself
 * at once. The thread and the handler share only static fields. startSelf launches the service
 * only below API 26.
 */
package info.selmevia.permissionmonitor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

public class PermissionService6 extends Service {

    /**
     * Set in onCreate to the running service; the handler uses it as the context for checks and
     * launches.
     */
    public static Context appContext;
    /**
     * At most one poller is meant to be live: startPolling interrupts any earlier thread before
     * replacing this reference.
     */
    private static Thread pollThread;
    /**
     * Written on the main thread by the handler and read by the poll thread, so it is volatile.
     * onCreate resets it.
     */
    private static volatile boolean backgroundServiceStarted;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this;

        // Reset so that a new instance polls again even if an earlier one succeeded.
        PermissionService6.backgroundServiceStarted = false;

        // Stored so that message 1 can stop this instance from the static handler.
        App.service = this;

        Log.d("netmon", "Permission Service 6 started");

        if (PermissionUtils.isMarshmallowOrAbove()) {
            if (PermissionUtils.canDrawOverlays(appContext) == false) {
                this.startPolling();
            }
            else {
                this.stopSelf();
            }
        }
        else {
            this.stopSelf();
        }
    }

    // Polls every 1.5 s until the overlay permission lets the background service start.
    private void startPolling() {
        // Interrupting ends the old thread's loop, without the stop message.
        PermissionService6.stopPolling();

        PermissionService6.pollThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (PermissionService6.backgroundServiceStarted == false) {
                    // The check itself runs on the main thread; this thread only sets the timing.
                    // For example, with a grant at 4 s, the tick at 4.5 s starts BGService, the
                    // flag is seen after the sleep that ends at 6.0 s, and message 1 follows.
                    PermissionService6.handler.sendEmptyMessage(0);

                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt returns without sending message 1, so this path does not
                        // stop the service.
                        return;
                    }
                }

                PermissionService6.handler.sendEmptyMessage(1);
            }
        });

        PermissionService6.pollThread.start();
    }

    public static void stopPolling() {
        try {
            if (PermissionService6.pollThread != null) {
                PermissionService6.pollThread.interrupt();
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed, which
        // reruns onCreate and its permission check.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Ends the poll thread so it stops posting to the handler after the service is gone.
        PermissionService6.stopPolling();

        Log.d("permission", "stop permissionService6");
    }

    public static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 0 means check and start, 1 means stop the host service; any other value is ignored.
            switch (msg.what) {
                case 0:
                    startBackgroundService();
                    break;
                case 1:
                    stopHostService();
                    break;
            }
        }

        private void stopHostService() {
            if (App.service != null) {
                App.service.stopSelf();
            }
        }

        private void startBackgroundService() {
            try {
                // Nothing happens before onCreate has set appContext.
                if (PermissionService6.appContext != null) {
                    if (PermissionUtils.canDrawOverlays(PermissionService6.appContext)) {
                        // Overlay is granted now: the overlay warning is cleared and BGService
                        // is started. The flag is set so the poll loop ends.
                        BGService.cancelOverlayWarningNotification(PermissionService6.appContext);

                        Intent intent = new Intent();
                        intent.setClass(PermissionService6.appContext, BGService.class);
                        BGService.startServiceCompat(PermissionService6.appContext, intent);
                        // The flag is set only after startServiceCompat returns without throwing,
                        // so a failed start is retried on the next tick.
                        PermissionService6.backgroundServiceStarted = true;
                    }
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    public static void startSelf(Context context) {
        Intent service = new Intent();
        service.setClass(context, PermissionService6.class);
        // On API 26 and above, this method starts nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(service);
        }
    }
}
