/*
 * Base task that wraps its source once in a replaying ConnectableObservable, so callers of
 * getObservable also receive every item already emitted. execute subscribes the task's own
 * subscriber, with work on the IO scheduler and delivery on the main thread, and then connects.
 */
package com.alsavex.messenger.rx;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;

public abstract class ReplayObservableTask<T> extends Task {

    public static final String TAG = ReplayObservableTask.class.getSimpleName();

    private ConnectableObservable<T> replayObservable;

    @Override
    protected void execute() {
        Subscriber<T> subscriber = createSubscriber2();
        getObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        // Connecting after subscribing lets the task's subscriber see the first item; the field is
        // non-null because getObservable just created it.
        replayObservable.connect();
    }

    abstract Observable<T> createSource();

    abstract Subscriber<T> createSubscriber2();

    public ConnectableObservable<T> getObservable() {
        if (replayObservable == null) {
            replayObservable = createReplayObservable();
        }
        return replayObservable;
    }

    private ConnectableObservable<T> createReplayObservable() {
        return createSource().replay();
    }

}
