package com.zalvotec.classes;

/** Receives an event about one item */
public interface GeneralListener<T> {

    void onEvent(T item);
}
