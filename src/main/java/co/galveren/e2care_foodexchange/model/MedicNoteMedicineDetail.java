/*
 * Public-field holder linking an integer medic id to one detail string.
 */
package co.galveren.e2care_foodexchange.model;

public class MedicNoteMedicineDetail {
    public int medic_id;
    public String medic_detail;
}
