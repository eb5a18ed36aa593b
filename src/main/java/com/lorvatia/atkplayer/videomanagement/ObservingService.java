package com.lorvatia.atkplayer.videomanagement;

import java.util.Hashtable;
import java.util.Observable;
import java.util.Observer;

/**
 * Hands each posted notification to the observers registered for its name, on the posting thread.
 */
public class ObservingService {
    private static ObservingService mObservingService = null;
    private Hashtable<String, Notification> notifications = new Hashtable<String, Notification>();

    private static class Notification extends Observable {
        void post(Object info) {
            setChanged();
            notifyObservers(info);
        }
    }

    public static synchronized ObservingService getObservingService() {
        if(mObservingService == null){
            mObservingService = new ObservingService();
        }
        return mObservingService;
    }

    private synchronized Notification getNotification(String name) {
        Notification n = notifications.get(name);
        if(n == null) {
            n = new Notification();
            notifications.put(name, n);
        }
        return n;
    }

    /**
     * An observer added twice for the same name is called once.
     */
    public void addObserver(String name, Observer observer) {
        getNotification(name).addObserver(observer);
    }

    public void postNotification(String name, Object info) {
        getNotification(name).post(info);
    }
}
