/*
 * Stand-in for the yadview calendar library (not served by any registry): one calendar event.
 * Written from this app's callers only.
 */
package com.google.code.yadview;

public class Event {
    private long id;
    private int color;
    private String title;
    private boolean allDay;
    private boolean amicare;
    private int startDay;
    private int endDay;
    private int startTime;
    private int endTime;
    private long startMillis;
    private long endMillis;

    public void setId(long id) { this.id = id; }
    public void setColor(int color) { this.color = color; }
    public void setTitle(String title) { this.title = title; }
    public void setAllDay(boolean allDay) { this.allDay = allDay; }
    /** Marks an appointment of the app, as against another event. */
    public void setAmicare(boolean amicare) { this.amicare = amicare; }
    /** Julian days. */
    public void setStartDay(int startDay) { this.startDay = startDay; }
    public void setEndDay(int endDay) { this.endDay = endDay; }
    /** Minutes since midnight. */
    public void setStartTime(int startTime) { this.startTime = startTime; }
    public void setEndTime(int endTime) { this.endTime = endTime; }
    public void setStartMillis(long startMillis) { this.startMillis = startMillis; }
    public void setEndMillis(long endMillis) { this.endMillis = endMillis; }
    public long getStartMillis() { return startMillis; }

    boolean covers(int julianDay) { return startDay <= julianDay && julianDay <= endDay; }
    String title() { return title; }
    int color() { return color; }
    int startTime() { return startTime; }
    int endTime() { return endTime; }
}
