package co.galveren.e2care_foodexchange.utils;

import android.view.View;
import android.widget.ImageView;

/**
 * Row actions of the meal plan list (CarbonAdapter), handled by the plan detail page.
 */
public interface onSection3ActionListener {
    void updateSelectFood(int foodId, float qty, View view);

    void removeSelectFood(int foodId);

    void updateBookmark(int foodId, ImageView star);
}
