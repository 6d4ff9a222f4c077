/*
 * Sub-core registered with AppContext that wires app-level event handling. onInit registers
 * listeners on the event bus and a system connectivity receiver. onRelease removes them, cancels
 * the booter alarm and posts a UserPresenceEvent with 0. The connectivity receiver turns each
 * broadcast into a NetworkStateChangeEvent, which reaches the failed-log uploader, an EventHandler
 * and AppContext's network-state listener. The constructor only builds the background and
 * start-main listeners, so nothing is registered until onInit.
 */
package com.draletro.beauty.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.lemon.faceu.common.core.AppContext;
import com.lemon.faceu.common.core.SubCore;
import com.lemon.faceu.common.core.SubCoreHost;
import com.lemon.app.display.NetworkStatus;
import com.lemon.faceu.common.events.NetworkStateChangeEvent;
import com.lemon.faceu.common.events.StartMainActivityEvent;
import com.lemon.faceu.common.events.UserPresenceEvent;
import com.lemon.faceu.sdk.event.Event;
import com.lemon.faceu.sdk.event.EventBus;
import com.lemon.faceu.sdk.event.EventListener;
import com.lemon.faceu.sdk.thread.TaskExecutor;
import com.lemon.faceu.sdk.utils.Logger;
import com.draletro.beauty.booter.BooterReceiver;
import com.draletro.beauty.mainpage.MainActivity;
import com.lemon.share.ShareEventHandler;
import com.tencent.bugly.crashreport.CrashReport;

public class SubCoreAppHolder implements SubCore {
    private EventListener backgroundListener;
    private EventHandler networkListener;
    private FailedLogUploader failedLogUploader;
    // Posts each connectivity change: 1 connected, 0 not.
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkStateChangeEvent event = new NetworkStateChangeEvent();
            event.networkState = NetworkStatus.instance.isConnected() ? 1 : 0;
            EventBus.getInstance().post(event);
        }
    };
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private static SubCoreAppHolder instance;

    SubCoreAppHolder() {
        instance = this;
        backgroundListener = new EventListener() {

            @Override
            public boolean onEvent(Event event) {
                // Cache cleaning is handed to TaskExecutor under the name background_check instead
                // of running on the thread that delivers GoBackgroundEvent.
                TaskExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        new CacheCleaner().start();
                    }
                }, "background_check");
                return false;
            }
        };
        startMainListener = new EventListener() {
            @Override
            public boolean onEvent(Event event) {
                StartMainActivityEvent startMainActivityEvent = (StartMainActivityEvent) event;
                Intent mainactivity_intent = new Intent(startMainActivityEvent.context, MainActivity.class);
                mainactivity_intent.putExtra("launch_case", startMainActivityEvent.targetTab);
                // NEW_TASK lets the event's context start the activity even when it is not an
                // Activity. CLEAR_TOP brings an existing MainActivity forward by closing the
                // activities above it.
                mainactivity_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Together with the launch_case extra carrying the event's targetTab, this marks
                // the launch as coming from a StartMainActivityEvent.
                mainactivity_intent.putExtra("is_from_start_event", true);
                startMainActivityEvent.context.startActivity(mainactivity_intent);
                return false;
            }
        };
    }


    @Override
    public void onInit(SubCoreHost host) {
        Logger.i("SubCoreApp", "init");
        //更新CrashReport相关配置
        CrashReport.setUserId(AppContext.getInstance().getAccount().getUid());

        // 监听网络状态改变
        failedLogUploader = new FailedLogUploader();
        networkListener = new EventHandler();
        // Three listeners share this event type, and onRelease unregisters each of them.
        EventBus.getInstance().register("NetworkStateChangeEvent", failedLogUploader);
        EventBus.getInstance().register("NetworkStateChangeEvent", networkListener);
        EventBus.getInstance().register("NetworkStateChangeEvent", AppContext.getInstance().getNetworkStateListener());
        // The receiver is registered on AppContext's context, and onRelease unregisters it from
        // the same context.
        AppContext.getInstance().getContext().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        EventBus.getInstance().register("StartMainActivityEvent", startMainListener);
        EventBus.getInstance().register("GoBackgroundEvent", backgroundListener);
        ShareEventHandler.register(AppContext.getInstance().getContext());
    }

    /**
     * Assigned in the constructor and registered for StartMainActivityEvent in onInit.
     */
    private EventListener startMainListener;


    @Override
    public void onRelease() {
        Logger.i("SubCoreApp", "release");
        EventBus.getInstance().unregister("GoBackgroundEvent", backgroundListener);
        EventBus.getInstance().unregister("NetworkStateChangeEvent", failedLogUploader);
        EventBus.getInstance().unregister("NetworkStateChangeEvent", networkListener);
        AppContext.getInstance().getContext().unregisterReceiver(networkReceiver);
        // Unregistered only while AppContext still returns a listener.
        if (AppContext.getInstance().getNetworkStateListener() != null) {
            EventBus.getInstance().unregister("NetworkStateChangeEvent", AppContext.getInstance().getNetworkStateListener());
        }
        EventBus.getInstance().unregister("StartMainActivityEvent", startMainListener);
        ShareEventHandler.unregister();
        BooterReceiver.AlarmReceiver.cancelAlarm(AppContext.getInstance().getContext());
        // Posted as the last teardown step, after the listeners, receiver, share handler and alarm
        // are released.
        EventBus.getInstance().post(new UserPresenceEvent(0));
    }


}
