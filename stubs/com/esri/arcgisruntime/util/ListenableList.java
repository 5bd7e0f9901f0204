// Stand-in for the ArcGIS Runtime class com.esri.arcgisruntime.util.ListenableList, written from the
// app's calls (used as a MutableList: add, addAll, remove, clear, get, size, contains, iterator with
// remove, forEach). Its owner hears of each element added and removed. An element sits in one list
// at a time: adding one that is already in a list throws "Object already owned".
package com.esri.arcgisruntime.util;

import com.esri.arcgisruntime.ArcGISRuntimeException;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public class ListenableList<E> extends AbstractList<E> implements RandomAccess {

    private static final Map<Object, WeakReference<ListenableList<?>>> OWNERS = new WeakHashMap<>();

    private final List<E> elements = new ArrayList<>();
    private final transient Consumer<E> onAdded;
    private final transient Consumer<E> onRemoved;

    public ListenableList(Consumer<E> onAdded, Consumer<E> onRemoved) {
        this.onAdded = onAdded;
        this.onRemoved = onRemoved;
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public void add(int index, E element) {
        if (element == null) {
            throw new IllegalArgumentException("Parameter element must not be null");
        }
        synchronized (OWNERS) {
            WeakReference<ListenableList<?>> owner = OWNERS.get(element);
            if (owner != null && owner.get() != null) {
                throw new ArcGISRuntimeException("Object already owned");
            }
            OWNERS.put(element, new WeakReference<>(this));
        }
        elements.add(index, element);
        modCount++;
        if (onAdded != null) {
            onAdded.accept(element);
        }
    }

    @Override
    public E remove(int index) {
        E element = elements.remove(index);
        modCount++;
        synchronized (OWNERS) {
            OWNERS.remove(element);
        }
        if (onRemoved != null) {
            onRemoved.accept(element);
        }
        return element;
    }

    @Override
    public E set(int index, E element) {
        E old = remove(index);
        add(index, element);
        return old;
    }
}
