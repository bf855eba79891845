/*
 * Shows a small dialog-styled tip card with a title, two values and a third labelled value, then
 * closes when its button is pressed. onCreate reads the text-size theme from the "user_data"
 * preferences and applies it before inflating the layout. It then fills the views from the
 * launching intent's extras and picks one of two label-and-colour schemes from the "style" extra.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Section3Fragment_Tips extends Activity {

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences pref = getSharedPreferences("user_data", MODE_PRIVATE);

        // Get user chosen Theme : Normal, Larger, Smaller
        int user_theme = pref.getInt("themeControl", 2);

        // Set Theme corresponding to user preference
        switch (user_theme) {
            case 1:
                setTheme(R.style.SmallerDialog);
                break;
            case 3:
                setTheme(R.style.LargerDialog);
                break;
            // A missing preference defaults to 2, so the normal dialog theme is used; any other
            // unknown value also falls through to it.
            case 2:
            default:
                setTheme(R.style.NormalDialog);
                break;
        }

        // The theme and the no-title feature must both be set before setContentView, since they
        // shape how the window and its content are built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_section3_fragment_tips);
        // With a transparent window background, only the container's rounded drawable is drawn as
        // the card.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        // Expects the intent to carry the label, data1 to data3 and style extras; their text is
        // shown as given.
        Bundle params = getIntent().getExtras();
        String label = params.getString("label");
        String value1 = params.getString("data1");
        String value2 = params.getString("data2");
        String value3 = params.getString("data3");
        String color = params.getString("style");

        LinearLayout tipsContainer = (LinearLayout) findViewById(R.id.container);

        TextView tipsTitle = (TextView) findViewById(R.id.label);
        tipsTitle.setText(label);
        TextView tipsValue1 = (TextView) findViewById(R.id.value_1);
        tipsValue1.setText(value1);
        TextView tipsValue2 = (TextView) findViewById(R.id.value_2);
        tipsValue2.setText(value2);

        TextView tipsLabel3 = (TextView) findViewById(R.id.label_3);
        TextView tipsValue3 = (TextView) findViewById(R.id.value_3);
        tipsValue3.setText(value3);

        // Only a style of "1" (compared ignoring case) selects label 3, colour 4 and the first
        // rounded background; every other value, e.g. "2", selects label 4, colour 1 and the
        // second background.
        if (color.equalsIgnoreCase("1")) {
            tipsLabel3.setText(getResources().getString(R.string.section3_bar_label_3));
            tipsLabel3.setTextColor(getResources().getColor(R.color.section3_bar_color4));
            tipsValue3.setTextColor(getResources().getColor(R.color.section3_bar_color4));
            tipsContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.section3_round_view1));
        } else {
            tipsLabel3.setText(getResources().getString(R.string.section3_bar_label_4));
            tipsLabel3.setTextColor(getResources().getColor(R.color.section3_bar_color1));
            tipsValue3.setTextColor(getResources().getColor(R.color.section3_bar_color1));
            tipsContainer.setBackgroundDrawable(getResources().getDrawable(R.drawable.section3_round_view2));
        }

        Button btn = (Button) findViewById(R.id.btn_close);
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Closes the card without setting a result.
                Section3Fragment_Tips.this.finish();
            }
        });
    }

}
