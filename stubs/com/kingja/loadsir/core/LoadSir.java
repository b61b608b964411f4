package com.kingja.loadsir.core;

import com.kingja.loadsir.callback.Callback;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for LoadSir's LoadSir: a set of page states (plus the one shown first) that targets are registered with; one set is the process-wide default. */
public class LoadSir {
    private static LoadSir defaultLoadSir = new LoadSir(new Builder());
    private final Builder builder;

    private LoadSir(Builder builder) {
        this.builder = builder;
    }

    public static LoadSir getDefault() {
        return defaultLoadSir;
    }

    public static Builder beginBuilder() {
        return new Builder();
    }

    // The target is a View or an Activity (its content view); it is wrapped and shows the default state.
    public LoadService register(Object target, Callback.OnReloadListener listener) {
        return register(target, listener, null);
    }

    public <T> LoadService register(Object target, Callback.OnReloadListener listener, Convertor<T> convertor) {
        return new LoadService<>(target, listener, convertor, builder.callbacks, builder.defaultCallback);
    }

    public static class Builder {
        private final Map<Class<? extends Callback>, Callback> callbacks = new HashMap<>();
        private Class<? extends Callback> defaultCallback;

        public Builder addCallback(Callback callback) {
            callbacks.put(callback.getClass(), callback);
            return this;
        }

        public Builder setDefaultCallback(Class<? extends Callback> callback) {
            defaultCallback = callback;
            return this;
        }

        public void commit() {
            defaultLoadSir = new LoadSir(this);
        }

        public LoadSir build() {
            return new LoadSir(this);
        }
    }
}
