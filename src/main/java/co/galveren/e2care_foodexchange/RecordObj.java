/*
 * Holds one food record: id and date fields, weight and gender, and the foods picked for six
 * meals. Each meal is a HashMap of FoodItem keyed by a string index and chosen by a one-letter
 * code from "a" to "f". updateData adds, changes or removes one food in one meal, and getMealList
 * and checkSelection read a meal back. getSelection and syncSelection turn all six maps into text
 * made of "id_code@qty!" entries and back, while setSelection merges such text into what is
 * already held.
 */
package co.galveren.e2care_foodexchange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Mutable and not synchronised. The meal maps are private and change only through updateData,
 * syncSelection and setSelection, but getMealList hands out the stored FoodItem objects
 * themselves, so a caller's changes to them show up in the record.
 */
public class RecordObj {
    private int id, isKg;
    private int nonSync;
    private String loginID;
    private String createDate, recordDate, updateDate, appID;
    /**
     * Boxed, so it stays null until setWeight is called.
     */
    private Float weight;
    private int gender;
    private Boolean mError = false;


    //以下是宣告HashMap來儲存所選取的食物清單
    private HashMap<String, FoodItem> mBreakfastList = new HashMap<String, FoodItem>();
    /**
     * Together with mBreakfastList above, there is one map per meal code, matching the switches
     * below: a breakfast, b light break, c lunch, d tea, e dinner, f night snack. Keys are decimal
     * indexes held as strings ("0", "1", ...), and removals leave gaps in them. HashMap iteration
     * follows neither key order nor insertion order, so every listing of a meal comes out in hash
     * order.
     */
    private HashMap<String, FoodItem> mLightBreakList = new HashMap<String, FoodItem>();
    private HashMap<String, FoodItem> mLunchList = new HashMap<String, FoodItem>();
    private HashMap<String, FoodItem> mTeaList = new HashMap<String, FoodItem>();
    private HashMap<String, FoodItem> mDinnerList = new HashMap<String, FoodItem>();
    private HashMap<String, FoodItem> mNightSnackList = new HashMap<String, FoodItem>();

    /**
     * Returns the stored items of one meal in a new list. An unrecognised code keeps the empty map
     * made here, so the result is an empty list.
     */
    public List<FoodItem> getMealList(String mealType){
        List<FoodItem> mList = new ArrayList<FoodItem>();
        HashMap<String, FoodItem> mTargetList = new HashMap<String, FoodItem>();

        // The string switch compares case-sensitively, so "A" counts as an unknown code.
        switch (mealType) {
            case "a":
                mTargetList = mBreakfastList;
                break;
            case "b":
                mTargetList = mLightBreakList;
                break;
            case "c":
                mTargetList = mLunchList;
                break;
            case "d":
                mTargetList = mTeaList;
                break;
            case "e":
                mTargetList = mDinnerList;
                break;
            case "f":
                mTargetList = mNightSnackList;
                break;
            default:
                break;
        }

        Iterator<String> iterator3 = mTargetList.keySet().iterator();
        while (iterator3.hasNext()){
            String key = iterator3.next();
            FoodItem item = mTargetList.get(key);
            // item is the stored object and not a copy, so this type stays set on the item in the
            // map after the call.
            item.type = mealType;
            mList.add(item);
        }

        return mList;
    }

    /**
     * Returns the quantity text of the first item in the meal whose id matches ignoring case, so
     * "A12" finds "a12". With no match, or with an unknown meal code, the result is "0". The
     * quantity comes back exactly as stored, such as "1.5" from updateData.
     */
    public String checkSelection(String mealType, String id){
        HashMap<String, FoodItem> mTargetList = new HashMap<String, FoodItem>();

        switch (mealType) {
            case "a":
                mTargetList = mBreakfastList;
                break;
            case "b":
                mTargetList = mLightBreakList;
                break;
            case "c":
                mTargetList = mLunchList;
                break;
            case "d":
                mTargetList = mTeaList;
                break;
            case "e":
                mTargetList = mDinnerList;
                break;
            case "f":
                mTargetList = mNightSnackList;
                break;
            default:
                break;
        }

        // The scan stops at the first match, so with duplicate ids only one quantity is seen, and
        // which one depends on hash order.
        for (String key : mTargetList.keySet()) {
            FoodItem item = mTargetList.get(key);
            if (item.id.equalsIgnoreCase(id)){
                return item.qty;
            }
        }
        return "0";
    }

