/*
 * Keeps the single service given at construction and returns that same instance, typed as T, from
 * every getService call.
 */
package com.Syneza.Twain.Songs;

import android.app.Service;
import android.os.Binder;

/**
 * Hands the service to a client bound in the same process.
 */
public class ServiceBinder<T extends Service> extends Binder {
    private final T service;

    ServiceBinder(T service) {
        this.service = service;
    }

    T getService() {
        return service;
    }
}
