package co.galveren.e2care_foodexchange.obj;

/**
 * One glucose reminder as entered on the reminder edit page: the reminder text and its start and
 * end dates. The getters never return null: an unset value comes back as "".
 */
public class GlucoseReminder {
    private String remind = "";
    private String startDate = "";
    private String endDate = "";

    public GlucoseReminder() {
    }

    public void setRemind(String remind) {
        this.remind = remind;
    }

    public String getStartDate() {
        return startDate == null ? "" : startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate == null ? "" : endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
