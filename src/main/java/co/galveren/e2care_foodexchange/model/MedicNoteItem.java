/*
 * Public-field holder for a note message with start and end date strings and an order.
 */
package co.galveren.e2care_foodexchange.model;

public class MedicNoteItem {
    public String message;
    public String start_date;
    public String end_date;
    public int alert_order;
}
