/*
 * Hosts the portal's single fragment container and rebuilds the screen in one pass whenever it is
 * created or refreshed. onCreate and refreshView both go through onBuild, which applies the theme
 * and locale held in inherited state and sets the layout. It then puts a fragment into
 * frame_container: the restored one after a recreation, a new MainFragment on a first start, or a
 * fresh instance of the shown fragment's class on a refresh. mThemeControl, mLocaleControl and
 * mCurrentFragment are inherited fields, and init runs last on every path.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import co.galveren.e2care_foodexchange.activity.MyCustomActivity;
import co.galveren.e2care_foodexchange.fragment.ChartFragment;
import co.galveren.e2care_foodexchange.fragment.GlucoseAddReminderFragment;
import co.galveren.e2care_foodexchange.fragment.GlucoseFragment;
import co.galveren.e2care_foodexchange.fragment.GlucoseReminderFragment;
import co.galveren.e2care_foodexchange.fragment.MedicineAddRecordFragment;
import co.galveren.e2care_foodexchange.fragment.MedicineFragment;
import co.galveren.e2care_foodexchange.fragment.MedicineNoteAddRecordFragment;
import co.galveren.e2care_foodexchange.fragment.MedicineNoteFragment;
import co.galveren.e2care_foodexchange.fragment.NoticeFragment;

import java.util.Locale;

public class PortalScene extends MyCustomActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onBuild(false, savedInstanceState);
    }


    /**
     * isRefresh selects refresh mode only when savedInstanceState is null; a non-null bundle
     * always takes the restore branch first.
     */
    private void onBuild(Boolean isRefresh, Bundle savedInstanceState){
        Log.d("checkcheck", "portalscene - onbuild");

        // Codes 1, 2 and 3 pick the smaller, normal and larger styles, and any other value falls
        // back to the normal style. setTheme has to run before setContentView for the inflated
        // views to use the style.
        switch (mThemeControl) {
            case 1:
                setTheme(R.style.SmallerTheme);
                break;
            case 2:
                setTheme(R.style.NormalTheme);
                break;
            case 3:
                setTheme(R.style.LargerTheme);
                break;
            default:
                setTheme(R.style.NormalTheme);
                break;
        }

        // The locale is applied to the base context's resources before setContentView, so strings
        // in the layout and in the fragments created below resolve in that language.
        // Locale.setDefault also changes the default for the whole process.
        Locale myLocale = new Locale(mLocaleControl);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());

        setContentView(R.layout.activity_portal_scene);

        if (savedInstanceState != null) {
            // On a recreation the fragment manager has already put the saved fragment back, so it
            // is found by container id and replaced with itself, which leaves mCurrentFragment
            // pointing at it.
            mCurrentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, mCurrentFragment).commit();
            Log.d("checkcheck", "portalscene - refresh mCurrentFragment11 : " + mCurrentFragment);
        }
        else if (!isRefresh){
            Log.d("checkcheck", "portalscene - new start");
            mCurrentFragment = new MainFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.frame_container, mCurrentFragment).commit();
        }
        else {  //refresh mode
            Log.d("checkcheck", "portalscene - refresh mCurrentFragment : " + mCurrentFragment);
            // Expects a fragment to be in frame_container. Its state is written into savedState
            // and is kept under "saved_state" only when the fragment wrote something.
            mCurrentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);

            Bundle bundle = new Bundle();
            Bundle savedState = new Bundle();
            mCurrentFragment.onSaveInstanceState(savedState);
            if (! savedState.isEmpty()) {
                bundle.putBundle("saved_state", savedState);
            }

            // A new instance of the same class is built so that the fragment is created again
            // under the new theme and locale. instanceof also matches subclasses, so the first
            // check in this order that matches decides. A class not listed keeps the old instance,
            // which is then replaced with itself.
            if (mCurrentFragment instanceof ChartFragment) {
                mCurrentFragment = new ChartFragment();
            }else
            if (mCurrentFragment instanceof NoticeFragment) {
                mCurrentFragment = new NoticeFragment();
            }else
            if (mCurrentFragment instanceof MedicineAddRecordFragment) {
                mCurrentFragment = new MedicineAddRecordFragment();
            }else
            if (mCurrentFragment instanceof MedicineFragment) {
                mCurrentFragment = new MedicineFragment();
            }else
            if (mCurrentFragment instanceof MedicineNoteFragment) {
                mCurrentFragment = new MedicineNoteFragment();
            }else
            if (mCurrentFragment instanceof MedicineNoteAddRecordFragment) {
                mCurrentFragment = new MedicineNoteAddRecordFragment();
            }else
            if (mCurrentFragment instanceof GlucoseFragment) {
                mCurrentFragment = new GlucoseFragment();
            }else
            if (mCurrentFragment instanceof GlucoseAddReminderFragment) {
                mCurrentFragment = new GlucoseAddReminderFragment();
            }else
            if (mCurrentFragment instanceof GlucoseReminderFragment) {
                mCurrentFragment = new GlucoseReminderFragment();
            }else
            if (mCurrentFragment instanceof MainFragment) {
                mCurrentFragment = new MainFragment();
            }else
            if (mCurrentFragment instanceof Section1Fragment) {
                mCurrentFragment = new Section1Fragment();
            }else
            if (mCurrentFragment instanceof Section1Fragment_detail) {
                mCurrentFragment = new Section1Fragment_detail();
            }else
            if (mCurrentFragment instanceof Section1Fragment_select) {
                mCurrentFragment = new Section1Fragment_select();
            }else
            if (mCurrentFragment instanceof Section2Fragment) {
                mCurrentFragment = new Section2Fragment();
            }else
            if (mCurrentFragment instanceof Section3Fragment) {
                mCurrentFragment = new Section3Fragment();
            }else
            if (mCurrentFragment instanceof Section3Fragment_detail) {
                mCurrentFragment = new Section3Fragment_detail();
            }else
            if (mCurrentFragment instanceof Section5Fragment) {
                mCurrentFragment = new Section5Fragment();
            }else
            if (mCurrentFragment instanceof Section5Fragment_detail) {
                mCurrentFragment = new Section5Fragment_detail();
            }else
            if (mCurrentFragment instanceof Section7Fragment) {
                mCurrentFragment = new Section7Fragment();
            }else
            if (mCurrentFragment instanceof OrganisationFragment) {
                mCurrentFragment = new OrganisationFragment();
            }
            // commit schedules the transaction rather than running it at once, so the new fragment
            // is attached after onBuild returns.
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, mCurrentFragment).commit();


        }


        init();
    }

    /**
     * Looks up a resource by name and type in this app's package. getIdentifier returns 0 when no
     * such resource exists, so -1 comes back only if the lookup throws.
     */
    public static int getResourceId(String variableName, String resourceType, Activity activity) {
        try {
            return activity.getResources().getIdentifier(variableName, resourceType, activity.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    protected void refreshView() {
        onBuild(true, null);
    }

}
