package com.naver.glink.android.sdk.base.event;

import com.squareup.otto.Bus;

/**
 * The SDK's one event bus. Otto calls it on the main thread.
 */
public class EventBusHolder {
    private static final Bus bus = new Bus();

    public static void post(Object event) {
        bus.post(event);
    }

    public static void register(Object subscriber) {
        bus.register(subscriber);
    }

    public static void unregister(Object subscriber) {
        bus.unregister(subscriber);
    }
}
