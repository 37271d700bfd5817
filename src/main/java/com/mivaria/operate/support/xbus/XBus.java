/*
 * Delivers each posted event to every registered subscriber, in registration order, on the
 * caller's thread, through the one shared instance from singleton(). The copy-on-write list lets
 * post iterate a snapshot while subscribers register or unregister, even from inside onEvent.
 */
package com.mivaria.operate.support.xbus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's event bus: what is posted goes to every registered subscriber.
 */
public class XBus {

    public interface Subscriber {
        void onEvent(Object event);
    }

    private static final XBus INSTANCE = new XBus();

    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();

    public static XBus singleton() {
        return INSTANCE;
    }

    public void register(Subscriber subscriber) {
        subscribers.add(subscriber);
    }

    public void unregister(Subscriber subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(Object event) {
        for (Subscriber subscriber : subscribers) {
            subscriber.onEvent(event);
        }
    }
}
