/*
 * Abstract base that holds a delegate Downloader.Listener; subclasses implement onFinish
 * themselves.
 */
package ru.calriria.m.downloader;

public abstract class ListenerStub<T> implements Downloader.Listener<T> {

    protected final Downloader.Listener<T> delegate;

    public ListenerStub(Downloader.Listener<T> delegate) {
        this.delegate = delegate;
    }

}
