/*
 * Stand-in for the yadview calendar library (not served by any registry): where a DayView gets
 * its events. Written from this app's callers only.
 */
package com.google.code.yadview;

import java.util.List;

public interface EventResource {
    List<Event> get(int startJulianDay, int numDays, Predicate continueLoading);

    int getEventAccessLevel(Event e);
}
