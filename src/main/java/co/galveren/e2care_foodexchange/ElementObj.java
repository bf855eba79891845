package co.galveren.e2care_foodexchange;

/**
 * One nutrient row of the food detail page: its name, its amount and the amount as display text
 * with the unit (e.g. "10.00g").
 */
public class ElementObj {
    private int icon;
    private String name;
    private float value;
    private String quantity;

    public ElementObj() {
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }
}
