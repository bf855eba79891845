/*
 * Carries one user photo record for a food: the row id, the owning login, the food's id, the
 * stored file path and the last update time, with a getter and setter for each.
 */
package co.galveren.e2care_foodexchange;

/**
 * A user's own photo for one food (one row of app_fb_usr_img). file is the photo's path.
 */
public class FoodImageObj {
    private int id;
    private String loginID;
    /**
     * Id of the food this photo is for; 0 until set.
     */
    private int foodID;
    private String file;
    private String updateDate;

    public FoodImageObj() {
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

    public int getFoodID() {
        return foodID;
    }

    public void setFoodID(int foodID) {
        this.foodID = foodID;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }
}
