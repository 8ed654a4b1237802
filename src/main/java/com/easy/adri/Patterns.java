package com.easy.adri;

import java.util.ArrayList;
import java.util.List;

/**
 * Small design patterns.
 */
public class Patterns {
    /** Observer pattern: an Observed object notifies every registered Observing. */
    public static class Observer {
        /** Receives the notifications of an Observed. */
        public interface Observing {
            void onNotification(Object o);
        }

        /** Keeps its observers and notifies them in registration order. */
        public static class Observed {
            private final List<Observing> mObservers = new ArrayList<>();

            /** Adds an observer. */
            public void registerObserving(Observing observing) {
                mObservers.add(observing);
            }

            /** Calls every registered observer with o. */
            public void sendNotification(Object o) {
                for (Observing observing : new ArrayList<>(mObservers)) {
                    observing.onNotification(o);
                }
            }
        }
    }
}
