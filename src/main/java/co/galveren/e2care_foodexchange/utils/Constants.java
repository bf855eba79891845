/*
 * Holds app-wide constants: backend base paths and controller file names, request and language
 * codes, backend item and meal keys, unit and chart ids, screen and list-row codes, click and
 * reset modes, and shared formatters. Every member is static, so callers read values straight from
 * the class. The two formatter objects are the only members with state, and every caller shares
 * them.
 */
package co.galveren.e2care_foodexchange.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Constants {

    // URL Constants
   public final static String E2CARE_URL = ("https://www.app-backend.example/foodbank_apps/_api/");
    /**
     * BACKEND_URL and PHOTO_URL share one host and differ only in the last path segment; each base
     * string ends in a slash, so a file name can be appended with plain concatenation.
     */
    public final static String BACKEND_URL = ("https://www.app-backend.example/self_tool_hk/controller/");
    public final static String PHOTO_URL = ("https://www.app-backend.example/self_tool_hk/upload/");

    // Request type
    public final static int REQUEST_POST = 0;
    public final static int REQUEST_GET = 1;

    // Chinese version
    public final static String TRAD_CHIN_LANG = "0";
    /**
     * The language codes are strings rather than ints, so compare them with equals, not ==.
     */
    public final static String SIMP_CHIN_LANG = "1";

    // Backend Item type
    public final static String ITEM_BMI = "bmi";
    /**
     * These keys are lowercase strings, and some are shortened, e.g. ITEM_EXERCISE is "exe", so
     * use the constant rather than retyping the word.
     */
    public final static String ITEM_CALORIE = "calorie";
    public final static String ITEM_EXERCISE = "exe";
    public final static String ITEM_EMOTION = "emotion";
    public final static String ITEM_FAT = "fat";
    public final static String ITEM_GLUCOSE = "glucose";
    public final static String ITEM_LOW_PRESSURE = "low_pressure";
    public final static String ITEM_SUGAR = "sugar";
    public final static String ITEM_TEMP = "temp";
    public final static String ITEM_UP_PRESSURE = "up_pressure";
    public final static String ITEM_WAIST = "waist";
    public final static String ITEM_WEIGHT = "weight";

    // Meal type
    public final static String MEAL_BREAKFAST = "breakfast";
    /**
     * Three meal keys differ from their constant names: MEAL_LIGHT_BREAKFAST is "morning_meal",
     * MEAL_TEATIME is "tea" and MEAL_SIUYEH is "after_dinner".
     */
    public final static String MEAL_LIGHT_BREAKFAST = "morning_meal";
    public final static String MEAL_LUNCH = "lunch";
    public final static String MEAL_TEATIME = "tea";
    public final static String MEAL_DINNER = "dinner";
    public final static String MEAL_SIUYEH = "after_dinner";

    // Units
    public final static int UNIT_TARGET_WEIGHT = 1;
    /**
     * Unit codes run from 1 to 5 with no gaps, and 0 is not used by any of them.
     */
    public final static int UNIT_HEIGHT = 2;
    public final static int UNIT_CURRENT_WEIGHT = 3;
    public final static int UNIT_WAIST = 4;
    public final static int UNIT_IDEAL_WEIGHT = 5;

    // Normal value for blood pressure
    public final static float UPPER_BP_NORM = 120;
    /**
     * UPPER_BP_NORM is paired with the upper reading and LOWER_BP_NORM with the lower one; both
     * are floats, so they compare with float readings without a cast.
     */
    public final static float LOWER_BP_NORM = 80;

    //Waist normal size
    public final static float MALE_WAIST_NORM_CM = 90;
    /**
     * Each inch value is its centimetre limit divided by 2.54 and rounded to one decimal: 90 /
     * 2.54 = 35.43 gives 35.4, and 80 / 2.54 = 31.50 gives 31.5, so change both values of a pair
     * together.
     */
    public final static float MALE_WAIST_NORM_INCH = 35.4f;
    public final static float FEMALE_WAIST_NORM_CM = 80;
    public final static float FEMALE_WAIST_NORM_INCH = 31.5f;

    // Nutrition chart drawing section
    public final static int CHART_BLOODPRESSURE_UPPER = 0;
    public final static int CHART_BLOODPRESSURE_LOWER = 1;
    public final static int CHART_GLUCOSE = 2;
    public final static int CHART_TEMP = 3;
    public final static int CHART_WEIGHT = 4;
    public final static int CHART_FAT = 5;
    public final static int CHART_WAIST = 6;
    public final static int CHART_BMI = 7;
    public final static int CHART_CALORIE = 8;
    public final static int CHART_EMOTION = 9;
    public final static int CHART_EXERCISE = 10;
    /**
     * Chart ids run from 0 to 11 with no gaps, so twelve array slots cover them all; a new chart
     * would take 12.
     */
    public final static int CHART_CARBON = 11;

    // Photo request code
    public  static final int REQUEST_TAKE_PHOTO = 2;
    /**
     * The two photo request codes must differ so that a result can be told apart as coming from
     * the camera or from the gallery.
     */
    public  static final int REQUEST_GALLERY_PHOTO = 3;

    // Requested fragment section
    public final static int PREVIOUS_FRAGMENT = -1;
    /**
     * PREVIOUS_FRAGMENT is the only negative screen id, so it cannot clash with a real screen; all
     * the other ids are positive, and every id in this group is distinct.
     */
    public final static int MAIN_FRAGMENT = 1;
    public final static int MGNT_TOOLS_FRAGMENT = 2;
    public final static int MEDICAL_TOOLS_FRAGMENT = 4;
    public static final int DASHBOARD_SETTINGS_FRAGMENT = 11;
    public static final int GLUCOSE_FRAGMENT = 7;
    public static final int GLUCOSE_REMINDER_FRAGMENT = 51;
    public static final int GLUCOSE_ADD_REMINDER_FRAGMENT = 511;
    public static final int WEIGHT_FRAGMENT = 21;
    public static final int TEMPERATURE_FRAGMENT = 24;
    /**
     * Most add-record ids are the id of their list screen with a 1 appended, e.g. 24 gives 241 and
     * 41 gives 411; ACTION_PLAN_ADD_RECORD_FRAGMENT follows the same rule, turning 3 into 31.
     */
    public static final int TEMPERATURE_ADD_RECORD_FRAGMENT =  241;
    public static final int BLOOD_PRESSURE_FRAGMENT = 23;
    public static final int BLOOD_PRESSURE_ADD_RECORD_FRAGMENT =  231;
    public static final int SPORT_FRAGMENT = 22;
    public static final int SPORT_ADD_RECORD_FRAGMENT = 221;
    public static final int ACTION_PLAN_FRAGMENT = 3;
    public static final int ACTION_PLAN_ADD_RECORD_FRAGMENT =  31;
    public static final int EMOTION_FRAGMENT = 25;
    public static final int MEDIC_FRAGMENT = 41;
    public static final int MEDIC_ADD_RECORD_FRAGMENT =  411;
    public static final int MEDIC_NOTE_FRAGMENT = 42;
    public static final int MEDIC_NOTE_ADD_RECORD_FRAGMENT =  421;
    public static final int MEDIC_MATTER_FRAGMENT = 43;
    public static final int MEDIC_MATTER_ADD_RECORD_FRAGMENT =  431;
    public static final int MEDIC_SYMPTOM_FRAGMENT = 44;
    public static final int MEDIC_SYMPTOM_ADD_RECORD_FRAGMENT =  441;
    public static final int MEDIC_SICKNESS_FRAGMENT = 45;
    public static final int MEDIC_SICKNESS_ADD_RECORD_FRAGMENT =  451;
    public static final int MEDIC_TREATMENT_FRAGMENT = 46;
    public static final int MEDIC_TREATMENT_ADD_RECORD_FRAGMENT =  461;
    public static final int MEDIC_ALLERGY_FRAGMENT = 47;
    public static final int MEDIC_ALLERGY_ADD_RECORD_FRAGMENT =  471;
    public static final int MEDIC_CONTACT_FRAGMENT = 48;
    public static final int MEDIC_CONTACT_ADD_RECORD_FRAGMENT =  481;
    public static final int MEDIC_APPOINTMENT_FRAGMENT = 49;
    public static final int MEDIC_APPOINTMENT_ADD_RECORD_FRAGMENT =  491;
    public static final int NOTICE_FRAGMENT = 5;
    public static final int PHOTO_FRAGMENT = 6;
    /**
     * Ids from 900 up follow a hundreds scheme: 9N0 for section N, with 9N1 and 9N2 for its detail
     * and select screens, e.g. 910, 911 and 912.
     */
    public static final int SECTION0_FRAGMENT = 900;
    public static final int SECTION1_FRAGMENT = 910;
    public static final int SECTION1_FRAGMENT_DETAIL = 911;
    public static final int SECTION1_FRAGMENT_SELECT = 912;
    public static final int SECTION2_FRAGMENT = 920;
    public static final int SECTION3_FRAGMENT = 930;
    public static final int SECTION3_FRAGMENT_DETAIL = 931;
    public static final int SECTION5_FRAGMENT = 950;
    public static final int SECTION5_FRAGMENT_DETAIL = 951;
    public static final int SECTION6_FRAGMENT = 960;
    public static final int SECTION7_FRAGMENT = 970;
    public static final int TAKE_PHOTO_FRAGMENT = 980;
    public static final int SECTION_OTHER_FRAGMENT = 999;

    // Resettable section
    public final static int ACTION_PLAN_ITEM = 9;

    // List Item type in Main Fragment
    public final static int SUMMARY_ITEM = 1;
    /**
     * Every value in this row-type group is distinct, which matters wherever they serve as list
     * view types.
     */
    public final static int PHOTO_ITEM = 2;
    public final static int NOTICE_ITEM = 3;
    public final static int NOTICE_HEADER = 4;
    public final static int MEDIC_ITEM = 5;
    public final static int TIME_ITEM = 6;
    public final static int MEDIC_NOTE_ITEM = 7;
    public final static int MEDIC_NOTE_MEDICINE_ITEM = 8;
    public final static int MEDIC_NOTE_MEDICINE_DETAIL = 11;
    public final static int ACTION_PLAN_RESET_METHOD_ITEM = 10;
    /**
     * The two variants extend ACTION_PLAN_RESET_METHOD_ITEM's 10 with a trailing digit, giving 101
     * and 102.
     */
    public final static int ACTION_PLAN_RESET_METHOD_ITEM_WITH_DELETE = 101;
    public final static int ACTION_PLAN_RESET_METHOD_ITEM_WITH_CBOX = 102;
    public final static int BLOOD_PRESSURE_ITEM = 12;
    public final static int TEMPERATURE_ITEM = 13;
    public final static int SICKNESS_ITEM = 14;
    public final static int PHOTO_THUMBNAIL_ITEM = 15;
    public final static int TREATMENT_ITEM = 16;
    public final static int ALLERGY_ITEM = 17;

    // Reset mode type
    public enum RESET_MODE {
        RESET_DATES,
        RESET_REASON
    }

    /**
     * Enum constants compare by identity, so == is correct for them, unlike the String constants
     * in this class.
     */
    public enum CLICK_MODE {
        DELETE,
        REDIRECT,
        SHOW,
        CHECK,
        UNCHECK
    }

    public enum PROGRESS_UPDATE_MODE {
        EDIT_PLAN,
        DAY_PROGRESS,
        REPORT_STATUS
    }

    // Max number of records in dashboard section
    public final static int MAX_DASHBOARD_OPTIONS = 8;

    // Requested backend controller
    public final static String DASHBOARD_CONTROLLER = "dashboardController.php";
    /**
     * Each value is a file name only. Several differ from their constant names, e.g.
     * SPORT_CONTROLLER names the exercise controller and MEDIC_MATTER_CONTROLLER names
     * medicAskController.php.
     */
    public final static String WEIGHT_CONTROLLER = "weightController.php";
    public static final String TEMPERATURE_CONTROLLER = "tempController.php";
    public static final String BLOOD_PRESSURE_CONTROLLER = "pressureController.php";
    public static final String GLUCOSE_CONTROLLER = "glucoseController.php";
    public static final String SPORT_CONTROLLER = "exerciseController.php";
    public static final String ACTION_PLAN_CONTROLLER = "actionplanController.php";
    public final static String EMOTION_CONTROLLER = "emotionController.php";
    public static final String MEDIC_CONTROLLER = "medicController.php";
    public static final String SICKNESS_CONTROLLER = "medicSickController.php";
    public static final String TREATMENT_CONTROLLER = "medicTreatmentController.php";
    public static final String ALLERGY_CONTROLLER = "medicAllerController.php";
    public static final String MEDIC_CONTACT_CONTROLLER = "medicContactController.php";
    public static final String MEDIC_BOOKING_CONTROLLER = "medicBookingController.php";
    public static final String MEDIC_ALERT_CONTROLLER = "medicAlertController.php";
    public static final String MEDIC_MATTER_CONTROLLER = "medicAskController.php";
    public static final String MEDIC_SYMPTOM_CONTROLLER = "medicPropertyController.php";

    // Google Fit app package
    public static final String GOOGLE_FIT_PACKAGE_NAME = "com.google.android.apps.fitness";

    // General settings
    public final static DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00");
    /**
     * DECIMAL_FORMAT always prints two decimals, e.g. 3.14159 as 3.14 and 5 as 5.00. SDF_YMD is
     * fixed to Locale.US so that its digits stay ASCII whatever the device language. Neither
     * DecimalFormat nor SimpleDateFormat is synchronized, so these shared instances must not be
     * used from several threads at once.
     */
    public final static SimpleDateFormat SDF_YMD = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Allergy category codes run from 0 to 3, with ALL_ALLERGY at 0.
     */
    public final static int ALL_ALLERGY = 0;
    public final static int MEDICAL_ALLERGY = 1;
    public final static int FOOD_ALLERGY = 2;
    public final static int NONFOOD_ALLERGY = 3;
    public final static int ALLERGY_FACTOR = 1000;

    // Guest User settings
    public final static String GUEST_USERID = "43164";
    public final static String GUEST_DEFAULT_DATE = "2017-02-01";
    /**
     * This is an alpha on the 0 to 1 scale, so a view given it draws at 30 percent opacity.
     */
    public final static float GUEST_UI_OPACITY = 0.3f;
}
