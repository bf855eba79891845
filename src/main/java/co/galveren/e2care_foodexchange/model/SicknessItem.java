/*
 * Public-field holder for a sickness name, its date string and an integer order.
 */
package co.galveren.e2care_foodexchange.model;

public class SicknessItem {
    public String sickness_name;
    public String sickness_date;
    public int sickness_order;
}
