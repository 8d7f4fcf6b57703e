package com.microsoft.azure.engagement.service;

/**
 * Tells LocationReporter when a session starts (the app comes to the foreground) and ends.
 */
final class SessionManager {

    private static final SessionManager instance = new SessionManager();

    static SessionManager getInstance() {
        return instance;
    }

    final void resume() {
        LocationReporter.getInstance().resume();
    }

    final void pause() {
        LocationReporter.getInstance().pause();
    }
}
