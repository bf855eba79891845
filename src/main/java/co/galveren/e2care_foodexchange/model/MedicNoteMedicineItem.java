/*
 * Public-field holder for a selectable medicine: integer id, name and a selected flag.
 */
package co.galveren.e2care_foodexchange.model;

public class MedicNoteMedicineItem {
    public int medic_id;
    public String medic_name;
    public boolean isSelected;
}
