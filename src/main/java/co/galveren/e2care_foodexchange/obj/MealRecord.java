/*
 * Bean for one meal entry holding meal type, unit, before and after values and a remark. The
 * remark, before and after getters turn null or the text "null" into an empty string. Two static
 * helpers map between integer codes 1–5 and meal-type keys in both directions.
 */
package co.galveren.e2care_foodexchange.obj;

public class MealRecord {
    private String mealType;
    private String unit;
    private String before;
    private String after;
    private String remark;

    public MealRecord() {
    }

    public MealRecord(String mealType) {
        this.mealType = mealType;
    }

    public String getMealType() {
        return mealType;
    }

    public void setMealType(String mealType) {
        this.mealType = mealType;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Returns "" when before is null or equals "null" in any letter case, so callers never get
     * null from it; setBefore still stores the raw value.
     */
    public String getBefore() {
        if (before != null && !before.equalsIgnoreCase("null")) {
            return before;
        }
        return "";
    }

    public void setBefore(String before) {
        this.before = before;
    }

    public String getAfter() {
        if (after != null && !after.equalsIgnoreCase("null")) {
            return after;
        }
        return "";
    }

    public void setAfter(String after) {
        this.after = after;
    }

    public String getRemark() {
        if (remark != null && !remark.equalsIgnoreCase("null")) {
            return remark;
        }
        return "";
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Codes 1 to 5 map to the five keys below; any other value, including 0 or a negative, falls
     * through to "breakfast".
     */
    public static String intToMealType(int type) {
        if (type == 1) {
            return "morning_meal";
        } else if (type == 2) {
            return "lunch";
        } else if (type == 3) {
            return "tea";
        } else if (type == 4) {
            return "dinner";
        } else if (type == 5) {
            return "after_dinner";
        }
        return "breakfast";
    }

    /**
     * Reverses intToMealType for the five keys, which must match exactly in case. "breakfast" and
     * any unknown key give 0, so 0 round-trips through "breakfast"; 3 -> "tea" -> 3. A null
     * argument throws NullPointerException at the first equals.
     */
    public static int mealTypeToInt(String type) {
        if (type.equals("morning_meal")) {
            return 1;
        } else if (type.equals("lunch")) {
            return 2;
        } else if (type.equals("tea")) {
            return 3;
        } else if (type.equals("dinner")) {
            return 4;
        } else if (type.equals("after_dinner")) {
            return 5;
        }
        return 0;
    }
}
