/*
 * Holds one user's carbohydrate exchange counts for breakfast, light breakfast, lunch, tea, dinner
 * and night snack, with the row's create and update timestamps. It is a plain value object that
 * MyCustomActivity.updateRecord reads from the data source, changes and saves back.
 */
package co.galveren.e2care_foodexchange;

/**
 * The user's carbohydrate exchange targets for the six meals (one row of app_fe_setting). An
 * unset object has id 0, which callers take as "no local row yet".
 */
public class FeObj {
    /**
     * updateRecord branches on 0 to choose which syncFeRecord call saves the object, and sets
     * createDate only in that case.
     */
    private int id;
    private String loginID;
    /**
     * Exchange counts per meal as whole numbers; nothing here limits their range or sign.
     */
    private int mBreakfast, mLightbreak, mLunch, mTea, mDinner, mNightsnack;
    /**
     * Timestamps as text. updateRecord writes them as "yyyy-MM-dd HH:mm:ss".
     */
    private String createDate, updateDate;

    public FeObj() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLoginID(String loginID) {
        this.loginID = loginID;
    }

    public int getmBreakfast() {
        return mBreakfast;
    }

    public void setmBreakfast(int mBreakfast) {
        this.mBreakfast = mBreakfast;
    }

    public int getmLightbreak() {
        return mLightbreak;
    }

    public void setmLightbreak(int mLightbreak) {
        this.mLightbreak = mLightbreak;
    }

    public int getmLunch() {
        return mLunch;
    }

    public void setmLunch(int mLunch) {
        this.mLunch = mLunch;
    }

    public int getmTea() {
        return mTea;
    }

    public void setmTea(int mTea) {
        this.mTea = mTea;
    }

    public int getmDinner() {
        return mDinner;
    }

    public void setmDinner(int mDinner) {
        this.mDinner = mDinner;
    }

    public int getmNightsnack() {
        return mNightsnack;
    }

    public void setmNightsnack(int mNightsnack) {
        this.mNightsnack = mNightsnack;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }
}
