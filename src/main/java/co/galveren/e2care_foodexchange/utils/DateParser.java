/*
 * Converts between Date and a UTC text form with milliseconds and a numeric zone offset. Each call
 * builds its own SimpleDateFormat, so calls share no formatter state. A null date gives null, and
 * stringToDate returns null for text that does not fit the pattern or when parsing throws a
 * NullPointerException.
 */
package co.galveren.e2care_foodexchange.utils;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class DateParser {
    /**
     * With the UTC zone set, Z prints the offset as +0000.
     */
    public static final String dateFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";
    public static final TimeZone utc = TimeZone.getTimeZone("UTC");

    public static String dateToString(Date date)
    {
        if(date==null)
        {
            return null;
        }
        DateFormat sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(utc);

        return sdf.format(date);
    }

    public static Date stringToDate(String dateAsString)
    {
        try{
        DateFormat sdf;
        sdf = new SimpleDateFormat(dateFormat);
        sdf.setTimeZone(utc);
        return sdf.parse(dateAsString);
    }
        catch (ParseException e)
        {
            return null;
        }
        catch (NullPointerException e)
        {
            return null;
        }
    }

}
