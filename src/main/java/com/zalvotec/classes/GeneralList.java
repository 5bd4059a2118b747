package com.zalvotec.classes;

import android.view.View;

import java.util.List;

/**
 * A list view of items.
 * T - the type of the items added, U - the object that keeps track of the views of one item,
 * V - the type of the items read back.
 */
public interface GeneralList<T,U,V> {

    V get(int pos);

    void add(T item);

    void add(int position, T item);

    void setItems(List<T> items);

    void remove(T item);

    void remove(int pos);

    void clear();

    int size();

    U onCreateItemView(View view);
}
