/*
 * Runs camera-layer work on one background HandlerThread, created when getInstance is first called
 * and never quit here. Callers register a handler under a key; send posts a what/arg1 message only
 * if some key contains that code. On delivery, the handler is looked up again, so if it was
 * unregistered in the meantime, the message is dropped silently.
 */
package com.lm.camerabase.common.message;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.lm.camerabase.utils.KeyedMessageRef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One background thread for camera-layer work: a message goes to the handler that registered the
 * code range its what falls in.
 */
public class MessageCenter {
    public interface MessageHandler {
        boolean handleMessage(Message msg);
    }

    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile MessageCenter instance;

    private final Map<KeyedMessageRef<Integer>, MessageHandler> handlers = new ConcurrentHashMap<>();
    private final Handler handler;

    private MessageCenter() {
        HandlerThread thread = new HandlerThread("camera-message-center");
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                MessageHandler target = find(msg.what);
                if (target != null) {
                    // The boolean the target returns is ignored.
                    target.handleMessage(msg);
                }
            }
        };
    }

    public static MessageCenter getInstance() {
        if (instance == null) {
            synchronized (MessageCenter.class) {
                if (instance == null) {
                    instance = new MessageCenter();
                }
            }
        }
        return instance;
    }

    public void register(KeyedMessageRef<Integer> key, MessageHandler messageHandler) {
        // Registering under an equal key replaces that key's handler.
        handlers.put(key, messageHandler);
    }

    public void unregister(KeyedMessageRef<Integer> key) {
        handlers.remove(key);
    }

    public boolean send(int what, int arg1) {
        if (find(what) == null) {
            return false;
        }
        // arg2 is always 0. A false result comes from sendMessage, e.g. when the looper is no
        // longer running.
        return handler.sendMessage(handler.obtainMessage(what, arg1, 0));
    }

    /**
     * Returns the first matching entry in ConcurrentHashMap iteration order, so if several keys
     * contain the same code, which one wins is not fixed.
     */
    private MessageHandler find(int what) {
        for (Map.Entry<KeyedMessageRef<Integer>, MessageHandler> entry : handlers.entrySet()) {
            if (entry.getKey().contains(what)) {
                return entry.getValue();
            }
        }
        return null;
    }
}
