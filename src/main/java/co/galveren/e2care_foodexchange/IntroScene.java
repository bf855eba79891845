/*
 * Runs the intro slideshow in an ImageSwitcher before leading to the login or portal screen. The
 * locale saved in preferences is applied before the layout is inflated. Swipes call previous or
 * next, which move between numbered slides with slide animations. Calling next on the last slide,
 * the skip button, and a saved "skip_intro" flag all end in gotoLogin. That method goes to the
 * portal when the launching intent carried extras, and to the login screen otherwise.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.Locale;

public class IntroScene extends Activity {
	private ImageSwitcher mIntroSwitcher;
	/**
	 * Slides are numbered from 1; with mMaxSlide at 1 there is a single slide, so next from it
	 * always leaves the intro.
	 */
	private int mCurrentShow = 1; //current slide show image.
	private int mMaxSlide = 1; //max show image.
	private ImageView mDot1;
	private CheckBox mCheck;
	private String mLocaleControl;
	
	/**
	 * x1 is the X position where the finger went down and x2 where it came up; only their order is
	 * compared.
	 */
	float x1,x2;
    public boolean onTouchEvent(MotionEvent touchevent) {
        switch (touchevent.getAction()) {
            case MotionEvent.ACTION_DOWN:{
                x1 = touchevent.getX();
            	break;
            }
            case MotionEvent.ACTION_UP: {
                x2 = touchevent.getX();
                //if left to right swipe on screen
                if (x1 < x2) {
                	previous(new View(this));
                }
                //if right to left swipe on screen
                if (x1 > x2) {
                	next(new View(this));
                }
                break;
            }
        }
        // Returning false reports the touch as not consumed.
        return false;
    }
    
    public void next(View arg0) {
		if(mCurrentShow < mMaxSlide){
			mCurrentShow++;
			Animation nextIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
	        Animation nextOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
	        mIntroSwitcher.setInAnimation(nextIn);
	        mIntroSwitcher.setOutAnimation(nextOut);
	        mIntroSwitcher.setImageResource(getIntroImage());
		}else{
			gotoLogin();
		}
	}
	
	public void previous(View arg0) {
		// On the first slide, going back does nothing.
		if(mCurrentShow > 1){
			mCurrentShow--;
			Animation preIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_right);
	        Animation preOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
	        mIntroSwitcher.setInAnimation(preIn);
	        mIntroSwitcher.setOutAnimation(preOut);
	        mIntroSwitcher.setImageResource(getIntroImage());
		}
	}
	
	private int getIntroImage(){
        int rtn = 0;
        // Every dot is switched off first, then only the current slide's dot is lit; a slide
        // number with no case gives resource 0.
        mDot1.setImageResource(R.drawable.nav_dot_off);
		switch(mCurrentShow){
			case 1:
				rtn = R.drawable.intro_1;
				mDot1.setImageResource(R.drawable.nav_dot_on);
				break;
        }
        return rtn;
	}
	@Override
	protected void onPause(){
		super.onPause();
		// The flag is written only while the box is ticked; nothing here writes false, so
		// unticking later does not clear a saved flag.
		if(mCheck.isChecked()){
			try {
				SharedPreferences preferences = getSharedPreferences("user_data", MODE_PRIVATE);
			    SharedPreferences.Editor editor = preferences.edit();
			    editor.putBoolean("skip_intro", true);
			    editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before the Locale is built, because it fills mLocaleControl.
		initPreferences();
		// Once "don't show again" was ticked, the intro goes straight on.
		if (getSharedPreferences("user_data", MODE_PRIVATE).getBoolean("skip_intro", false)) {
			gotoLogin();
			return;
		}
		// The locale is applied before setContentView, so the inflated layout picks its strings in
		// that language.
		Locale locale = new Locale(mLocaleControl); 
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
		setContentView(R.layout.activity_intro_scene);
		// action bar
		try {
			getActionBar().hide();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// layout
		mDot1 = (ImageView) findViewById(R.id.step_1);
		mIntroSwitcher = (ImageSwitcher) findViewById(R.id.intro_switcher);
		// The switcher calls this factory to build the image views it swaps between; each fills
		// the frame and is center-cropped.
		mIntroSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				ImageView switchView = new ImageView(getApplicationContext());
                switchView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                switchView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                return switchView;
			}
		});
		// Must come after mDot1 is found, because getIntroImage sets the dot images as it picks
		// the slide.
		mIntroSwitcher.setImageResource(getIntroImage());
		mCheck = (CheckBox) findViewById(R.id.chk_display);
		TextView btn_skip = (TextView)findViewById(R.id.btn_skip);
		btn_skip.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				gotoLogin();
			}
		});
	}
	
	private void gotoLogin(){
		Bundle b = getIntent().getExtras();
		Intent intent;
		// No extras means the intro was opened without login data, so the user goes to the login
		// screen; otherwise the extras are passed on to the portal.
		if(b == null){
			intent = new Intent(getApplicationContext(), LoginScene.class);
		}else{
			intent = new Intent(getApplicationContext(), PortalScene.class);
			intent.putExtras(b);
		}
		startActivity(intent);
		// Finishing takes the intro off the back stack, so Back from the next screen does not
		// return here.
		finish();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_intro_scene, menu);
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
	
	private void initPreferences(){
		try {
	    	//get preferences
	    	SharedPreferences preferences = getSharedPreferences("user_data", MODE_PRIVATE);
	    	// Defaults to "en" when no locale has been saved.
	    	mLocaleControl = preferences.getString("localeControl", "en");
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}
}
