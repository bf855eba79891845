/*
 * Turns an axis value into a label by using it as an index into a copy of the given list.
 */
package co.galveren.e2care_foodexchange.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;

public class SimpleAxisValueFormatter implements IAxisValueFormatter {

    private ArrayList<String> mData = new ArrayList<String>();

    public SimpleAxisValueFormatter(ArrayList<String> data) {
        super();
        mData.clear();
        mData.addAll(data);
    }
        @Override
        public String getFormattedValue(float value, AxisBase axis) {

            // The cast truncates toward zero, so 2.7 gives index 2 and -0.5 gives 0; an index out
            // of range yields an empty label.
            int index = (int)value;

            if(index >= 0 && index < mData.size()){
                return mData.get(index);
            }

            return "";
        }
}
