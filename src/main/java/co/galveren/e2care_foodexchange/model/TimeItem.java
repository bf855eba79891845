/*
 * Public-field holder for a single time value kept as a string.
 */
package co.galveren.e2care_foodexchange.model;

public class TimeItem {
    public String time;
}
