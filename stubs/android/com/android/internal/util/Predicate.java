// Stand-in for the Android framework's internal Predicate interface, which Fresco 0.14.1 uses and android-all 35 no longer holds.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
