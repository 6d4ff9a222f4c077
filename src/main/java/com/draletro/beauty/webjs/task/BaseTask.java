/*
 * Common base for tasks a web page requests. Each task gets its activity and listener at
 * construction, is configured with a parameter string, is then executed or cancelled, and returns
 * results through the listener.
 */
package com.draletro.beauty.webjs.task;

import android.app.Activity;

import org.json.JSONObject;

public abstract class BaseTask {
    Activity activity;
    TaskListener listener;

    BaseTask(Activity activity, TaskListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public abstract void setParams(String params);

    public abstract void execute();

    public abstract void cancel();

    public abstract int getType();

    public abstract boolean isSameTask(BaseTask other);


    public static interface TaskListener {
        public void onTaskFinished(boolean success, BaseTask task); // success : 是否成功获取数据
        public void onCallback(String method, JSONObject result, String callback);
    }
}
