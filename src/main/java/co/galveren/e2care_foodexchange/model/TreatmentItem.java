package co.galveren.e2care_foodexchange.model;

/**
 * Public-field holder for a treatment name, its start and end date strings and an order.
 */
public class TreatmentItem {
    public String treatment_name;
    public String start_date;
    public String end_date;
    public int treatment_order;
}
