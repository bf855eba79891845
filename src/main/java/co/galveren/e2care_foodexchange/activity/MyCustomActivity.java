/*
 * Drives navigation through one frame_container. pageChange builds the fragment for a code, asks
 * the current MgntToolBaseFragment whether it may leave, and pushes the current code and its
 * arguments onto two parallel history lists. It then shows the new fragment with the arguments
 * collected through pageParams. backBtnClick pops both lists together and rebuilds the earlier
 * page from its saved arguments. onCreate copies login extras into "user_data" and picks the photo
 * folder. init, called after each setContentView, rebuilds the panels and, once per activity
 * object, opens any push page and syncs the catalogue.
 */
package co.galveren.e2care_foodexchange.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import co.galveren.e2care_foodexchange.FeObj;
import co.galveren.e2care_foodexchange.LoginScene;
import co.galveren.e2care_foodexchange.MainFragment;
import co.galveren.e2care_foodexchange.MySQLDataSource;
import co.galveren.e2care_foodexchange.OnCallService;
import co.galveren.e2care_foodexchange.OrganisationFragment;
import co.galveren.e2care_foodexchange.R;
import co.galveren.e2care_foodexchange.Section1Fragment;
import co.galveren.e2care_foodexchange.Section1Fragment_detail;
import co.galveren.e2care_foodexchange.Section1Fragment_select;
import co.galveren.e2care_foodexchange.Section2Fragment;
import co.galveren.e2care_foodexchange.Section3Fragment;
import co.galveren.e2care_foodexchange.Section3Fragment_detail;
import co.galveren.e2care_foodexchange.Section5Fragment;
import co.galveren.e2care_foodexchange.Section5Fragment_detail;
import co.galveren.e2care_foodexchange.Section7Fragment;
import co.galveren.e2care_foodexchange.SyncTask;
import co.galveren.e2care_foodexchange.fragment.ChartFragment;
import co.galveren.e2care_foodexchange.fragment.GlucoseAddReminderFragment;
import co.galveren.e2care_foodexchange.fragment.GlucoseFragment;
import co.galveren.e2care_foodexchange.fragment.GlucoseReminderFragment;
import co.galveren.e2care_foodexchange.fragment.MedicineAddRecordFragment;
import co.galveren.e2care_foodexchange.fragment.MedicineFragment;
import co.galveren.e2care_foodexchange.fragment.MedicineNoteAddRecordFragment;
import co.galveren.e2care_foodexchange.fragment.MedicineNoteFragment;
import co.galveren.e2care_foodexchange.fragment.MgntToolBaseFragment;
import co.galveren.e2care_foodexchange.fragment.NoticeFragment;
import co.galveren.e2care_foodexchange.utils.Constants;
import co.galveren.e2care_foodexchange.utils.onPageChangeListener;
import co.galveren.e2care_foodexchange.utils.onPanelActionListener;

/**
 * Host of every page. It keeps the login, text size and language in the "user_data" preferences,
 * switches pages by their codes (Constants *_FRAGMENT) with a history for back, hands the
 * pageParams of one page to the next as its arguments, and runs the left (menu) and right
 * (profile and settings) panels. Subclasses inflate the layout and call init() afterwards.
 */
