package com.kingja.loadsir.core;

import com.kingja.loadsir.callback.Callback;

/** Stand-in for LoadSir's Convertor: maps a result to the state to show. */
public interface Convertor<T> {
    Class<? extends Callback> map(T t);
}
