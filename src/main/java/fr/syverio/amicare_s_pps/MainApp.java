/*
 * Keeps the running Application instance in a static field so that activities can start and stop
 * ChatService through it.
 */
package fr.syverio.amicare_s_pps;

import android.app.Application;
import android.content.Intent;

import tools.ChatService;

/**
 * Application : démarre et arrête le service de messagerie
 */
public class MainApp extends Application {
    private static MainApp instance;

    public static MainApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set when the process's Application is created, which happens before any of its
        // activities run.
        instance = this;
    }

    public void startChatService() {
        startService(new Intent(this, ChatService.class));
    }

    public void stopChatService() {
        stopService(new Intent(this, ChatService.class));
    }
}
