/*
 * Public-field holder for a medic entry: name, subtext and an integer order.
 */
package co.galveren.e2care_foodexchange.model;

public class MedicItem {
    public String medic_name;
    public String medic_subtext;
    public int medic_order;
}
