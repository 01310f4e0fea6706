// Stand-in for the realtime database SDK: markers that a write resolves against the stored value.
package com.google.firebase.database;

public class ServerValue {
    public static Object increment(long delta) {
        return new Increment(delta);
    }

    static final class Increment {
        final long delta;

        Increment(long delta) {
            this.delta = delta;
        }
    }
}
