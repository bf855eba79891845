/*
 * Reads and writes the app's local SQLite tables: the food catalogue, per-user custom food images,
 * daily records, meal settings, plan entries, bookmarks and photo records. The constructor fixes
 * the display language once from shared preferences, and each catalogue query then picks either
 * the plain or the _cn text columns from it. Callers must call open() before any query or write,
 * since every method uses the database handle it stores, and close() when finished. Queries map
 * cursor columns to objects by position. Most writes catch and print exceptions, returning 0,
 * false or null where they return anything.
 */
package co.galveren.e2care_foodexchange;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class MySQLDataSource {

    /**
     * Set only by open(). Every query and write dereferences it, so it stays null until open() has
     * run.
     */
    private SQLiteDatabase db;
    /**
     * Created in the constructor. open() takes the database from it and close() closes it, so both
     * calls share this one helper.
     */
    private MySQLiteHelper dbHelper;
    /**
     * Read once at construction. Any value other than "en", compared ignoring case, makes the
     * queries use the _cn columns. A later change to the preference is not seen by this instance.
     */
    private String mLang;

    /**
     * Reads "localeControl" from the private "user_data" preferences and falls back to "en" when
     * the key is absent. The database is not opened here, so open() must follow before any query.
     */
    public MySQLDataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
        SharedPreferences sharedpreferences = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        mLang = sharedpreferences.getString("localeControl", "en");
    }

    /**
     * Must run before any other method. The write methods use this same handle as well.
     */
    public void open() {
        db = dbHelper.getReadableDatabase();
    }

    /**
     * Closes the helper's database. The db field keeps its old reference, so call open() again
     * before any further query or write.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Returns distinct food names of enabled foods, one string each, from name or name_cn. A
     * non-empty filterGroup limits them to that category. An empty one returns names across all
     * categories. A null filterGroup throws from isEmpty().
     */
    public List<String> getAutoTextList(String filterGroup) {
        List<String> msgList = new ArrayList<String>();
        String columName = "name";

        String WHERE_CLAUSE = "category = ? AND isdisabled = 0";

        // The name column and the category filter switch together, so the category value is
        // matched in the same language as the names that come back.
        if (mLang.equalsIgnoreCase("en")) {
            columName = "name";
            WHERE_CLAUSE = "category = ? AND isdisabled = 0";
        } else {
            columName = "name_cn";
            WHERE_CLAUSE = "category_cn = ? AND isdisabled = 0";
        }

        Cursor cursor = null;

        // distinct=true together with GROUP BY on the name column yields each name once, and the
        // rows are ordered by id.
        if (!filterGroup.isEmpty()) {
            cursor = db.query(true, "app_fb_foods",
                    new String[] { columName }, WHERE_CLAUSE, new String[] { filterGroup },
                    columName, null, "id", null);
        }else{
            cursor = db.query(true, "app_fb_foods",
                    new String[] { columName }, "isdisabled = 0", null,
                    columName, null, "id", null);
        }

        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop adds
        // nothing and an empty list is returned.
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            msgList.add(cursor.getString(0));
            cursor.moveToNext();
        }

        cursor.close();

        return msgList;
    }

    /**
     * Builds one FoodObj per food group found among enabled foods. Each carries an id, the group
     * name in the current language and the group's icon file from app_fb_group.
     */
    public List<FoodObj> getFoodGroup() {
        List<FoodObj> msgList = new ArrayList<FoodObj>();

        FoodObj obj = null;

        String columName1 = "t1.id";
        String columName2 = "t1.foodgroup";
        String columName3 = "t2.file_name";
        String WHERE_CLAUSE = "isdisabled = 0";
        String orderBy = "t2.id";

        // Only the group name column depends on language. The id, icon and filter are the same in
        // both branches.
        if (mLang.equalsIgnoreCase("en")) {
            columName1 = "t1.id";
            columName2 = "t1.foodgroup";
            columName3 = "t2.file_name";
            WHERE_CLAUSE = "isdisabled = 0";
        } else {
            columName1 = "t1.id";
            columName2 = "t1.foodgroup_cn";
            columName3 = "t2.file_name";
            WHERE_CLAUSE = "isdisabled = 0";
        }

        // USING (foodgroup) joins each food to the group row with the same foodgroup value. Being
        // a left join, it keeps foods without a group row, giving them a null icon. GROUP BY
        // t1.foodgroup collapses foods to one row per group, grouping on the English column even
        // when the _cn name is shown. The id in each row comes from one of that group's foods.
        // Rows are ordered by the group table's id.
        Cursor cursor = db.query("app_fb_foods t1 LEFT OUTER JOIN app_fb_group t2 USING (foodgroup)",
                new String[] { columName1, columName2, columName3 }, WHERE_CLAUSE, null,
                "t1.foodgroup", null, orderBy, null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            obj = new FoodObj();

            obj.setId(cursor.getInt(0));
            obj.setName(cursor.getString(1));
            obj.setGroupIcon(cursor.getString(2));

            msgList.add(obj);
            cursor.moveToNext();
        }

        cursor.close();

        return msgList;
    }

    /**
     * Returns the distinct categories of enabled foods within one food group, as FoodObj items
     * carrying only a name. The group is matched against foodgroup or foodgroup_cn to follow the
     * current language, so foodGroup must be given in that language.
     */
    public List<FoodObj> getFoodCategory(String foodGroup) {
        List<FoodObj> msgList = new ArrayList<FoodObj>();

        FoodObj obj = null;

        String columName1 = "category";

        String WHERE_CLAUSE = "foodgroup = ? AND isdisabled = 0";

        if (mLang.equalsIgnoreCase("en")) {
            columName1 = "category";
            WHERE_CLAUSE = "foodgroup = ? AND isdisabled = 0";
        } else {
            columName1 = "category_cn";
            WHERE_CLAUSE = "foodgroup_cn = ? AND isdisabled = 0";
        }

        // There is no GROUP BY here. distinct=true alone removes repeated categories, and the
        // results are ordered by id.
        Cursor cursor = db.query(true, "app_fb_foods", new String[] { columName1 },
                WHERE_CLAUSE, new String[] { foodGroup },
                null, null, "id", null);

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {

            obj = new FoodObj();

            obj.setName(cursor.getString(0));

            msgList.add(obj);
            cursor.moveToNext();
        }

        cursor.close();

        return msgList;
    }

    /**
     * Lists foods either by category or by name search, with the user's custom photo replacing the
     * default images where one exists. A non-empty keyword searches the localized name with LIKE.
     * An empty keyword lists the given category, matching it against both category and
     * category_cn, so a label in either language works. Disabled foods are not filtered out; their
     * flag is copied into each item instead.
     */
    public List<FoodObj> getFoodList(String category, String keyword, String sort, String userId) {
        List<FoodObj> msgList = new ArrayList<FoodObj>();

        FoodObj obj = null;

        String columName1 = "t1.id";
        String columName2 = "t1.name";
        String columName3 = "t1.file_name as default_photo";
        String columName4 = "t2.file_name as custom_photo";
        String columName5 = "t1.isdisabled";
        String columName6 = "t1.file_search as search_photo";
        String columName7 = "t1.file_bookmark as bookmark_photo";

        String WHERE_CLAUSE = "t1.name LIKE ?";
        // The keyword is wrapped in % on both sides for a substring match. For example, "rice"
        // becomes "%rice%", which also matches "fried rice".
        String PARAMETER_CLAUSE = "%" + keyword + "%";

        if (keyword.isEmpty()) {
            WHERE_CLAUSE = "(t1.category = ? OR t1.category_cn = ?)";
        }

        // The English branch repeats the defaults set above. Any other language swaps name_cn into
        // both the selected name and the LIKE search. The category filter stays bilingual in both
        // branches.
        if (mLang.equalsIgnoreCase("en")) {
            columName1 = "t1.id";
            columName2 = "t1.name";
            columName3 = "t1.file_name as default_photo";
            columName4 = "t2.file_name as custom_photo";
            columName5 = "t1.isdisabled";
            columName6 = "t1.file_search as search_photo";
            columName7 = "t1.file_bookmark as bookmark_photo";

            WHERE_CLAUSE = "t1.name LIKE ?";
            PARAMETER_CLAUSE = "%" + keyword + "%";

            if (keyword.isEmpty()) {
                WHERE_CLAUSE = "(t1.category = ? OR t1.category_cn = ?)";
            }
        } else {
            columName1 = "t1.id";
            columName2 = "t1.name_cn";
            columName3 = "t1.file_name as default_photo";
            columName4 = "t2.file_name as custom_photo";
            columName5 = "t1.isdisabled";
            columName6 = "t1.file_search as search_photo";
            columName7 = "t1.file_bookmark as bookmark_photo";

            WHERE_CLAUSE = "t1.name_cn LIKE ?";
            PARAMETER_CLAUSE = "%" + keyword + "%";

            if (keyword.isEmpty()) {
                WHERE_CLAUSE = "(t1.category = ? OR t1.category_cn = ?)";
            }
        }

        // Sort keys are mapped first to an index and then to an ORDER BY expression. An unknown
        // key gives -1, which matches no case below, so the order stays t1.id. A null sort throws
        // NullPointerException from the string switch.
        int i = 0;
        String orderBy = "t1.id";
        switch (sort) {
            case "saccharide_d":
                i = 0;
                break;
            case "saccharide_a":
                i = 1;
                break;
            case "sugar_d":
                i = 2;
                break;
            case "sugar_a":
                i = 3;
                break;
            case "fiber_d":
                i = 4;
                break;
            case "fiber_a":
                i = 5;
                break;
            case "fat_d":
                i = 6;
                break;
            case "fat_a":
                i = 7;
                break;
            case "calorie_d":
                i = 8;
                break;
            case "calorie_a":
                i = 9;
                break;
            default:
                i = -1;
                break;
        }

        // Each expression multiplies a nutrient by ratio, and CAST makes the values compare as
        // numbers rather than as text. The saccharide keys also divide by 10, so ratio 2 and
        // carbohydrate 15 sort as 2 × 15 / 10 = 3. Keys ending in _d sort descending and keys
        // ending in _a sort ascending.
        switch (i) {
            case 0:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.carbohydrate as float) / 10 ) DESC";
                break;
            case 1:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.carbohydrate as float) / 10 ) ASC";
                break;
            case 2:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.suger as float) ) DESC";
                break;
            case 3:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.suger as float) ) ASC";
                break;
            case 4:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.dietary_fiber as float) ) DESC";
                break;
            case 5:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.dietary_fiber as float) ) ASC";
                break;
            case 6:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.fat as float) ) DESC";
                break;
            case 7:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.fat as float) ) ASC";
                break;
            case 8:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.calorie as float) ) DESC";
                break;
            case 9:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.calorie as float) ) ASC";
                break;
        }

        //----------- custom photo ----------------------

        String imgSQL = "SELECT food_id, file_name FROM app_fb_usr_img WHERE login_id = ?";

        // The image subquery keeps only this user's rows before the join, so no other user's image
        // attaches to a food. Its ? comes before the WHERE clause's placeholders in the generated
        // SQL text. That is why userId is the first selection argument, followed by either the two
        // category values or the LIKE pattern.
        Cursor cursor = null;

        // This column list fixes the cursor indexes read below: 0 id, 1 name, 2 default photo, 3
        // custom photo, 4 isdisabled, 5 search photo, 6 bookmark photo.
        cursor = db.query(
                "app_fb_foods t1 LEFT OUTER JOIN (" + imgSQL + ") t2 ON t1.id = t2.food_id",
                new String[] { columName1, columName2, columName3, columName4, columName5,
                columName6, columName7 }, WHERE_CLAUSE,
                keyword.isEmpty() ? new String[] { String.valueOf(userId), category, category }
                        : new String[] { String.valueOf(userId), PARAMETER_CLAUSE },
                null, null, orderBy, null);

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            obj = new FoodObj();

            obj.setId(cursor.getInt(0));
            obj.setName(cursor.getString(1));

            // A null or empty custom photo means the user has no image for this food, so the three
            // default files are used. Otherwise the single custom file serves as the main, search
            // and bookmark image alike.
            if (cursor.getString(3) == null || cursor.getString(3).isEmpty() ) {
                obj.setFileName(cursor.getString(2));
                obj.setFileSearch(cursor.getString(5));
                obj.setFileBookmark(cursor.getString(6));
            } else {
                obj.setFileName(cursor.getString(3));
                obj.setFileSearch(cursor.getString(3));
                obj.setFileBookmark(cursor.getString(3));
            }

            obj.setIsDisabled(cursor.getInt(4));

            msgList.add(obj);
            cursor.moveToNext();
        }

        cursor.close();

        return msgList;
    }

    /**
     * Variant that takes a ready WHERE clause from the caller and also returns ratio, quantity,
     * carbohydrate and the localized display unit. The only bound argument is userId, for the
     * image subquery, so WHERE_CLAUSE is inserted as written and must carry no ? of its own. It
     * can refer to the t1 and t2 aliases.
     */
    public List<FoodObj> getFoodList(String WHERE_CLAUSE, String userId, String sort) {
        List<FoodObj> msgList = new ArrayList<FoodObj>();

        FoodObj obj = null;

        String columName1 = "t1.id";
        String columName2 = "t1.name";
        String columName3 = "t1.file_name as default_photo";
        String columName4 = "t2.file_name as custom_photo";
        String columName5 = "t1.isdisabled";
        String columName6 = "t1.file_search as search_photo";
        String columName7 = "t1.file_bookmark as bookmark_photo";
        String columName8 = "t1.ratio";
        String columName9 = "t1.quantity";
        String columName0 = "t1.display_unit";
        String columName10 = "t1.carbohydrate";

        // Only the name and display_unit columns change with language. Every other column is the
        // same in both branches.
        if (mLang.equalsIgnoreCase("en")) {
            columName1 = "t1.id";
            columName2 = "t1.name";
            columName0 = "t1.display_unit";
            columName3 = "t1.file_name as default_photo";
            columName4 = "t2.file_name as custom_photo";
            columName5 = "t1.isdisabled";
            columName6 = "t1.file_search as search_photo";
            columName7 = "t1.file_bookmark as bookmark_photo";
            columName8 = "t1.ratio";
            columName9 = "t1.quantity";
            columName10 = "t1.carbohydrate";
        } else {
            columName1 = "t1.id";
            columName2 = "t1.name_cn";
            columName0 = "t1.display_unit_cn";
            columName3 = "t1.file_name as default_photo";
            columName4 = "t2.file_name as custom_photo";
            columName5 = "t1.isdisabled";
            columName6 = "t1.file_search as search_photo";
            columName7 = "t1.file_bookmark as bookmark_photo";
            columName8 = "t1.ratio";
            columName9 = "t1.quantity";
            columName10 = "t1.carbohydrate";
        }

        // Uses the same sort keys and expressions as the other getFoodList, applied with separate
        // ifs. At most one of them matches, and an unknown key keeps t1.id. A null sort throws at
        // the first equals call.
        String orderBy = "t1.id";
        if (sort.equals("saccharide_d")) {
            orderBy = "( CAST(t1.ratio as float) * CAST(t1.carbohydrate as float) / 10 ) DESC";
        }

        if (sort.equals("saccharide_a")) {
            orderBy = "( CAST(t1.ratio as float) * CAST(t1.carbohydrate as float) / 10 ) ASC";
        }

        if (sort.equals("sugar_d")) {
            orderBy = "( CAST(t1.ratio as float) * CAST(t1.suger as float) ) DESC";
        }

        if (sort.equals("sugar_a")) {
            orderBy = "( CAST(t1.ratio as float) * CAST(t1.suger as float) ) ASC";
        }

        if (sort.equals("fiber_d")) {
            orderBy = "( CAST(t1.ratio as float) * CAST(t1.dietary_fiber as float) ) DESC";
        }

        if (sort.equals("fiber_a")) {
            orderBy = "( CAST(t1.ratio as float) * CAST(t1.dietary_fiber as float) ) ASC";
        }

        if (sort.equals("fat_d")) {
            orderBy = "( CAST(t1.ratio as float) * CAST(t1.fat as float) ) DESC";
        }

        if (sort.equals("fat_a")) {
            orderBy = "( CAST(t1.ratio as float) * CAST(t1.fat as float) ) ASC";
        }

        if (sort.equals("calorie_d")) {
            orderBy = "( CAST(t1.ratio as float) * CAST(t1.calorie as float) ) DESC";
        }

        if (sort.equals("calorie_a")) {
            orderBy = "( CAST(t1.ratio as float) * CAST(t1.calorie as float) ) ASC";
        }

        //------ custom photo -------------

        String imgSQL = "SELECT food_id, file_name FROM app_fb_usr_img WHERE login_id = ?";

        // The indexes here differ from the other getFoodList. The display unit sits at 2, which
        // pushes the default photo to 3, the custom photo to 4, isdisabled to 5, search to 6 and
        // bookmark to 7, followed by ratio 8, quantity 9 and carbohydrate 10.
        Cursor cursor = db.query(
                "app_fb_foods t1 LEFT OUTER JOIN (" + imgSQL + ") t2 ON t1.id = t2.food_id",
                new String[] { columName1, columName2, columName0, columName3, columName4, columName5,
                        columName6, columName7, columName8, columName9, columName10 },
                WHERE_CLAUSE, new String[] { String.valueOf(userId) },
                null, null, orderBy, null);

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            obj = new FoodObj();

            obj.setId(cursor.getInt(0));
            obj.setName(cursor.getString(1));

            // Applies the same custom-over-default photo rule as the other getFoodList, at the
            // shifted indexes.
            if (cursor.getString(4) == null || cursor.getString(4).isEmpty() ) {
                obj.setFileName(cursor.getString(3));
                obj.setFileSearch(cursor.getString(6));
                obj.setFileBookmark(cursor.getString(7));
            } else {
                obj.setFileName(cursor.getString(4));
                obj.setFileSearch(cursor.getString(4));
                obj.setFileBookmark(cursor.getString(4));
            }

            obj.setIsDisabled(cursor.getInt(5));
            obj.setRatio(cursor.getString(8));
            obj.setQuantity(cursor.getInt(9));
            obj.setCarbohydrate(cursor.getString(10));
            obj.setDisplayUnit(cursor.getString(2));

            msgList.add(obj);
            cursor.moveToNext();
        }

        cursor.close();

        return msgList;
    }

    /**
     * Returns nutrient figures (ratio, quantity, carbohydrate, sugar, fiber, fat and calorie) for
     * foods matching the caller's WHERE clause, using the same sort keys as getFoodList. The image
     * join stays in FROM although no t2 column is selected. userId is therefore still bound for
     * the subquery's placeholder, and WHERE_CLAUSE must hold no placeholders of its own.
     */
    public List<FoodObj> getFoodList_detail(String WHERE_CLAUSE, String userId, String sort) {
        List<FoodObj> msgList = new ArrayList<FoodObj>();

        FoodObj obj = null;

        String columName1 = "t1.id";
        String columName2 = "t1.ratio";
        String columName3 = "t1.quantity";
        String columName4 = "t1.carbohydrate";
        String columName5 = "t1.suger";
        String columName6 = "t1.dietary_fiber";
        String columName7 = "t1.fat";
        String columName8 = "t1.calorie";

        // Both branches select the same columns, so the result does not depend on language.
        if (mLang.equalsIgnoreCase("en")) {
            columName1 = "t1.id";
            columName2 = "t1.ratio";
            columName3 = "t1.quantity";
            columName4 = "t1.carbohydrate";
            columName5 = "t1.suger";
            columName6 = "t1.dietary_fiber";
            columName7 = "t1.fat";
            columName8 = "t1.calorie";
        } else {
            columName1 = "t1.id";
            columName2 = "t1.ratio";
            columName3 = "t1.quantity";
            columName4 = "t1.carbohydrate";
            columName5 = "t1.suger";
            columName6 = "t1.dietary_fiber";
            columName7 = "t1.fat";
            columName8 = "t1.calorie";
        }

        // An unknown sort key gives -1 and leaves the order at t1.id. A null sort throws from the
        // switch.
        int i = 0;
        String orderBy = "t1.id";
        switch (sort) {
            case "saccharide_d":
                i = 0;
                break;
            case "saccharide_a":
                i = 1;
                break;
            case "sugar_d":
                i = 2;
                break;
            case "sugar_a":
                i = 3;
                break;
            case "fiber_d":
                i = 4;
                break;
            case "fiber_a":
                i = 5;
                break;
            case "fat_d":
                i = 6;
                break;
            case "fat_a":
                i = 7;
                break;
            case "calorie_d":
                i = 8;
                break;
            case "calorie_a":
                i = 9;
                break;
            default:
                i = -1;
                break;
        }

        switch (i) {
            case 0:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.carbohydrate as float) / 10 ) DESC";
                break;
            case 1:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.carbohydrate as float) / 10 ) ASC";
                break;
            case 2:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.suger as float) ) DESC";
                break;
            case 3:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.suger as float) ) ASC";
                break;
            case 4:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.dietary_fiber as float) ) DESC";
                break;
            case 5:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.dietary_fiber as float) ) ASC";
                break;
            case 6:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.fat as float) ) DESC";
                break;
            case 7:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.fat as float) ) ASC";
                break;
            case 8:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.calorie as float) ) DESC";
                break;
            case 9:
                orderBy = "( CAST(t1.ratio as float) * CAST(t1.calorie as float) ) ASC";
                break;
        }

        //----------- custom photo ----------------------

        String imgSQL = "SELECT food_id, file_name FROM app_fb_usr_img WHERE login_id = ?";

        // The indexes read below follow this list: 0 id, 1 ratio, 2 quantity, 3 carbohydrate, 4
        // suger, 5 dietary_fiber, 6 fat, 7 calorie.
        Cursor cursor = db.query(
                "app_fb_foods t1 LEFT OUTER JOIN (" + imgSQL + ") t2 ON t1.id = t2.food_id",
                new String[] { columName1, columName2, columName3, columName4, columName5,
                        columName6, columName7, columName8 },WHERE_CLAUSE, new String[] { String.valueOf(userId) },
                null, null, orderBy, null);

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            obj = new FoodObj();

            obj.setId(cursor.getInt(0));
            obj.setRatio(cursor.getString(1));
            obj.setQuantity(cursor.getInt(2));
            obj.setCarbohydrate(cursor.getString(3));
            obj.setSugar(cursor.getString(4));
            obj.setDietaryFiber(cursor.getString(5));
            obj.setFat(cursor.getString(6));
            obj.setCalorie(cursor.getString(7));

            msgList.add(obj);
            cursor.moveToNext();
        }

        cursor.close();

        return msgList;
    }

    /**
     * Loads the whole row of one food by id, picking English or _cn text columns by language, plus
     * the user's custom photo. userId is passed first because the subquery's placeholder precedes
     * "t1.id = ?" in the SQL text. If no food has that id, the returned FoodObj keeps its
     * constructor defaults and is never null.
     */
    public FoodObj getFoodRecord(int foodId , String userId) {
        FoodObj obj = new FoodObj();

        String imgSQL = "SELECT food_id, file_name FROM app_fb_usr_img WHERE login_id = ?";

        // t1.* expands to every app_fb_foods column in table order, and custom_photo comes right
        // after them. The index reads below rely on that layout, which puts custom_photo at 41.
        String columns[] = {
                "t1.*",
                "t2.file_name as custom_photo"
        };

        // query("table名", "欲查字段", "Where Clause", "符合條件值", "Group BY",
        // "HAVING", "ORDER BY", "Limit(2,6)2>skip,6>rows);
        Cursor cursor = db.query(
                "app_fb_foods t1 LEFT OUTER JOIN (" + imgSQL + ") t2 ON t1.id = t2.food_id",
                columns,
                "t1.id = ?",
                new String[] { String.valueOf(userId), String.valueOf(foodId) },
                null, null, null, "0,1");

        // The limit "0,1" (skip none, take one) caps the cursor at one row, so the loop body runs
        // at most once.
        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            obj.setId(cursor.getInt(0));

            // Each text field has an English column followed by its _cn twin: group 1/2, category
            // 3/4, name 5/6, reference 7/8, unit 10/11, display unit 12/13.
            if (mLang.equalsIgnoreCase("en")) {
                obj.setGroup(cursor.getString(1));
                obj.setCategory(cursor.getString(3));
                obj.setName(cursor.getString(5));
                obj.setReference(cursor.getString(7));
                obj.setUnit(cursor.getString(10));
                obj.setDisplayUnit(cursor.getString(12));

            } else {
                obj.setGroup(cursor.getString(2));
                obj.setCategory(cursor.getString(4));
                obj.setName(cursor.getString(6));
                obj.setReference(cursor.getString(8));
                obj.setUnit(cursor.getString(11));
                obj.setDisplayUnit(cursor.getString(13));
            }

            // From here on the indexes are the same for both languages. Index 38 is not read.
            obj.setQuantity(cursor.getInt(9));
            obj.setGramUnit(cursor.getInt(14));
            obj.setRatio(cursor.getString(15));
            obj.setGram(cursor.getString(16));
            obj.setCalorie(cursor.getString(17));
            obj.setProtein(cursor.getString(18));
            obj.setCarbohydrate(cursor.getString(19));
            obj.setFat(cursor.getString(20));
            obj.setDietaryFiber(cursor.getString(21));
            obj.setSugar(cursor.getString(22));
            obj.setSaturatedFat(cursor.getString(23));
            obj.setTransFat(cursor.getString(24));
            obj.setCholesterol(cursor.getString(25));
            obj.setCalcium(cursor.getString(26));
            obj.setCopper(cursor.getString(27));
            obj.setIron(cursor.getString(28));
            obj.setMagnesium(cursor.getString(29));
            obj.setManganse(cursor.getString(30));
            obj.setPhosphorus(cursor.getString(31));
            obj.setPotassium(cursor.getString(32));
            obj.setSodium(cursor.getString(33));
            obj.setZinc(cursor.getString(34));
            obj.setVitaminC(cursor.getString(35));
            obj.setSrConfirmed(cursor.getString(37));

            // When present, the custom photo at 41 overrides the default file (36), the search
            // image (39) and the bookmark image (40).
            if (cursor.getString(41) == null || cursor.getString(41).isEmpty() ) {
                obj.setFileName(cursor.getString(36));
                obj.setFileSearch(cursor.getString(39));
                obj.setFileBookmark(cursor.getString(40));
            } else {
                obj.setFileName(cursor.getString(41));
                obj.setFileSearch(cursor.getString(41));
                obj.setFileBookmark(cursor.getString(41));
            }

            cursor.moveToNext();
        }

        cursor.close();

        return obj;
    }

    /**
     * Fetches one record for a user and record date, reading columns by position in
     * app_fb_records' table order. Index 9 is skipped and gender comes from 10. With no match a
     * RecordObj with default values is returned, never null.
     */
    public RecordObj getRecord(String loginId, String recordDate) {
        String columns[] = { "*" };
        // query("table名", "欲查字段", "Where Clause", "符合條件值", "Group BY",
        // "HAVING", "ORDER BY", "Limit(2,6)2>skip,6>rows);
        Cursor cursor = db.query("app_fb_records", columns, "login_id = ? AND record_date = ?",
                new String[] { loginId, recordDate }, null, null, null, "0,1");

        RecordObj obj = new RecordObj();

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            obj.setId(cursor.getInt(0));
            obj.setLoginID(cursor.getString(1));
            obj.setWeight(cursor.getFloat(2));
            obj.setIsKg(cursor.getInt(3));
            obj.setSelection(cursor.getString(4));
            obj.setCreateDate(cursor.getString(5));
            obj.setRecordDate(cursor.getString(6));
            obj.setUpdateDate(cursor.getString(7));
            obj.setAppID(cursor.getString(8));
            obj.setGender(cursor.getInt(10));

            cursor.moveToNext();
        }

        cursor.close();

        return obj;
    }

    /**
     * "today_weight <> 0" skips the placeholder rows that updateRecord(String, RecordObj) inserts
     * with weight 0. The single row returned is the latest of the earlier-dated rows.
     */
    public RecordObj getLastRecord(String loginId, String recordDate) {
        // record_date is compared and ordered as text. "Earlier" and "latest" therefore follow the
        // calendar only when dates are stored in a form that sorts chronologically, such as
        // YYYY-MM-DD.
        String columns[] = { "*" };
        // query("table名", "欲查字段", "Where Clause", "符合條件值", "Group BY",
        // "HAVING", "ORDER BY", "Limit(2,6)2>skip,6>rows);
        Cursor cursor = db.query("app_fb_records", columns,
                "login_id = ? AND record_date < ? AND today_weight <> 0",
                new String[] { loginId, recordDate }, null, null, "record_date DESC", "0,1");

        // This object is returned even when no earlier row with a weight exists, in which case it
        // holds RecordObj defaults.
        RecordObj obj = new RecordObj();

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            obj.setId(cursor.getInt(0));
            obj.setLoginID(cursor.getString(1));
            obj.setWeight(cursor.getFloat(2));
            obj.setIsKg(cursor.getInt(3));
            obj.setSelection(cursor.getString(4));
            obj.setCreateDate(cursor.getString(5));
            obj.setRecordDate(cursor.getString(6));
            obj.setUpdateDate(cursor.getString(7));
            obj.setAppID(cursor.getString(8));
            obj.setGender(cursor.getInt(10));

            cursor.moveToNext();
        }

        cursor.close();

        return obj;
    }

    /**
     * Returns the user's records in one calendar month that have a food selection. food_selection
     * <> '' also drops NULL selections, since that comparison yields NULL. strftime needs
     * record_date in a form SQLite reads as a date. Rows it cannot parse give NULL and drop out.
     */
    public List<RecordObj> getMonthlyRecord(String loginId, int month, int year, Boolean sort) {
        List<RecordObj> msgList = new ArrayList<RecordObj>();

        String columns[] = { "*" };
        // query("table名", "欲查字段", "Where Clause", "符合條件值", "Group BY",
        // "HAVING", "ORDER BY", "Limit(2,6)2>skip,6>rows);
        String sql = "food_selection <> '' AND login_id = ? AND CAST( strftime('%m', record_date) as integer) = ? AND CAST( strftime('%Y', record_date) as integer) = ?";
        // CAST gives the month and year expressions integer affinity, so the bound text arguments
        // are converted before comparing. Month 3 is bound as "3", strftime's "03" becomes 3, and
        // the two match. GROUP BY record_date keeps one row per date, and no ORDER BY is given.
        Cursor cursor = db.query("app_fb_records", columns, sql,
                new String[] { loginId, String.valueOf(month), String.valueOf(year) }, "record_date", null, null, null);

        RecordObj obj = null;

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {

            // A new object is made for each row because every one is kept in the list.
            obj = new RecordObj();

            obj.setId(cursor.getInt(0));
            obj.setLoginID(cursor.getString(1));
            obj.setWeight(cursor.getFloat(2));
            obj.setIsKg(cursor.getInt(3));
            obj.setSelection(cursor.getString(4));
            obj.setCreateDate(cursor.getString(5));
            obj.setRecordDate(cursor.getString(6));
            obj.setUpdateDate(cursor.getString(7));
            obj.setAppID(cursor.getString(8));
            obj.setGender(cursor.getInt(10));

            msgList.add(obj);
            cursor.moveToNext();
        }

        cursor.close();

        return msgList;
    }

    /**
     * Inserts a new record with weight 0, is_kg 0 and an empty app_id, then reads it back by login
     * and record date to return its id. non_sync is placed into the SQL text from the object,
     * while the other values are bound as strings. Returns 0 if the insert or the read-back
     * throws.
     */
    public int updateRecord(String loginId, RecordObj obj) {
        String sql = "INSERT INTO app_fb_records ( login_id, today_weight, is_kg, food_selection, create_date, record_date, last_update, app_id, non_sync ) " +
                "VALUES ( ?, 0, 0, ?, ?, ?, ?, '', "+ obj.getNonSync() +")";

        try {
            db.execSQL(sql, new Object[] { String.valueOf(loginId), String.valueOf(obj.getSelection()),
                    String.valueOf(obj.getCreateDate()), String.valueOf(obj.getRecordDate()),
                    String.valueOf(obj.getUpdateDate()) });

            // The id comes from getRecord, which finds the row by login_id and record_date rather
            // than by the insert itself.
            obj = getRecord(loginId, obj.getRecordDate());

            return obj.getId();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Updates the selection, the sync flag and the last-update time of the row whose record_id
     * equals the object's id, then returns that id. It does not check whether any row changed.
     * Returns 0 only when execSQL throws.
     */
    public int updateRecord(RecordObj record) {
        String sql = "UPDATE app_fb_records " +
                "SET food_selection = ?, non_sync = "+ record.getNonSync() +", last_update = ? " +
                "WHERE record_id = "+ record.getId();

        try {
            db.execSQL(sql, new Object[] { String.valueOf(record.getSelection()),
                    String.valueOf(record.getUpdateDate()) });

            return record.getId();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Inserts a complete record including weight, unit flag and gender. non_sync is left out of
     * the column list, so it takes the table's default. Failures are printed and otherwise
     * ignored.
     */
    public void syncRecord(String loginId, RecordObj obj) {
        String sql = "INSERT INTO app_fb_records ( login_id, today_weight, is_kg, food_selection, create_date, record_date, last_update, app_id, gender ) " +
                "VALUES ( ?, "+ obj.getWeight() +", "+ obj.getIsKg() +", ?, ?, ?, ?, '', "+ obj.getGender() +")";

        try {
            db.execSQL(sql, new Object[] { String.valueOf(loginId), String.valueOf(obj.getSelection()),
                    String.valueOf(obj.getCreateDate()), String.valueOf(obj.getRecordDate()),
                    String.valueOf(obj.getUpdateDate()) });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Updates weight, unit flag, selection and last-update time by record_id. non_sync and gender
     * are left as they are.
     */
    public void syncRecord(RecordObj record) {
        String sql = "UPDATE app_fb_records " +
                "SET today_weight = "+ record.getWeight() +", is_kg = "+ record.getIsKg() +", food_selection = ?, last_update = ? " +
                "WHERE record_id = "+ record.getId();

        try {
            db.execSQL(sql, new Object[] { String.valueOf(record.getSelection()),
                    String.valueOf(record.getUpdateDate()) });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the row whose record_id matches. Nothing is reported back, and failures are only
     * printed.
     */
    public void removeRecord(RecordObj record) {
        String sql = "DELETE FROM app_fb_records  WHERE record_id = "+ record.getId();

        try {
            db.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes weight, gender, unit flag and sync flag to an existing row without touching
     * food_selection. Returns the id on success and 0 when execSQL throws.
     */
    public int submitRecord(RecordObj record) {
        String sql = "UPDATE app_fb_records " +
                "SET today_weight = "+ record.getWeight() +", gender = "+ record.getGender() +", is_kg = "+ record.getIsKg() +", non_sync = "+ record.getNonSync() +", last_update = ? " +
                "WHERE record_id = "+ record.getId();

        try {
            db.execSQL(sql, new Object[] { String.valueOf(record.getUpdateDate()) });

            return record.getId();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns every record of the user whose non_sync equals 1, in the order the query yields
     * them, each mapped by position like getRecord.
     */
    public List<RecordObj> getNonSyncRecord(String loginId) {
        List<RecordObj> msgList = new ArrayList<RecordObj>();

        String columns[] = { "*" };
        // query("table名", "欲查字段", "Where Clause", "符合條件值", "Group BY",
        // "HAVING", "ORDER BY", "Limit(2,6)2>skip,6>rows);

        String sql = "non_sync = ? AND login_id = ?";

        Cursor cursor = db.query("app_fb_records", columns, sql, new String[] { "1", loginId }, null, null, null, null);

        RecordObj obj = null;

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {

            obj = new RecordObj();

            obj.setId(cursor.getInt(0));
            obj.setLoginID(cursor.getString(1));
            obj.setWeight(cursor.getFloat(2));
            obj.setIsKg(cursor.getInt(3));
            obj.setSelection(cursor.getString(4));
            obj.setCreateDate(cursor.getString(5));
            obj.setRecordDate(cursor.getString(6));
            obj.setUpdateDate(cursor.getString(7));
            obj.setAppID(cursor.getString(8));
            obj.setGender(cursor.getInt(10));

            msgList.add(obj);
            cursor.moveToNext();
        }

        cursor.close();

        return msgList;
    }

    /**
     * Reads one meal-setting row by user_id. Indexes 2 to 7 fill the six meal slots by position,
     * assuming the table's column order matches the list in syncFeRecord. With no row the FeObj
     * defaults are returned.
     */
    public FeObj getFeRecord(String loginId) {
        String columns[] = { "*" };
        // query("table名", "欲查字段", "Where Clause", "符合條件值", "Group BY",
        // "HAVING", "ORDER BY", "Limit(2,6)2>skip,6>rows);
        Cursor cursor = db.query("app_fe_setting", columns, "user_id = ?",
                new String[] { loginId }, null, null, null, "0,1");

        FeObj obj = new FeObj();

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            obj.setId(cursor.getInt(0));
            obj.setLoginID(cursor.getString(1));
            obj.setmBreakfast(cursor.getInt(2));
            obj.setmLightbreak(cursor.getInt(3));
            obj.setmLunch(cursor.getInt(4));
            obj.setmTea(cursor.getInt(5));
            obj.setmDinner(cursor.getInt(6));
            obj.setmNightsnack(cursor.getInt(7));

            cursor.moveToNext();
        }

        cursor.close();

        return obj;
    }

    /**
     * Inserts a new setting row with every value, including the creation and update times, bound
     * as a string. Exceptions are printed only.
     */
    public void syncFeRecord(String loginId, FeObj record) {
        String sql = "INSERT INTO app_fe_setting ( user_id, breakfast, morning_meal, lunch, tea, dinner, after_dinner, created_at, updated_at ) " +
                "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try {
            db.execSQL(sql, new Object[] { String.valueOf(loginId), String.valueOf(record.getmBreakfast()),
                    String.valueOf(record.getmLightbreak()), String.valueOf(record.getmLunch()),
                    String.valueOf(record.getmTea()), String.valueOf(record.getmDinner()),
                    String.valueOf(record.getmNightsnack()), String.valueOf(record.getCreateDate()),
                    String.valueOf(record.getUpdateDate()) });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Updates the six meal values and updated_at of the row whose id equals record.getId().
     * created_at is left unchanged.
     */
    public void syncFeRecord(FeObj record) {
        String sql = "UPDATE app_fe_setting " +
                "SET breakfast = ?, morning_meal = ?, lunch = ?, tea = ?, dinner = ?, after_dinner = ?, updated_at = ? " +
                "WHERE id = "+ record.getId();

        try {
            db.execSQL(sql, new Object[] { String.valueOf(record.getmBreakfast()),
                    String.valueOf(record.getmLightbreak()), String.valueOf(record.getmLunch()),
                    String.valueOf(record.getmTea()), String.valueOf(record.getmDinner()),
                    String.valueOf(record.getmNightsnack()), String.valueOf(record.getUpdateDate()) });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up one plan entry for a user and a food. Only the id and the index-1 value are copied,
     * and the remaining fields keep CarbonObj defaults.
     */
    public CarbonObj getFoodRecord(String userId, int foodId) {
        String columns[] = { "*" };
        // query("table名", "欲查字段", "Where Clause", "符合條件值", "Group BY",
        // "HAVING", "ORDER BY", "Limit(2,6)2>skip,6>rows);
        Cursor cursor = db.query("app_carbon_plan", columns, "user_id = ? AND food_id = ?",
                new String[] { userId, String.valueOf(foodId) }, null, null, null, "0,1");

        CarbonObj obj = new CarbonObj();

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            obj.setId(cursor.getInt(0));
            obj.setLoginID(cursor.getString(1));

            cursor.moveToNext();
        }

        cursor.close();

        return obj;
    }

    /**
     * Lists the user's plan entries joined with food values and custom photos, sorted by a chosen
     * nutrient total. sort "1" to "6" picks sort2, sort1, sort3, sort4, sort5 or sort6, and any
     * other value falls back to sort2. order "2" switches to ascending, while any other value
     * keeps descending. A null sort or order throws.
     */
    public List<CarbonObj> getCalculatedList(String loginId, String sort, String order) {
        List<CarbonObj> msgList = new ArrayList<CarbonObj>();

        String columName1 = "t1.id";
        String columName2 = "t1.intake_date";
        String columName3 = "t1.food_id";
        String columName4 = "t1.is_chosen";
        String columName5 = "t1.quant";
        String columName6 = "t2.reference";
        String columName7 = "t2.unit";
        // Each sortN is a per-unit value from the subquery multiplied by the entry's quant. sort2
        // also divides the carbohydrate total by 10, so per-unit 10 with quant 3 gives sort1 30
        // and sort2 3.
        String columName8 = "(t2.carbohydrate * t1.quant) as sort1";
        String columName81 = "(t2.carbohydrate * t1.quant / 10) as sort2";
        String columName9 = "(t2.suger * t1.quant) as sort3";
        String columName10 = "(t2.fiber * t1.quant) as sort4";
        String columName11 = "(t2.fat * t1.quant) as sort5";
        String columName12 = "(t2.calorie * t1.quant) as sort6";
        String columName13 = "t2.name";
        String columName14 = "t2.file_search as default_photo";
        String columName15 = "t3.file_name as custom_photo";


        // These unscaled per-unit values fill the CarbonObj fields. The quant-scaled totals above
        // go into its FoodObj instead.
        String columName16 = "t2.carbohydrate";
        String columName161 = "t2.carbohydrate / 10";
        String columName17 = "t2.suger";
        String columName18 = "t2.fiber";
        String columName19 = "t2.fat";
        String columName20 = "t2.calorie";

        String columName21 = "t2.default_carbohydrate";
        String columName22 = "t2.default_suger";
        String columName23 = "t2.default_fiber";
        String columName24 = "t2.default_fat";
        String columName25 = "t2.default_calorie";

        // Only reference, unit and name switch to their _cn columns. All numeric expressions stay
        // the same.
        if (mLang.equalsIgnoreCase("en")) {
            columName1 = "t1.id";
            columName2 = "t1.intake_date";
            columName3 = "t1.food_id";
            columName4 = "t1.is_chosen";
            columName5 = "t1.quant";
            columName6 = "t2.reference";
            columName7 = "t2.unit";
            columName8 = "(t2.carbohydrate * t1.quant) as sort1";
            columName81 = "(t2.carbohydrate * t1.quant / 10) as sort2";
            columName9 = "(t2.suger * t1.quant) as sort3";
            columName10 = "(t2.fiber * t1.quant) as sort4";
            columName11 = "(t2.fat * t1.quant) as sort5";
            columName12 = "(t2.calorie * t1.quant) as sort6";
            columName13 = "t2.name";
            columName14 = "t2.file_search as default_photo";
            columName15 = "t3.file_name as custom_photo";

            columName16 = "t2.carbohydrate";
            columName161 = "t2.carbohydrate / 10";
            columName17 = "t2.suger";
            columName18 = "t2.fiber";
            columName19 = "t2.fat";
            columName20 = "t2.calorie";

            columName21 = "t2.default_carbohydrate";
            columName22 = "t2.default_suger";
            columName23 = "t2.default_fiber";
            columName24 = "t2.default_fat";
            columName25 = "t2.default_calorie";
        } else {
            columName1 = "t1.id";
            columName2 = "t1.intake_date";
            columName3 = "t1.food_id";
            columName4 = "t1.is_chosen";
            columName5 = "t1.quant";
            columName6 = "t2.reference_cn";
            columName7 = "t2.unit_cn";
            columName8 = "(t2.carbohydrate * t1.quant) as sort1";
            columName81 = "(t2.carbohydrate * t1.quant / 10) as sort2";
            columName9 = "(t2.suger * t1.quant) as sort3";
            columName10 = "(t2.fiber * t1.quant) as sort4";
            columName11 = "(t2.fat * t1.quant) as sort5";
            columName12 = "(t2.calorie * t1.quant) as sort6";
            columName13 = "t2.name_cn";
            columName14 = "t2.file_search as default_photo";
            columName15 = "t3.file_name as custom_photo";

            columName16 = "t2.carbohydrate";
            columName161 = "t2.carbohydrate / 10";
            columName17 = "t2.suger";
            columName18 = "t2.fiber";
            columName19 = "t2.fat";
            columName20 = "t2.calorie";

            columName21 = "t2.default_carbohydrate";
            columName22 = "t2.default_suger";
            columName23 = "t2.default_fiber";
            columName24 = "t2.default_fat";
            columName25 = "t2.default_calorie";
        }

        int i = 0;
        // sort2 DESC is both the starting value and the fallback, so the result is always ordered
        // by some sort column.
        String orderBy = "sort2 DESC";
        switch(sort) {
            case "1":
                i = 0;
                break;
            case "2":
                i = 1;
                break;
            case "3":
                i = 2;
                break;
            case "4":
                i = 3;
                break;
            case "5":
                i = 4;
                break;
            case "6":
                i = 5;
                break;
            default:
                i = 0;
                break;
        }

        switch (i) {
            case 0:
                orderBy = "sort2 DESC";
                break;
            case 1:
                orderBy = "sort1 DESC";
                break;
            case 2:
                orderBy = "sort3 DESC";
                break;
            case 3:
                orderBy = "sort4 DESC";
                break;
            case 4:
                orderBy = "sort5 DESC";
                break;
            case 5:
                orderBy = "sort6 DESC";
                break;
        }

        // String replace turns, for example, "sort4 DESC" into "sort4 ASC" when sort is "4" and
        // order is "2".
        if (order.equalsIgnoreCase("2")) {
            orderBy = orderBy.replace("DESC", "ASC");
        }

        //----------- custom photo ----------------------

        String imgSQL = "SELECT food_id, file_name FROM app_fb_usr_img WHERE login_id = ?";

        // Normalises each nutrient per unit as value × ratio × 100 / quantity, then divides by
        // 100. Carbohydrate 15, ratio 2 and quantity 3 give 15 × 2 × 100 / 3 = 1000, then 10. In
        // SQLite a quantity of 0 makes the division yield NULL. The raw columns are also returned
        // as default_*.
        String calQuery = "SELECT id, reference, reference_cn, unit, unit_cn, name, name_cn, file_search, ((carbohydrate * ratio * 100 / quantity) / 100) as carbohydrate, ((suger * ratio * 100 / quantity) / 100) as suger, ((dietary_fiber * ratio * 100 / quantity) / 100) as fiber, ((fat * ratio * 100 / quantity) / 100) as fat, ((calorie * ratio * 100 / quantity) / 100) as calorie, carbohydrate as default_carbohydrate, suger as default_suger, dietary_fiber as default_fiber, fat as default_fat, calorie as default_calorie FROM app_fb_foods";

        // The placeholders appear first in the image subquery and second in "user_id = ?", which
        // is why loginId is passed twice. The left joins keep plan entries whose food or image row
        // is missing, filling those columns with NULL.
        Cursor cursor = db.query(
                "app_carbon_plan t1 LEFT OUTER JOIN (" + calQuery + ") t2 ON t1.food_id = t2.id LEFT OUTER JOIN (" + imgSQL + ") t3 ON t2.id = t3.food_id",
                new String[] { columName1, columName2, columName3, columName4, columName5,
                        columName6, columName7, columName8, columName81, columName9,
                        columName10, columName11, columName12, columName13, columName14,
                        columName15, columName16, columName161, columName17, columName18,
                        columName19, columName20, columName21, columName22, columName23,
                        columName24, columName25 }, "user_id = ?", new String[] { String.valueOf(loginId), loginId }, null, null, orderBy, null);

        CarbonObj obj = null;

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            obj = new CarbonObj();
            obj.setId(cursor.getInt(0));
            obj.setIntakeDate(cursor.getString(1));
            obj.setFoodId(cursor.getInt(2));
            obj.setChosen(cursor.getInt(3));
            obj.setQuant(cursor.getString(4));

            // Positions 7 to 12 are the quant-scaled totals, so this FoodObj carries amounts for
            // the planned quantity. Its carbohydrate gets sort1 and its saccharide gets sort2.
            FoodObj fobj = new FoodObj();
            fobj.setId(cursor.getInt(2));
            fobj.setReference(cursor.getString(5));
            fobj.setUnit(cursor.getString(6));
            fobj.setCarbohydrate(cursor.getString(7));
            fobj.setSaccharide(cursor.getString(8));
            fobj.setSugar(cursor.getString(9));
            fobj.setDietaryFiber(cursor.getString(10));
            fobj.setFat(cursor.getString(11));
            fobj.setCalorie(cursor.getString(12));
            fobj.setName(cursor.getString(13));

            // A non-empty custom photo at 15 takes the place of the food's search image at 14.
            if (cursor.getString(15) == null || cursor.getString(15).isEmpty() ) {
                fobj.setFileSearch(cursor.getString(14));
            } else {
                fobj.setFileSearch(cursor.getString(15));
            }

            obj.setFoodObj(fobj);

            // Positions 16 to 21 hold per-unit values, with 17 being carbohydrate / 10. Positions
            // 22 to 26 hold the food's unnormalised columns.
            obj.carbohydrate = cursor.getString(16);
            obj.saccharide = cursor.getString(17);
            obj.sugar = cursor.getString(18);
            obj.fiber = cursor.getString(19);
            obj.fat = cursor.getString(20);
            obj.calorie = cursor.getString(21);

            obj.default_carbohydrate = cursor.getString(22);
            obj.default_sugar = cursor.getString(23);
            obj.default_fiber = cursor.getString(24);
            obj.default_fat = cursor.getString(25);
            obj.default_calorie = cursor.getString(26);

            msgList.add(obj);
            cursor.moveToNext();
        }

        cursor.close();

        return msgList;
    }

    /**
     * Lists the user's plan entries in intake_date order, with the food's raw quantity, ratio and
     * nutrient columns rather than the normalised figures of getCalculatedList. A plan entry whose
     * food is missing gets NULL food fields through the left join.
     */
    public List<CarbonObj> getPlanList(String loginId) {
        List<CarbonObj> msgList = new ArrayList<CarbonObj>();

        String columName1 = "t1.id";
        String columName2 = "t1.intake_date";
        String columName3 = "t1.food_id";
        String columName4 = "t1.is_chosen";
        String columName5 = "t1.quant";
        String columName6 = "t2.reference";
        String columName7 = "t2.unit";
        String columName8 = "t2.quantity";
        String columName9 = "t2.ratio";
        String columName10 = "t2.carbohydrate";
        String columName11 = "t2.suger";
        String columName12 = "t2.dietary_fiber";
        String columName13 = "t2.fat";
        String columName14 = "t2.calorie";
        String columName15 = "t2.name";
        String columName16 = "t2.file_search as default_photo";
        String columName17 = "t3.file_name as custom_photo";

        if (mLang.equalsIgnoreCase("en")) {
            columName1 = "t1.id";
            columName2 = "t1.intake_date";
            columName3 = "t1.food_id";
            columName4 = "t1.is_chosen";
            columName5 = "t1.quant";
            columName6 = "t2.reference";
            columName7 = "t2.unit";
            columName8 = "t2.quantity";
            columName9 = "t2.ratio";
            columName10 = "t2.carbohydrate";
            columName11 = "t2.suger";
            columName12 = "t2.dietary_fiber";
            columName13 = "t2.fat";
            columName14 = "t2.calorie";
            columName15 = "t2.name";
            columName16 = "t2.file_search as default_photo";
            columName17 = "t3.file_name as custom_photo";
        } else {
            columName1 = "t1.id";
            columName2 = "t1.intake_date";
            columName3 = "t1.food_id";
            columName4 = "t1.is_chosen";
            columName5 = "t1.quant";
            columName6 = "t2.reference_cn";
            columName7 = "t2.unit_cn";
            columName8 = "t2.quantity";
            columName9 = "t2.ratio";
            columName10 = "t2.carbohydrate";
            columName11 = "t2.suger";
            columName12 = "t2.dietary_fiber";
            columName13 = "t2.fat";
            columName14 = "t2.calorie";
            columName15 = "t2.name_cn";
            columName16 = "t2.file_search as default_photo";
            columName17 = "t3.file_name as custom_photo";
        }

        String orderBy = "t1.intake_date";

        //----------- custom photo ----------------------

        String imgSQL = "SELECT food_id, file_name FROM app_fb_usr_img WHERE login_id = ?";

        // A plain column selection with no per-unit arithmetic. Its values reach FoodObj
        // unchanged.
        String calQuery = "SELECT id, reference, reference_cn, quantity, unit, unit_cn, ratio, carbohydrate, suger, dietary_fiber, fat, calorie, name, name_cn, file_search FROM app_fb_foods";

        // loginId is bound twice, first for the image subquery and then for user_id.
        Cursor cursor = db.query(
                "app_carbon_plan t1 LEFT OUTER JOIN (" + calQuery + ") t2 ON t1.food_id = t2.id LEFT OUTER JOIN (" + imgSQL + ") t3 ON t2.id = t3.food_id",
                new String[] { columName1, columName2, columName3, columName4, columName5,
                        columName6, columName7, columName8, columName9, columName10,
                        columName11, columName12, columName13, columName14, columName15,
                        columName16, columName17 }, "user_id = ?", new String[] { String.valueOf(loginId), loginId }, null, null, orderBy, null);

        CarbonObj obj = null;

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            obj = new CarbonObj();
            obj.setId(cursor.getInt(0));
            obj.setIntakeDate(cursor.getString(1));
            obj.setFoodId(cursor.getInt(2));
            obj.setChosen(cursor.getInt(3));
            obj.setQuant(cursor.getString(4));

            FoodObj fobj = new FoodObj();
            fobj.setId(cursor.getInt(2));
            fobj.setReference(cursor.getString(5));
            fobj.setUnit(cursor.getString(6));
            // Indexes 7 to 13 map quantity, ratio and the five nutrients in the order of the
            // select list above.
            fobj.setQuantity(cursor.getInt(7));
            fobj.setRatio(cursor.getString(8));
            fobj.setCarbohydrate(cursor.getString(9));
            fobj.setSugar(cursor.getString(10));
            fobj.setDietaryFiber(cursor.getString(11));
            fobj.setFat(cursor.getString(12));
            fobj.setCalorie(cursor.getString(13));
            fobj.setName(cursor.getString(14));

            if (cursor.getString(16) == null || cursor.getString(16).isEmpty() ) {
                fobj.setFileSearch(cursor.getString(15));
            } else {
                fobj.setFileSearch(cursor.getString(16));
            }

            obj.setFoodObj(fobj);

            msgList.add(obj);
            cursor.moveToNext();
        }

        cursor.close();

        return msgList;
    }

    /**
     * Inserts one plan entry with all values bound as strings. Failures are printed only.
     */
    public void syncCarbonRecord(String loginId, CarbonObj obj) {
        String sql = "INSERT INTO app_carbon_plan ( user_id, intake_date, food_id, is_chosen, quant, created_at, updated_at ) " +
                "VALUES ( ?, ?, ?, ?, ?, ?, ?)";

        try {
            db.execSQL(sql, new Object[] { String.valueOf(loginId), String.valueOf(obj.getIntakeDate()),
                    String.valueOf(obj.getFoodId()), String.valueOf(obj.getChosen()),
                    String.valueOf(obj.getQuant()), String.valueOf(obj.getCreateDate()),
                    String.valueOf(obj.getUpdateDate()) });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Updates is_chosen, quant and updated_at by id. The food and intake date stay fixed.
     */
    public void syncCarbonRecord(CarbonObj record) {
        String sql = "UPDATE app_carbon_plan " +
                "SET is_chosen = ?, quant = ?, updated_at = ?" +
                " WHERE id = "+ record.getId();

        try {
            db.execSQL(sql, new Object[] { String.valueOf(record.getChosen()), String.valueOf(record.getQuant()),
                    String.valueOf(record.getUpdateDate()) });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes every plan entry of this user for the given food, however many there are.
     */
    public void removeCarbonRecord(String loginId, int foodId) {
        String sql = "DELETE FROM app_carbon_plan WHERE user_id = ? AND food_id = ?";

        try {
            db.execSQL(sql, new Object[] { String.valueOf(loginId), String.valueOf(foodId) });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes all of the user's plan entries at once.
     */
    public void clearCarbonRecord(String loginId) {
        String sql = "DELETE FROM app_carbon_plan WHERE user_id = ?";

        try {
            db.execSQL(sql, new Object[] { String.valueOf(loginId) });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns one bookmark row for the user, with limit 1 and no ordering. With no row the
     * BookmarkObj defaults are returned, never null.
     */
    public BookmarkObj getFavorite(String loginId) {
        String columns[] = { "*" };
        // query("table名", "欲查字段", "Where Clause", "符合條件值", "Group BY",
        // "HAVING", "ORDER BY", "Limit(2,6)2>skip,6>rows);
        Cursor cursor = db.query("app_fb_bookmark", columns, "login_id = ?",
                new String[] { loginId }, null, null, null, "0,1");

        BookmarkObj obj = new BookmarkObj();

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            obj.setId(cursor.getInt(0));
            obj.setLoginID(cursor.getString(1));
            obj.setBookmark(cursor.getString(2));
            obj.setUpdateDate(cursor.getString(3));

            cursor.moveToNext();
        }

        cursor.close();

        return obj;
    }

    /**
     * Inserts a bookmark row, then reads it back with getFavorite to get its id. If the insert or
     * the read throws, this returns null rather than an empty object, unlike getFavorite.
     */
    public BookmarkObj updateBookmark(String loginId, BookmarkObj obj) {
        String sql = "INSERT INTO app_fb_bookmark ( login_id, bookmark_list, last_update, non_sync ) " +
                "VALUES ( ?, ?, ?, "+ obj.getNonSync() +")";

        try {
            db.execSQL(sql, new Object[] { String.valueOf(loginId), String.valueOf(obj.getBookmark()),
                    String.valueOf(obj.getUpdateDate()) });

            obj = getFavorite(loginId);

            return obj;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Updates the list, the sync flag and the time of the row whose bookmark_id equals the
     * object's id. Failures are printed only.
     */
    public void updateBookmark(BookmarkObj bookmark) {
        String sql = "UPDATE app_fb_bookmark " +
                "SET bookmark_list = ?, non_sync = "+ bookmark.getNonSync() +", last_update = ? " +
                "WHERE bookmark_id = "+ bookmark.getId();

        try {
            db.execSQL(sql, new Object[] { String.valueOf(bookmark.getBookmark()),
                    String.valueOf(bookmark.getUpdateDate()) });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns every bookmark row of the user whose non_sync equals 1, each in its own object.
     */
    public List<BookmarkObj> getNonSyncBookmark(String loginId) {
        List<BookmarkObj> msgList = new ArrayList<BookmarkObj>();

        String columns[] = { "*" };
        // query("table名", "欲查字段", "Where Clause", "符合條件值", "Group BY",
        // "HAVING", "ORDER BY", "Limit(2,6)2>skip,6>rows);

        String sql = "non_sync = ? AND login_id = ?";

        Cursor cursor = db.query("app_fb_bookmark", columns, sql, new String[] { "1", loginId }, null, null, null, null);

        BookmarkObj obj = null;

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {

            obj = new BookmarkObj();

            obj.setId(cursor.getInt(0));
            obj.setLoginID(cursor.getString(1));
            obj.setBookmark(cursor.getString(2));
            obj.setUpdateDate(cursor.getString(3));

            msgList.add(obj);
            cursor.moveToNext();
        }

        cursor.close();

        return msgList;
    }

    /**
     * The explicit column list fixes the indexes read below whatever the table layout. With no row
     * the object keeps its defaults, and updateFoodImage treats an id of 0 as no row yet and
     * inserts.
     */
    public FoodImageObj getFoodImage(String loginId, int foodId) {
        FoodImageObj obj = new FoodImageObj();

        String columns[] = { "id", "login_id", "food_id", "file_name", "last_update" };

        String whereClause = "login_id = ? AND food_id = ?";
        String[] args = new String[] {loginId, String.valueOf(foodId)};

        Cursor cur = db.query("app_fb_usr_img", columns, whereClause,
                args, null, null, null, "0,1");


        cur.moveToFirst();
        // A single if, not a loop: at most one row is read, matching the limit.
        if (!cur.isAfterLast()) {
            obj.setId(cur.getInt(0));
            obj.setLoginID(cur.getString(1));
            obj.setFoodID(cur.getInt(2));
            obj.setFile(cur.getString(3));
            obj.setUpdateDate(cur.getString(4));
        }

        cur.close();

        return obj;
    }

    /**
     * Inserts when the object's id is 0 and otherwise updates the file and time of that id.
     * Passing the object returned by getFoodImage keeps one row per food. Returns true when
     * execSQL did not throw.
     */
    public Boolean updateFoodImage(FoodImageObj obj) {
        String sql = null;
        Object[] args = null;
        if (obj.getId() == 0) {
            sql = "INSERT INTO app_fb_usr_img (login_id, food_id, file_name, last_update) VALUES (?, ?, ?, ?)";
            args = new Object[] { String.valueOf(obj.getLoginID()), String.valueOf(obj.getFoodID()),
                    String.valueOf(obj.getFile()), String.valueOf(obj.getUpdateDate()) };
        } else {
            sql = "UPDATE app_fb_usr_img " +
                    "SET file_name = ?, last_update = ? " +
                    "WHERE id = "+ obj.getId();
            args = new Object[] { String.valueOf(obj.getFile()), String.valueOf(obj.getUpdateDate()) };
        }

        try {
            db.execSQL(sql, args);

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Deleting the user's image rows for the food leaves the photo joins above with no custom
     * file, so the default images show again. Returns false only when execSQL throws.
     */
    public Boolean restoreFoodImage(String loginId, int foodId) {
        String sql = "DELETE FROM app_fb_usr_img WHERE login_id = ? AND food_id = ?";

        try {
            db.execSQL(sql, new Object[] { String.valueOf(loginId), String.valueOf(foodId) });

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the user's photos newest first by id, each mapped by position as id, login, file,
     * description, creation time and last update.
     */
    public List<PhotoObj> getPhotoList(String loginId) {
        List<PhotoObj> msgList = new ArrayList<PhotoObj>();

        String columns[] = { "*" };
        // query("table名", "欲查字段", "Where Clause", "符合條件值", "Group BY",
        // "HAVING", "ORDER BY", "Limit(2,6)2>skip,6>rows);
        Cursor cursor = db.query("app_fb_usr_photo", columns, "login_id = ?",
                new String[] { loginId }, null, null, "id DESC", null);

        PhotoObj obj = null;

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {

            obj = new PhotoObj();

            obj.setId(cursor.getInt(0));
            obj.setLoginID(cursor.getString(1));
            obj.setFileName(cursor.getString(2));
            obj.setDesc(cursor.getString(3));
            obj.setCreateDate(cursor.getString(4));
            obj.setLastUpdate(cursor.getString(5));

            msgList.add(obj);
            cursor.moveToNext();
        }

        cursor.close();

        return msgList;
    }

    /**
     * Filters by both id and login, so an id belonging to another user returns a PhotoObj with
     * default values.
     */
    public PhotoObj getPhotoRecord(int recordId, String loginId) {
        PhotoObj obj = new PhotoObj();

        String columns[] = { "*" };

        Cursor cursor = db.query("app_fb_usr_photo", columns, "id = ? AND login_id = ?",
                new String[] { String.valueOf(recordId), loginId },
                null, null, null, "0,1");

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            obj.setId(cursor.getInt(0));
            obj.setLoginID(cursor.getString(1));
            obj.setFileName(cursor.getString(2));
            obj.setDesc(cursor.getString(3));
            obj.setCreateDate(cursor.getString(4));
            obj.setLastUpdate(cursor.getString(5));

            cursor.moveToNext();
        }

        cursor.close();

        return obj;
    }

    /**
     * Returns the user's highest-id photo, which createPhotoRecord reads back as the row it has
     * just inserted.
     */
    public PhotoObj getPhotoRecord(String loginId) {
        PhotoObj obj = new PhotoObj();

        String columns[] = { "*" };

        Cursor cursor = db.query("app_fb_usr_photo", columns, "login_id = ?",
                new String[] { loginId },
                null, null, "id DESC", "0,1");

        cursor.moveToFirst();

        while (cursor.isAfterLast() == false) {
            obj.setId(cursor.getInt(0));
            obj.setLoginID(cursor.getString(1));
            obj.setFileName(cursor.getString(2));
            obj.setDesc(cursor.getString(3));
            obj.setCreateDate(cursor.getString(4));
            obj.setLastUpdate(cursor.getString(5));

            cursor.moveToNext();
        }

        cursor.close();

        return obj;
    }

    /**
     * Inserts a photo with an empty description, then returns the id of the user's highest-id
     * photo through getPhotoRecord(String). Returns 0 if either step throws.
     */
    public int createPhotoRecord(String loginId, PhotoObj obj) {
        String sql = "INSERT INTO app_fb_usr_photo ( login_id, file_name, file_desc, create_date, last_update ) " +
                "VALUES ( ?, ?, '', ?, ?)";

        try {
            db.execSQL(sql, new Object[] { String.valueOf(loginId), String.valueOf(obj.getFileName()),
                    String.valueOf(obj.getCreateDate()), String.valueOf(obj.getLastUpdate()) });

            obj = getPhotoRecord(loginId);

            return obj.getId();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Updates the description and last-update time by id. Failures are printed only.
     */
    public void updatePhotoDesc(PhotoObj photo) {
        String sql = "UPDATE app_fb_usr_photo " +
                "SET file_desc = ?, last_update = ? " +
                "WHERE id = "+ photo.getId();

        try {
            db.execSQL(sql, new Object[] { String.valueOf(photo.getDesc()), String.valueOf(photo.getLastUpdate()) });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the file name and time by id. Returns true when execSQL did not throw.
     */
    public Boolean updatePhotoFile(PhotoObj photo) {
        String sql = "UPDATE app_fb_usr_photo " +
                "SET file_name = ?, last_update = ? " +
                "WHERE id = "+ photo.getId();

        try {
            db.execSQL(sql, new Object[] { String.valueOf(photo.getFileName()), String.valueOf(photo.getLastUpdate()) });

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Deletes the photo row by id. Returns true whenever execSQL did not throw, even if no row
     * matched.
     */
    public Boolean deletePhoto(PhotoObj photo) {
        String sql = "DELETE FROM app_fb_usr_photo WHERE id = "+ photo.getId();

        try {
            db.execSQL(sql);

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Runs the given statement exactly as passed. Unlike the other writes, exceptions are not
     * caught here and propagate to the caller.
     */
    public void updateQuery(String query) {
        db.execSQL(query);
    }
}
