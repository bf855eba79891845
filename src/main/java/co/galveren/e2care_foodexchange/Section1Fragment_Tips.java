package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

/**
 * A dialog-styled tips screen whose text size follows the themeControl preference.
 */
public class Section1Fragment_Tips extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SharedPreferences setting = getSharedPreferences("user_data",
                Context.MODE_PRIVATE);
        // The default is 2. A value of 1 picks the smaller dialog, 3 the larger one, and any other
        // value the normal one.
        int theme = setting.getInt("themeControl", 2);
        // The theme must be set before setContentView, or the views are inflated with the old
        // theme.
        switch (theme) {
            case 1:
                setTheme(R.style.SmallerDialog);
                break;
            case 3:
                setTheme(R.style.LargerDialog);
                break;
            default:
                setTheme(R.style.NormalDialog);
                break;
        }

        // requestWindowFeature must be called before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_section1_fragment_tips);
        // The transparent window lets only the layout's own background show.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_section3_tips, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
