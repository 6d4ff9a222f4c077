/*
 * Wraps a callback-style task as an RxJava Observable. On subscribe, toSource stores the emitter
 * on the task, ties disposal to cancel(), then calls execute(). The task answers once, through
 * onNext (one value plus completion) or through onError.
 */
package com.lemon.faceu.common.bitmap;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Cancellable;

/**
 * A callback-style task turned into an Observable: subscribing runs {@link #execute()}, the task
 * reports through {@link #onNext} / {@link #onError}, and disposing calls {@link #cancel()}.
 */
public abstract class ObservableTask<T> {
    private volatile ObservableEmitter<T> emitter;

    public abstract void execute();

    public abstract void cancel();

    protected void onNext(T value) {
        ObservableEmitter<T> e = emitter;
        if (e != null && !e.isDisposed()) {
            e.onNext(value);
            // A single value ends the stream. The emitter then reports itself disposed, so any
            // later onNext or onError call is dropped by the check above.
            e.onComplete();
        }
    }

    protected void onError(Throwable error) {
        ObservableEmitter<T> e = emitter;
        if (e != null && !e.isDisposed()) {
            e.onError(error);
        }
    }

    public static <T> Observable<T> toSource(final ObservableTask<T> task) {
        return Observable.create(new ObservableOnSubscribe<T>() {
            @Override
            public void subscribe(ObservableEmitter<T> e) {
                // This is set before execute, so callbacks fired synchronously inside execute
                // already reach this subscriber. A second subscription replaces the stored
                // emitter.
                task.emitter = e;
                e.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        task.cancel();
                    }
                });
                task.execute();
            }
        });
    }
}
