package co.galveren.e2care_foodexchange;

/**
 * One photo of the user's photo library (one row of app_fb_usr_photo). fileName is the photo's
 * absolute path; dates are "yyyy-MM-dd HH:mm:ss". An unset object has id 0 and null Strings.
 */
public class PhotoObj {
    private int id;
    private String loginID;
    private String fileName;
    private String desc;
    private String createDate;
    private String lastUpdate;

    public PhotoObj() {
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

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
