package co.galveren.e2care_foodexchange;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's bookmarked foods (one row of app_fb_bookmark). The bookmark_list text is a
 * comma-separated list of food ids, e.g. "12,7,30"; it is kept here as a list of id strings.
 * setBookmark parses the text into the list and getBookmark writes the list back as text.
 * Entries may carry spaces (" 7"), so lookups compare trimmed entries.
 */
public class BookmarkObj {
    private static final String SEPARATOR = ",";

    private int id;
    private String loginID;
    private String updateDate;
    private int nonSync;
    private List<String> mList = new ArrayList<String>();

    public BookmarkObj() {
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

    /**
     * Adds the ids in the given bookmark_list text to the list. Empty entries are skipped; null
     * adds nothing.
     */
    public void setBookmark(String bookmark) {
        if (bookmark == null) {
            return;
        }
        for (String entry : bookmark.split(SEPARATOR)) {
            if (!entry.trim().isEmpty()) {
                mList.add(entry);
            }
        }
    }

    public String getBookmark() {
        StringBuilder sb = new StringBuilder();
        for (String entry : mList) {
            if (sb.length() > 0) {
                sb.append(SEPARATOR);
            }
            sb.append(entry);
        }
        return sb.toString();
    }

    public void clearBookmark() {
        mList.clear();
    }

    public boolean checkBookmark(String foodId) {
        for (String entry : mList) {
            if (entry.trim().equals(foodId.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Toggles the food: removes every entry for it when it is bookmarked, otherwise appends it.
     */
    public void updateBookmark(String foodId) {
        if (checkBookmark(foodId)) {
            for (int i = mList.size() - 1; i >= 0; i--) {
                if (mList.get(i).trim().equals(foodId.trim())) {
                    mList.remove(i);
                }
            }
        } else {
            mList.add(foodId.trim());
        }
    }

    public List<String> getList() {
        return mList;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public int getNonSync() {
        return nonSync;
    }

    public void setNonSync(int nonSync) {
        this.nonSync = nonSync;
    }
}