public abstract class MyCustomActivity extends FragmentActivity
        implements onPageChangeListener, onPanelActionListener {

    /** Left panel entries: the page each opens and the number changeSelected marks it by. */
    private static final int[] MENU_PAGES = { Constants.MAIN_FRAGMENT, Constants.SECTION1_FRAGMENT,
            Constants.SECTION2_FRAGMENT, Constants.SECTION3_FRAGMENT, Constants.GLUCOSE_FRAGMENT,
            Constants.SECTION5_FRAGMENT, Constants.SECTION6_FRAGMENT, Constants.SECTION7_FRAGMENT,
            Constants.MEDIC_FRAGMENT, Constants.MEDIC_NOTE_FRAGMENT, Constants.NOTICE_FRAGMENT,
            Constants.SECTION_OTHER_FRAGMENT };
    /**
     * Parallel to MENU_PAGES by index: entry i opens MENU_PAGES[i] and is marked with
     * MENU_SELECTION[i]. The numbers are not in index order; for example the NOTICE entry is
     * marked 12 and the last entry 10. Both arrays must be at least as long as left_menu_array, or
     * init fails with an index error.
     */
    private static final int[] MENU_SELECTION = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 12, 10 };

    /**
     * Text size choice from the right panel: 1 small, 2 normal, 3 large. It is 2 when nothing is
     * stored.
     */
    protected int mThemeControl;
    /**
     * Language code "en" or "zh", with "en" as the default; keepLocale applies it.
     */
    protected String mLocaleControl;
    protected Fragment mCurrentFragment;
    public Bundle mFoodExpandList;
    public File mFilePath;
    /**
     * Counts Back presses made with an empty history; onBackPressed finishes once it reaches 2.
     */
    public int mBackPress = 0;

    /**
     * Code of the page on screen. It starts at MAIN_FRAGMENT, and pageChange pushes it onto
     * mHistory before switching.
     */
    private int mCurrentPage = Constants.MAIN_FRAGMENT;
    private Bundle mCurrentArgs = new Bundle();
    /**
     * Arguments gathered by pageParams for the next page. Each successful switch hands them over
     * and starts a fresh Bundle.
     */
    private Bundle mNextArgs = new Bundle();
    /**
     * mHistory and mHistoryArgs grow and shrink together, index for index, so the arguments popped
     * always belong to the page popped.
     */
    private final ArrayList<Integer> mHistory = new ArrayList<>();
    private final ArrayList<Bundle> mHistoryArgs = new ArrayList<>();
    /**
     * The food list's ordering and search text. They are written back into its arguments when back
     * returns to SECTION1_FRAGMENT_DETAIL.
     */
    private String mRestoreOrder, mRestoreSearch;
    private int mSelected = 0;
    /**
     * Set by the first init, so later init calls rebind the panels without repeating the push page
     * or the catalogue sync.
     */
    private boolean mStarted = false;
    private DrawerLayout mDrawer;
    private LinearLayout mLeftMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        Intent intent = getIntent();
        // Only a fresh login carries these extras. Without them the login stored by an earlier
        // start stays as it was.
        if (intent.hasExtra("loginID")) {
            prefs.edit().putString("loginID", intent.getStringExtra("loginID"))
                    .putString("loginToken", intent.getStringExtra("loginToken"))
                    .putString("loginName", intent.getStringExtra("loginName"))
                    .putInt("loginGender", intent.getIntExtra("loginGender", -1))
                    .apply();
        }
        // Read after the login is stored. The defaults are normal text size (2) and English.
        mThemeControl = prefs.getInt("themeControl", 2);
        mLocaleControl = prefs.getString("localeControl", "en");
        // The same folder SyncTask downloads the food photos into.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mFilePath = new File(getExternalFilesDir(null), "/foodexchange/");
        } else {
            mFilePath = new File(getFilesDir(), "/foodexchange/");
        }
        // The image loader is a process-wide singleton, so only the first activity to get here
        // initialises it.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        }
    }

    /** Re-inflates the current page under the current text size and language. */
    protected abstract void refreshView();

    /**
     * Runs after every setContentView: binds the panels. On the first run it also opens the page
     * a push notification asked for and updates the food catalogue.
     */
    protected void init() {
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        mLeftMenu = (LinearLayout) findViewById(R.id.left_panel);
        String[] titles = getResources().getStringArray(R.array.left_menu_array);
        // One entry is made for each title in left_menu_array, matched to MENU_PAGES and
        // MENU_SELECTION by index.
        for (int i = 0; i < titles.length; i++) {
            TextView entry = (TextView) getLayoutInflater().inflate(R.layout.view_menu_item, mLeftMenu, false);
            entry.setText(titles[i]);
            // Copied into final locals so that each entry's click listener captures its own page
            // and mark.
            final int page = MENU_PAGES[i];
            final int mark = MENU_SELECTION[i];
            entry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawer.closeDrawers();
                    pageChange(page, false);
                    // The mark moves only if the switch happened; a page that refuses to be left
                    // keeps the old mark.
                    if (mCurrentPage == page) changeSelected(mark);
                }
            });
            mLeftMenu.addView(entry);
        }
        // Reapplies the stored mark, since the newly inflated entries start unselected.
        changeSelected(mSelected);
        initRightPanel();

        if (mStarted) return;
        mStarted = true;
        int page = getIntent().getIntExtra("pushnote-goto", 0);
        if (page != 0) {
            // Forced, so the page on screen cannot refuse. A code that createPage does not know is
            // ignored.
            pageChange(page, true);
        }
        syncFoodCatalogue();
    }

    private void initRightPanel() {
        final SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        ((TextView) findViewById(R.id.right_name)).setText(prefs.getString("loginName", ""));
        int[] sizes = { R.id.btn_text_small, R.id.btn_text_normal, R.id.btn_text_large };
        for (int i = 0; i < sizes.length; i++) {
            // The small, normal and large buttons map to 1, 2 and 3, the same values stored as
            // themeControl.
            final int theme = i + 1;
            View btn = findViewById(sizes[i]);
            btn.setSelected(theme == mThemeControl);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.edit().putInt("themeControl", theme).apply();
                    mThemeControl = theme;
                    // Both the preference and the field are updated before refreshView re-inflates
                    // the page.
                    refreshView();
                }
            });
        }
        int[] languages = { R.id.btn_lang_en, R.id.btn_lang_zh };
        final String[] codes = { "en", "zh" };
        for (int i = 0; i < languages.length; i++) {
            final String code = codes[i];
            View btn = findViewById(languages[i]);
            btn.setSelected(code.equals(mLocaleControl));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    prefs.edit().putString("localeControl", code).apply();
                    mLocaleControl = code;
                    refreshView();
                }
            });
        }
        findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes only the login keys; text size, language and fb_version stay in place.
                prefs.edit().remove("loginID").remove("loginToken").remove("loginName")
                        .remove("loginGender").apply();
                startActivity(new Intent(getApplicationContext(), LoginScene.class));
                finish();
            }
        });
    }

    /** Asks the catalogue server for foods newer than the stored version and keeps the new one. */
    private void syncFoodCatalogue() {
        final SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        List<NameValuePair> params = new ArrayList<>();
        // Sends 0 when no catalogue version has been stored yet.
        params.add(new BasicNameValuePair("version", String.valueOf(prefs.getInt("fb_version", 0))));
        new SyncTask(this, params, new SyncTask.OnCallBackInterface() {
            @Override
            public void onFinished(Boolean isSuccess, int version) {
                // With nothing newer SyncTask reports its own starting version, which may be older.
                if (isSuccess && version > prefs.getInt("fb_version", 0)) {
                    // For example, with 40 stored, a report of 45 stores 45 and a report of 38
                    // leaves 40.
                    prefs.edit().putInt("fb_version", version).apply();
                }
            }
        }).execute();
    }

    /** The page for a code, or null where this program has no page for it. */
    private Fragment createPage(int page) {
        // Two codes share the dashboard. PREVIOUS_FRAGMENT and any other unlisted code fall to
        // null, and pageChange ignores them.
        switch (page) {
            case Constants.MAIN_FRAGMENT:
            case Constants.SECTION0_FRAGMENT: return new MainFragment();
            case Constants.NOTICE_FRAGMENT: return new NoticeFragment();
            case Constants.GLUCOSE_FRAGMENT: return new GlucoseFragment();
            case Constants.MEDIC_FRAGMENT: return new MedicineFragment();
            case Constants.MEDIC_ADD_RECORD_FRAGMENT: return new MedicineAddRecordFragment();
            case Constants.MEDIC_NOTE_FRAGMENT: return new MedicineNoteFragment();
            case Constants.MEDIC_NOTE_ADD_RECORD_FRAGMENT: return new MedicineNoteAddRecordFragment();
            case Constants.GLUCOSE_REMINDER_FRAGMENT: return new GlucoseReminderFragment();
            case Constants.GLUCOSE_ADD_REMINDER_FRAGMENT: return new GlucoseAddReminderFragment();
            case Constants.SECTION1_FRAGMENT: return new Section1Fragment();
            case Constants.SECTION1_FRAGMENT_DETAIL: return new Section1Fragment_detail();
            case Constants.SECTION1_FRAGMENT_SELECT: return new Section1Fragment_select();
            case Constants.SECTION2_FRAGMENT: return new Section2Fragment();
            case Constants.SECTION3_FRAGMENT: return new Section3Fragment();
            case Constants.SECTION3_FRAGMENT_DETAIL: return new Section3Fragment_detail();
            case Constants.SECTION5_FRAGMENT: return new Section5Fragment();
            case Constants.SECTION5_FRAGMENT_DETAIL: return new Section5Fragment_detail();
            case Constants.SECTION6_FRAGMENT: return new ChartFragment();
            case Constants.SECTION7_FRAGMENT: return new Section7Fragment();
            case Constants.SECTION_OTHER_FRAGMENT: return new OrganisationFragment();
            default: return null;
        }
    }

    /** false lets the current page object first (onLeaveFragment), e.g. while it saves. */
    private boolean mayLeave(int nextPage, boolean force) {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // Only a MgntToolBaseFragment is asked. Any other fragment, or an empty frame, never
        // blocks.
        return force || !(current instanceof MgntToolBaseFragment)
                || ((MgntToolBaseFragment) current).onLeaveFragment(nextPage);
    }

    private void showPage(Fragment fragment, int page, Bundle args) {
        // Arguments are attached before the transaction, because a fragment's arguments must be
        // set before it is added.
        fragment.setArguments(args);
        mCurrentFragment = fragment;
        mCurrentPage = page;
        mCurrentArgs = args;
        // commit runs later, so findFragmentById keeps returning the old page until the
        // transaction executes.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
    }

    @Override
    public void pageChange(int page, boolean force) {
        Fragment fragment = createPage(page);
        // A refused or unknown switch leaves the history and the pending pageParams untouched.
        if (fragment == null || !mayLeave(page, force)) return;
        // The page being left is recorded with its own arguments, so back can rebuild it as it was
        // first opened.
        mHistory.add(mCurrentPage);
        mHistoryArgs.add(mCurrentArgs);
        // For example, pageParams("food_name", "rice") followed by a switch gives the new page the
        // arguments {food_name: rice}; the page after that starts with an empty Bundle.
        Bundle args = mNextArgs;
        mNextArgs = new Bundle();
        showPage(fragment, page, args);
    }

    @Override
    public void pageParams(String key, String value) {
        // Only String values are held; a repeated key overwrites the earlier value.
        mNextArgs.putString(key, value);
    }

    @Override
    public void backBtnClick() {
        // The no-argument form always forces the move, so the current page is not asked.
        backBtnClick(true);
    }

    @Override
    public void backBtnClick(boolean force) {
        // PREVIOUS_FRAGMENT tells onLeaveFragment that the move is backwards. With an empty
        // history nothing happens.
        if (mHistory.isEmpty() || !mayLeave(Constants.PREVIOUS_FRAGMENT, force)) return;
        int last = mHistory.size() - 1;
        int page = mHistory.remove(last);
        Bundle args = mHistoryArgs.remove(last);
        // The saved Bundle itself is edited, so the restored ordering and search also survive a
        // later trip forward and back.
        if (page == Constants.SECTION1_FRAGMENT_DETAIL) {
            // Only values set through restoreOrder and restoreSearch are copied; a null one leaves
            // the saved value.
            if (mRestoreOrder != null) args.putString("ordering", mRestoreOrder);
            if (mRestoreSearch != null) args.putString("food_name", mRestoreSearch);
        }
        // Drops any pageParams gathered for a forward move that did not happen.
        mNextArgs = new Bundle();
        // createPage cannot give null here, since only MAIN_FRAGMENT and pages it has built are
        // ever pushed.
        showPage(createPage(page), page, args);
    }

    @Override
    public void restoreOrder(String order) {
        mRestoreOrder = order;
    }

    @Override
    public void restoreSearch(String search) {
        mRestoreSearch = search;
    }

    /** Back goes to the page before; with no page before, a second press within the page leaves. */
    @Override
    public void onBackPressed() {
        // An open panel takes the press first.
        if (mDrawer != null && (mDrawer.isDrawerOpen(GravityCompat.START) || mDrawer.isDrawerOpen(GravityCompat.END))) {
            mDrawer.closeDrawers();
        } else if (!mHistory.isEmpty()) {
            // Not forced, so the page can keep the user by returning false from onLeaveFragment.
            backBtnClick(false);
        } else if (++mBackPress >= 2) {
            finish();
        }
    }

    @Override
    public void onLeftPanelClicked() {
        mDrawer.openDrawer(GravityCompat.START);
    }

    @Override
    public void onRightPanelClicked() {
        mDrawer.openDrawer(GravityCompat.END);
    }

    /** Marks left panel entry n (the numbers in MENU_SELECTION). */
    public void changeSelected(int n) {
        mSelected = n;
        // The null check lets this run before init has built the panel. The number is still kept
        // in mSelected for init to apply later.
        for (int i = 0; mLeftMenu != null && i < mLeftMenu.getChildCount(); i++) {
            // Exactly the entries whose mark equals n are selected, and all others are cleared.
            mLeftMenu.getChildAt(i).setSelected(MENU_SELECTION[i] == n);
        }
    }

    public void showToastMsg(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
    }

    /** Puts the chosen language back after another screen (such as the date picker) changed it. */
    public void keepLocale() {
        Locale locale = new Locale(mLocaleControl);
        // Also changes the JVM default locale, which affects date and number formatting elsewhere
        // in the process.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // Acts on the base context's shared Resources, so later string lookups use this language.
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    public boolean isGuestLogin() {
        // A missing login falls back to "0" before the comparison.
        return Constants.GUEST_USERID.equals(getSharedPreferences("user_data", MODE_PRIVATE).getString("loginID", "0"));
    }

    public void openPopup(int resId) {
        new AlertDialog.Builder(this).setMessage(resId).setPositiveButton(R.string.dialog_confirm, null).show();
    }

    /**
     * Stores the six per-meal carbohydrate targets locally and, with a login token, on the server.
     */
    public void updateRecord(int breakfast, int lightbreak, int lunch, int tea, int dinner, int nightsnack) {
        SharedPreferences prefs = getSharedPreferences("user_data", MODE_PRIVATE);
        String loginId = prefs.getString("loginID", "0");
        String token = prefs.getString("loginToken", "");
        // One timestamp with US digits serves as both updateDate and, for a new row, createDate.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        MySQLDataSource dataSource = new MySQLDataSource(this);
        try {
            dataSource.open();
            // The returned object has id 0 when the user has no local row yet.
            FeObj obj = dataSource.getFeRecord(loginId);
            obj.setmBreakfast(breakfast);
            obj.setmLightbreak(lightbreak);
            obj.setmLunch(lunch);
            obj.setmTea(tea);
            obj.setmDinner(dinner);
            obj.setmNightsnack(nightsnack);
            obj.setUpdateDate(now);
            // With id 0 the row is new: it gets a createDate and is saved under loginId. Otherwise
            // the existing row is saved under its own id.
            if (obj.getId() == 0) {
                obj.setCreateDate(now);
                dataSource.syncFeRecord(loginId, obj);
            } else {
                dataSource.syncFeRecord(obj);
            }
        } catch (Exception e) {
            // A local failure is only logged, and the server update below still runs.
            e.printStackTrace();
        } finally {
            // The data source is closed in every case, including after a failed open.
            dataSource.close();
        }
        // Without a token, as for a guest, only the local copy changes.
        if (token.isEmpty()) return;
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("action", "update_fe_setting"));
        params.add(new BasicNameValuePair("user_id", loginId));
        params.add(new BasicNameValuePair("user_token", token));
        params.add(new BasicNameValuePair("breakfast", String.valueOf(breakfast)));
        params.add(new BasicNameValuePair("lightbreak", String.valueOf(lightbreak)));
        params.add(new BasicNameValuePair("lunch", String.valueOf(lunch)));
        params.add(new BasicNameValuePair("tea", String.valueOf(tea)));
        params.add(new BasicNameValuePair("dinner", String.valueOf(dinner)));
        params.add(new BasicNameValuePair("nightsnack", String.valueOf(nightsnack)));
        // The callback does nothing, so the server's outcome is not shown to the user.
        new OnCallService(this, params, new OnCallService.OnCallBackInterface() {
            @Override
            public void onFinished(Boolean result, String data, String reason) {
            }
        }).execute();
    }
}
