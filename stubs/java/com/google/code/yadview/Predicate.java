/*
 * Stand-in for the yadview calendar library (not served by any registry): a condition handed to
 * the event source while it loads. Written from this app's callers only, which use the type alone.
 */
package com.google.code.yadview;

public interface Predicate {
}