    /**
     * Sets one food's quantity in one meal, and an unknown meal code leaves position at -1 so
     * nothing changes. A quantity of 0 removes every item in that meal with a matching id, and any
     * other quantity overwrites qty on all matches while keeping their name and unit. Only when no
     * item matched and qty is not 0 is a new item added with all four values. qty is stored
     * through String.valueOf, so 2 becomes "2.0" and 1.5 stays "1.5".
     */
    public void updateData(String mealType, String name, String id, float qty, String unit){
        int position = -1;

        //判斷是哪一餐升級更新
        switch (mealType) {
            case "a":
                position = 0;
                break;
            case "b":
                position = 1;
                break;
            case "c":
                position = 2;
                break;
            case "d":
                position = 3;
                break;
            case "e":
                position = 4;
                break;
            case "f":
                position = 5;
                break;
            default:
                break;
        }

        switch (position){
            case 0:
                //先判斷之前是否已有選取

                Iterator<String> iterator = mBreakfastList.keySet().iterator();
                Boolean mRepeated = false;
                // The loop does not stop at the first match, so duplicate ids in the map are all
                // updated or all removed.
                while (iterator.hasNext()){
                    String key = iterator.next();
                    FoodItem item = mBreakfastList.get(key);
                    if (item.id.equalsIgnoreCase(id)){
                        if (qty == 0){
                            // Removing through the iterator lets the loop go on. Removing from the
                            // map directly while iterating its key set would make the next step
                            // throw ConcurrentModificationException.
                            iterator.remove();
                        }else {
                            item.qty = String.valueOf(qty);
                            // Putting to a key that already exists is not a structural change, so
                            // the open iterator stays valid.
                            mBreakfastList.put(key, item);
                        }
                        mRepeated = true;
                    }
                }
                // A removal (qty 0) of an id not in the meal ends here without any change.
                if (!mRepeated && qty != 0) {
                    // The new key starts at the map size and steps up past keys in use, so it
                    // never overwrites an item. For example, with keys "0", "1" and "2" and then
                    // "1" removed, the size is 2, "2" is taken, and the item goes under "3".
                    int mListCount = mBreakfastList.size();
                    while (mBreakfastList.containsKey(String.valueOf(mListCount))) mListCount++;
                    FoodItem item_data = new FoodItem();
                    item_data.id = id;
                    item_data.name = name;
                    item_data.qty = String.valueOf(qty);
                    item_data.unit = unit;
                    mBreakfastList.put(String.valueOf(mListCount), item_data);
                    mRepeated = true;
                }
                break;
            // Cases 1 to 5 repeat case 0 step for step on the light break, lunch, tea, dinner and
            // night snack maps.
            case 1:
                //先判斷之前是否已有選取

                Iterator<String> iterator1 = mLightBreakList.keySet().iterator();
                Boolean mRepeated1 = false;
                while (iterator1.hasNext()){
                    String key = iterator1.next();
                    FoodItem item = mLightBreakList.get(key);
                    if (item.id.equalsIgnoreCase(id)){
                        if (qty == 0){
                            iterator1.remove();
                        }else {
                            item.qty = String.valueOf(qty);
                            mLightBreakList.put(key, item);
                        }
                        mRepeated1 = true;
                    }
                }
                if (!mRepeated1 && qty != 0) {
                    int mListCount = mLightBreakList.size();
                    while (mLightBreakList.containsKey(String.valueOf(mListCount))) mListCount++;
                    FoodItem item_data = new FoodItem();
                    item_data.id = id;
                    item_data.name = name;
                    item_data.qty = String.valueOf(qty);
                    item_data.unit = unit;
                    mLightBreakList.put(String.valueOf(mListCount), item_data);
                    mRepeated1 = true;
                }
                break;
            case 2:
                //先判斷之前是否已有選取

                Iterator<String> iterator2 = mLunchList.keySet().iterator();
                Boolean mRepeated2 = false;
                while (iterator2.hasNext()){
                    String key = iterator2.next();
                    FoodItem item = mLunchList.get(key);
                    if (item.id.equalsIgnoreCase(id)){
                        if (qty == 0){
                            iterator2.remove();
                        }else {
                            item.qty = String.valueOf(qty);
                            mLunchList.put(key, item);
                        }
                        mRepeated2 = true;
                    }
                }
                if (!mRepeated2 && qty != 0) {
                    int mListCount = mLunchList.size();
                    while (mLunchList.containsKey(String.valueOf(mListCount))) mListCount++;
                    FoodItem item_data = new FoodItem();
                    item_data.id = id;
                    item_data.name = name;
                    item_data.qty = String.valueOf(qty);
                    item_data.unit = unit;
                    mLunchList.put(String.valueOf(mListCount), item_data);
                    mRepeated2 = true;
                }
                break;
            case 3:
                //先判斷之前是否已有選取

                Iterator<String> iterator3 = mTeaList.keySet().iterator();
                Boolean mRepeated3 = false;
                while (iterator3.hasNext()){
                    String key = iterator3.next();
                    FoodItem item = mTeaList.get(key);
                    if (item.id.equalsIgnoreCase(id)){
                        if (qty == 0){
                            iterator3.remove();
                        }else {
                            item.qty = String.valueOf(qty);
                            mTeaList.put(key, item);
                        }
                        mRepeated3 = true;
                    }
                }
                if (!mRepeated3 && qty != 0) {
                    int mListCount = mTeaList.size();
                    while (mTeaList.containsKey(String.valueOf(mListCount))) mListCount++;
                    FoodItem item_data = new FoodItem();
                    item_data.id = id;
                    item_data.name = name;
                    item_data.qty = String.valueOf(qty);
                    item_data.unit = unit;
                    mTeaList.put(String.valueOf(mListCount), item_data);
                    mRepeated3 = true;
                }
                break;
            case 4:
                //先判斷之前是否已有選取

                Iterator<String> iterator4 = mDinnerList.keySet().iterator();
                Boolean mRepeated4 = false;
                while (iterator4.hasNext()){
                    String key = iterator4.next();
                    FoodItem item = mDinnerList.get(key);
                    if (item.id.equalsIgnoreCase(id)){
                        if (qty == 0){
                            iterator4.remove();
                        }else {
                            item.qty = String.valueOf(qty);
                            mDinnerList.put(key, item);
                        }
                        mRepeated4 = true;
                    }
                }
                if (!mRepeated4 && qty != 0) {
                    int mListCount = mDinnerList.size();
                    while (mDinnerList.containsKey(String.valueOf(mListCount))) mListCount++;
                    FoodItem item_data = new FoodItem();
                    item_data.id = id;
                    item_data.name = name;
                    item_data.qty = String.valueOf(qty);
                    item_data.unit = unit;
                    mDinnerList.put(String.valueOf(mListCount), item_data);
                    mRepeated4 = true;
                }
                break;
            case 5:
                //先判斷之前是否已有選取

                Iterator<String> iterator5 = mNightSnackList.keySet().iterator();
                Boolean mRepeated5 = false;
                while (iterator5.hasNext()){
                    String key = iterator5.next();
                    FoodItem item = mNightSnackList.get(key);
                    if (item.id.equalsIgnoreCase(id)){
                        if (qty == 0){
                            iterator5.remove();
                        }else {
                            item.qty = String.valueOf(qty);
                            mNightSnackList.put(key, item);
                        }
                        mRepeated5 = true;
                    }
                }
                if (!mRepeated5 && qty != 0) {
                    int mListCount = mNightSnackList.size();
                    while (mNightSnackList.containsKey(String.valueOf(mListCount))) mListCount++;
                    FoodItem item_data = new FoodItem();
                    item_data.id = id;
                    item_data.name = name;
                    item_data.qty = String.valueOf(qty);
                    item_data.unit = unit;
                    mNightSnackList.put(String.valueOf(mListCount), item_data);
                    mRepeated5 = true;
                }
                break;
            default:
                break;
        }


    }


