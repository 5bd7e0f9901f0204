// Helper of the ArcGIS Runtime stand-in (no class of the library): a ListenableFuture whose work is
// already done when it is handed out, with its value or its failure.
package com.esri.arcgisruntime.internal.standin;

import com.esri.arcgisruntime.concurrent.ListenableFuture;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public final class CompletedFuture<V> implements ListenableFuture<V> {

    private final V value;
    private final Throwable failure;

    private CompletedFuture(V value, Throwable failure) {
        this.value = value;
        this.failure = failure;
    }

    public static <V> CompletedFuture<V> of(V value) {
        return new CompletedFuture<>(value, null);
    }

    public static <V> CompletedFuture<V> failed(Throwable failure) {
        return new CompletedFuture<>(null, failure);
    }

    @Override
    public void addDoneListener(Runnable listener) {
        UiThread.post(listener);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public V get() throws ExecutionException {
        if (failure != null) {
            throw new ExecutionException(failure);
        }
        return value;
    }

    @Override
    public V get(long timeout, TimeUnit unit) throws ExecutionException {
        return get();
    }
}
