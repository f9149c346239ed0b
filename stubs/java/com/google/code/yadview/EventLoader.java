/*
 * Stand-in for the yadview calendar library (not served by any registry): loads events from an
 * EventResource on a background thread and hands them back on the main thread. Requests made
 * before the thread starts wait in the queue.
 */
package com.google.code.yadview;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class EventLoader {
    public interface Callback {
        void loaded(List<Event> events);
    }

    private final EventResource resource;
    private final LinkedBlockingQueue<Runnable> requests = new LinkedBlockingQueue<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Thread thread;

    public EventLoader(EventResource resource) {
        this.resource = resource;
    }

    public void loadEventsInBackground(final int startJulianDay, final int numDays, final Callback callback) {
        requests.add(new Runnable() {
            @Override
            public void run() {
                final List<Event> events = resource.get(startJulianDay, numDays, null);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.loaded(events);
                    }
                });
            }
        });
    }

    public void startBackgroundThread() {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        requests.take().run();
                    }
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        }, "EventLoader");
        thread.setDaemon(true);
        thread.start();
    }

    public void stopBackgroundThread() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }
}