    /**
     * Returns true as soon as any of the six meal maps holds an item, and false only when all six
     * are empty.
     */
    public Boolean foodInRecord(){
        if (mBreakfastList.size() > 0){
            return true;
        }else
        if (mLightBreakList.size() > 0){
            return true;
        } else
        if (mLunchList.size() > 0){
            return true;
        }else
        if (mTeaList.size() > 0){
            return true;
        }else
        if (mDinnerList.size() > 0){
            return true;
        }else
        if (mNightSnackList.size() > 0){
            return true;
        }

        return false;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLoginID() {
        return loginID;
    }

    public void setLoginID(String loginID) {
        this.loginID = loginID;
    }

    public Float getWeight() {
        return weight;
    }

    public void setWeight(Float weight) {
        this.weight = weight;
    }

    public int getIsKg() {
        return isKg;
    }

    public void setIsKg(int isKg) {
        this.isKg = isKg;
    }


    public String getSelection(){
        String selectedFoods = "";

        Iterator<String>iterator1 = mBreakfastList.keySet().iterator();
        while (iterator1.hasNext()){
            String key = iterator1.next();
            FoodItem item = mBreakfastList.get(key);
            selectedFoods = selectedFoods + item.id + "_a@" + item.qty + "!";
        }

        Iterator<String>iterator2 = mLightBreakList.keySet().iterator();
        while (iterator2.hasNext()){
            String key = iterator2.next();
            FoodItem item = mLightBreakList.get(key);
            selectedFoods = selectedFoods + item.id + "_b@" + item.qty + "!";
        }
        Iterator<String>iterator3 = mLunchList.keySet().iterator();
        while (iterator3.hasNext()){
            String key = iterator3.next();
            FoodItem item = mLunchList.get(key);
            selectedFoods = selectedFoods + item.id + "_c@" + item.qty + "!";
        }
        Iterator<String>iterator4 = mTeaList.keySet().iterator();
        while (iterator4.hasNext()){
            String key = iterator4.next();
            FoodItem item = mTeaList.get(key);
            selectedFoods = selectedFoods + item.id + "_d@" + item.qty + "!";
        }
        Iterator<String>iterator5 = mDinnerList.keySet().iterator();
        while (iterator5.hasNext()){
            String key = iterator5.next();
            FoodItem item = mDinnerList.get(key);
            selectedFoods = selectedFoods + item.id + "_e@" + item.qty + "!";
        }
        Iterator<String>iterator6 = mNightSnackList.keySet().iterator();
        while (iterator6.hasNext()){
            String key = iterator6.next();
            FoodItem item = mNightSnackList.get(key);
            selectedFoods = selectedFoods + item.id + "_f@" + item.qty + "!";
        }
        return selectedFoods;
    }

    /**
     * Replaces all six maps with the entries parsed from text in the getSelection form. An entry
     * is kept only if it splits on "@" into two non-empty parts and the first part splits on "_"
     * into a non-empty id and a meal code. An id holding "_", "@" or "!", an unknown code, or an
     * empty input string adds nothing. Parsed items carry only id and qty, and their name, unit
     * and type stay null.
     */
    public void syncSelection(String selectedFoods){

        mBreakfastList.clear();
        mLightBreakList.clear();
        mLunchList.clear();
        mTeaList.clear();
        mDinnerList.clear();
        mNightSnackList.clear();

        String[] foodEntry = selectedFoods.split("!");
        for (int m = 0; m<foodEntry.length; m++){
            String[] foodDetail = foodEntry[m].split("@");
            // Entries such as "12_a" (no "@") or "@1.0" (empty id part) fail these checks and are
            // skipped without error.
            if (foodDetail.length == 2){
                if ( !foodDetail[0].isEmpty() && !foodDetail[1].isEmpty() ){
                    // The quantity is kept as text, without checking that it parses as a number.
                    String mQty = foodDetail[1];
                    String[] mInfo = foodDetail[0].split("_");
                    if (mInfo.length == 2){
                        if ( !mInfo[0].isEmpty() && !mInfo[1].isEmpty() ){
                            int mListCount = 0;
                            FoodItem item_data = new FoodItem();
                            item_data.id = mInfo[0];
                            item_data.qty = mQty;

                            // The maps were just cleared and only grow here, so the size is always
                            // an unused key, and keys are rebuilt densely from "0" in the order
                            // the entries appear. Duplicate ids are kept as separate items.
                            switch (mInfo[1]){
                                case "a":
                                    mListCount = mBreakfastList.size();
                                    mBreakfastList.put(String.valueOf(mListCount), item_data);
                                    break;
                                case "b":
                                    mListCount = mLightBreakList.size();
                                    mLightBreakList.put(String.valueOf(mListCount), item_data);
                                    break;
                                case "c":
                                    mListCount = mLunchList.size();
                                    mLunchList.put(String.valueOf(mListCount), item_data);
                                    break;
                                case "d":
                                    mListCount = mTeaList.size();
                                    mTeaList.put(String.valueOf(mListCount), item_data);
                                    break;
                                case "e":
                                    mListCount = mDinnerList.size();
                                    mDinnerList.put(String.valueOf(mListCount), item_data);
                                    break;
                                case "f":
                                    mListCount = mNightSnackList.size();
                                    mNightSnackList.put(String.valueOf(mListCount), item_data);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same parsing as syncSelection, but nothing is cleared first, so entries are added to the
     * current ones. As in updateData, the key starts at the current size and steps up while it is
     * taken, so gaps left by removals replace no item. For example, keys "0" and "2" give size 2,
     * "2" is taken, and the new item lands on "3".
     */
    public void setSelection(String selectedFoods){

        String[] foodEntry = selectedFoods.split("!");
        for (int m = 0; m<foodEntry.length; m++){
            String[] foodDetail = foodEntry[m].split("@");
            if (foodDetail.length == 2){
                if ( !foodDetail[0].isEmpty() && !foodDetail[1].isEmpty() ){
                    String mQty = foodDetail[1];
                    String[] mInfo = foodDetail[0].split("_");
                    if (mInfo.length == 2){
                        if ( !mInfo[0].isEmpty() && !mInfo[1].isEmpty() ){
                            int mListCount = 0;
                            // As in syncSelection, the new item has only id and qty. An id already
                            // in the meal is added again under a new key rather than merged with
                            // the item that is there.
                            FoodItem item_data = new FoodItem();
                            item_data.id = mInfo[0];
                            item_data.qty = mQty;

                            switch (mInfo[1]){
                                case "a":
                                    mListCount = mBreakfastList.size();
                                    while (mBreakfastList.containsKey(String.valueOf(mListCount))) mListCount++;
                                    mBreakfastList.put(String.valueOf(mListCount), item_data);
                                    break;
                                case "b":
                                    mListCount = mLightBreakList.size();
                                    while (mLightBreakList.containsKey(String.valueOf(mListCount))) mListCount++;
                                    mLightBreakList.put(String.valueOf(mListCount), item_data);
                                    break;
                                case "c":
                                    mListCount = mLunchList.size();
                                    while (mLunchList.containsKey(String.valueOf(mListCount))) mListCount++;
                                    mLunchList.put(String.valueOf(mListCount), item_data);
                                    break;
                                case "d":
                                    mListCount = mTeaList.size();
                                    while (mTeaList.containsKey(String.valueOf(mListCount))) mListCount++;
                                    mTeaList.put(String.valueOf(mListCount), item_data);
                                    break;
                                case "e":
                                    mListCount = mDinnerList.size();
                                    while (mDinnerList.containsKey(String.valueOf(mListCount))) mListCount++;
                                    mDinnerList.put(String.valueOf(mListCount), item_data);
                                    break;
                                case "f":
                                    mListCount = mNightSnackList.size();
                                    while (mNightSnackList.containsKey(String.valueOf(mListCount))) mListCount++;
                                    mNightSnackList.put(String.valueOf(mListCount), item_data);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }



    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getRecordDate() {
        return recordDate;
    }

    public void setRecordDate(String recordDate) {
        this.recordDate = recordDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public int getNonSync() {
        return nonSync;
    }

    public void setNonSync(int nonSync) {
        this.nonSync = nonSync;
    }

    public int getGender() {
        return gender;
    }
    public void setGender(int gender) {
        this.gender = gender;
    }

    /**
     * An inner, non-static class, so each instance is tied to an enclosing RecordObj, as the new
     * FoodItem() calls inside this class create. All fields are public text, including qty, and
     * within this class type is filled in only by getMealList.
     */
    public class FoodItem{
        public String type, id, name, qty, unit;
    }


}
