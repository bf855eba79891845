/*
 * Public-field holder for one summary row: data type, value and delta, all kept as strings.
 */
package co.galveren.e2care_foodexchange.model;

public class SummaryItem {
    public String data_type;
    public String value;
    public String delta;
}
