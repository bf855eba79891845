package co.galveren.e2care_foodexchange.utils;

/**
 * Page navigation, implemented by the host activity. Parameters given through pageParams go to
 * the next page that pageChange opens.
 */
public interface onPageChangeListener {
    void pageChange(int page, boolean force);

    void pageParams(String key, String value);

    void backBtnClick();

    void backBtnClick(boolean force);

    void restoreOrder(String order);

    void restoreSearch(String search);
}
