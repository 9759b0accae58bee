/*
 * One shared holder whose getContext reads the HostApplication instance at each call instead of
 * storing a context.
 */
package platform;

import android.content.Context;

import app.host.HostApplication;

/**
 * Hands out the application context: the running HostApplication.
 */
public final class ContextHolder {
    private static final ContextHolder instance = new ContextHolder();

    private ContextHolder() {
    }

    public static ContextHolder getInstance() {
        return instance;
    }

    public Context getContext() {
        return HostApplication.getInstance();
    }
}
