package com.drameza.kus.sesleri.kicauburung.canto.de.passaros;

import android.os.Binder;

/**
 * Hands a service to the clients bound to it in the same process.
 */
public class LocalServiceBinder<T> extends Binder
{
    private final T service;

    public LocalServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
