/*
 * Public-field holder for a notice with ids, text, date strings and a finished flag; its order is
 * a String, not an int.
 */
package co.galveren.e2care_foodexchange.model;

public class NoticeItem {
    public int alert_id;
    public String alert_order;
    public String notice_type;
    public String notice_message;
    public String notice_date;
    public String record_date;
    public boolean is_finished;
}
