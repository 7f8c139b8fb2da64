/*
 * Resolves a named flag's value from the first source that applies: a non-null override from the
 * caller, then the default when FlagConfig.current is null, then the cached value on the main
 * thread, and otherwise the flag's loader. Off the main thread, each resolve first refreshes the
 * cached value of every flag in MeasurementFlags.ALL_FLAGS and then calls this flag's own loader
 * directly. Reads and writes of cachedValue happen under the shared static globalLock.
 */
package app.core;

public final class LazyFlag {
    public static final Object globalLock = new Object();
    public final Object instanceLock = new Object();
    /**
     * A worker-thread refresh writes this field for every flag; null means nothing was loaded, and
     * the default is returned in its place.
     */
    public volatile Object cachedValue = null;
    public final String name;
    public final Object defaultValue;
    public final FlagValueSource loader;

    public LazyFlag(String name, Object defaultValue, FlagValueSource loader) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.loader = loader;
    }

    public final Object resolve(Object override) {
        synchronized (this.instanceLock) {
        }
        if (override != null) {
            return override;
        }
        if (FlagConfig.current == null) {
            return this.defaultValue;
        }
        synchronized (globalLock) {
            // On the main thread only the cached value is used; refreshing happens on workers.
            if (ThreadChecker.instance.isMainThread()) {
                return this.cachedValue == null ? this.defaultValue : this.cachedValue;
            }
        }
        try {
            // If a loader throws IllegalStateException, that flag's cached value becomes null; a
            // SecurityException ends the refresh for the remaining flags, but resolution still
            // goes on.
            for (LazyFlag lazyFlag : MeasurementFlags.ALL_FLAGS) {
                if (ThreadChecker.instance.isMainThread()) {
                    throw new IllegalStateException("Refreshing flag cache must be done on a worker thread.");
                }
                Object loaded = null;
                try {
                    FlagValueSource valueLoader = lazyFlag.loader;
                    if (valueLoader != null) {
                        loaded = valueLoader.value();
                    }
                } catch (IllegalStateException ignored) {
                }
                synchronized (globalLock) {
                    lazyFlag.cachedValue = loaded;
                }
            }
        } catch (SecurityException ignored) {
        }
        // The refreshed cache is not read here; the loader is called again, and the default is
        // returned if there is no loader or it throws either exception.
        FlagValueSource valueLoader = this.loader;
        if (valueLoader == null) {
            return this.defaultValue;
        }
        try {
            return valueLoader.value();
        } catch (IllegalStateException ignored) {
            return this.defaultValue;
        } catch (SecurityException ignored) {
            return this.defaultValue;
        }
    }
}
