/*
 * Public-field holder pairing an allergy name with an integer type and sort order.
 */
package co.galveren.e2care_foodexchange.model;

public class AllergyItem {
    public int allergy_type;
    public String allergy_name;
    public int allergy_order;
}
