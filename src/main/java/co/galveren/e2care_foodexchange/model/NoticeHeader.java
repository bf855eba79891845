/*
 * Public-field holder for a single date string shown as a notice header.
 */
package co.galveren.e2care_foodexchange.model;

public class NoticeHeader {
    public String dateStr;
}
