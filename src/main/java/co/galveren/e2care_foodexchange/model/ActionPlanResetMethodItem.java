/*
 * Public-field holder for a reset method: method text, solution id, and disabled and selected
 * flags.
 */
package co.galveren.e2care_foodexchange.model;

public class ActionPlanResetMethodItem {
    public String method;
    public String solution_id;
    public boolean isDisabled;
    public boolean isSelected;
}
