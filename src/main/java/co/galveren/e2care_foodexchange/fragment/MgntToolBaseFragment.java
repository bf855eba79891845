/*
 * Base fragment for the management-tool screens. It wires the shared header, back and bottom-menu
 * buttons to the host activity's panel and page-change listeners. It reads login and date values
 * from the "user_data" preferences, and it handles the date-picker and photo-upload flows.
 * onAttach reads the preferences and binds the listeners, and onCreate reads the arguments.
 * onCreateView wires the buttons, and each onResume re-reads the preferences through onAfterResume
 * before re-enabling the date controls. A picked date is written both to the date text and to the
 * preferences. A gallery pick is resolved to a file path, and the camera helper's callback gets
 * the captured file; both reach uploadImage, which sends the file only when a login token is
 * present.
 */
package co.galveren.e2care_foodexchange.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.galveren.e2care_foodexchange.R;
import co.galveren.e2care_foodexchange.activity.DatePickerActivity;
import co.galveren.e2care_foodexchange.activity.MyCustomActivity;
import co.galveren.e2care_foodexchange.service.AsyncWebService;
import co.galveren.e2care_foodexchange.service.UploadImageService;
import co.galveren.e2care_foodexchange.utils.BitmapHelper;
import co.galveren.e2care_foodexchange.utils.CameraIntentHelper;
import co.galveren.e2care_foodexchange.utils.CameraIntentHelperCallback;
import co.galveren.e2care_foodexchange.utils.Constants;
import co.galveren.e2care_foodexchange.utils.NetworkUtils;
import co.galveren.e2care_foodexchange.utils.onPageChangeListener;
import co.galveren.e2care_foodexchange.utils.onPanelActionListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.NameValuePair;

/**
 * Subclasses customise it by overriding onAfterResume, createBasicElements, onCreateView,
 * topBackBtnClickAction and onLeaveFragment, and they call super where the shared setup is still
 * wanted.
 */
public abstract class MgntToolBaseFragment extends Fragment {

    /**
     * Assigned in onAfterResume, so it stays null until the fragment has resumed once.
     */
    protected MyCustomActivity mActivity;

    /**
     * Filled by getPreference with the defaults "0", "", today's date in SDF_YMD form and "en".
     */
    protected String mLoginID;
    protected String mLoginToken;
    protected String mTargetDate;
    protected String mLocale;
    /**
     * Set only by createTopDateInput, so it stays null on screens without a date input; onResume
     * checks for that.
     */
    protected TextView mDateText;
    protected ImageView mCalendarBtn;
    /**
     * Taken from the "photo_path" argument, which defaults to "", and left null when the fragment
     * has no arguments.
     */
    protected String mPhotoPath;

    /**
     * Both listeners come from the host activity in onAttach.
     */
    protected onPanelActionListener mListener;
    protected onPageChangeListener mChange;

    /**
     * Created by setupCameraIntentHelper; the camera option in createPhotoDialog needs that method
     * to have run first.
     */
    CameraIntentHelper mCameraIntentHelper;
    /**
     * Sent to the date picker as "highlight_dates", and recreated empty by each call to the base
     * onCreateView.
     */
    protected ArrayList<String> mEventList;





    /**
     * Each callback receives the BaseCalendarClickListener itself, so the handler can call
     * onPreCalendarClick on it.
     */
    public interface CalendarClickListener{
        void onCalendarClick(BaseCalendarClickListener listener);
        void onCalendarReset(BaseCalendarClickListener listener);
    }


    /**
     * Tells the two date controls apart by comparing view identity with mDateText and
     * mCalendarBtn, so it must be installed through createTopDateInput. setCalendarClickListener
     * must be called before the first click. Clicks on any other view are ignored.
     */
    public class BaseCalendarClickListener implements View.OnClickListener {
        private CalendarClickListener clickListener;

        @Override
        public void onClick(View v) {
            if (v == mDateText) {
                clickListener.onCalendarClick(this);
            } else if (v == mCalendarBtn) {
                clickListener.onCalendarReset(this);
            }
        }

        public void setCalendarClickListener(CalendarClickListener l){
            clickListener = l;
        }

        /**
         * Opens the date picker only when NetworkUtils reports a connection, and passes mEventList
         * as the dates to highlight. Request code 1 is the one handled in onActivityResult.
         */
        public void onPreCalendarClick(){
            if (NetworkUtils.IsNetworkConnected(getActivity(), false)) {
                Intent intent = new Intent(getActivity(), DatePickerActivity.class);
                intent.putExtra("set_month_to_target", true);
                intent.putStringArrayListExtra("highlight_dates", mEventList);
                startActivityForResult(intent, 1);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read once per creation, before any view exists.
        getParams();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs first so the preferences, including mTargetDate, are fresh before the controls are
        // re-enabled.
        onAfterResume();
        if (mDateText != null) {
            mDateText.setEnabled(true);
        }
        if (mCalendarBtn != null) {
            mCalendarBtn.setEnabled(true);
        }
    }

    /**
     * Casting to MyCustomActivity fails for any other host. Selection 2 is the default;
     * NoticeFragment calls super and then replaces it with 12.
     */
    public void onAfterResume() {

        mActivity = (MyCustomActivity) getActivity();
        mActivity.changeSelected(2);
        getPreference();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        System.gc();
    }

    /**
     * The click reaches the listener only when NetworkUtils reports a connection.
     */
    public void createTopLeftMenu(View view) {

        ImageView btn = (ImageView) view.findViewById(R.id.btn_panel_left);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (NetworkUtils.IsNetworkConnected(getActivity(), true)) {
                    mListener.onLeftPanelClicked();
                }
            }
        });
    }

    /**
     * Same connectivity gate as the left menu, routed to the right panel instead.
     */
    public void createTopRightMenu(View view) {

        ImageView btn = (ImageView) view.findViewById(R.id.btn_panel_right);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (NetworkUtils.IsNetworkConnected(getActivity(), true)) {
                    mListener.onRightPanelClicked();
                }
            }
        });
    }

    public void createTopBackButton(View view) {

        ImageView btn = (ImageView) view.findViewById(R.id.btn_back);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                topBackBtnClickAction();
            }
        });
    }

    /**
     * Overridable back action; the default asks the host to go back with the flag set to false.
     */
    public void topBackBtnClickAction() {
        mChange.backBtnClick(false);
    }

    /**
     * The same listener goes on both controls, so its onClick can tell them apart; the text starts
     * out showing the stored target date.
     */
    public void createTopDateInput(View view, BaseCalendarClickListener l) {
        mDateText = (TextView) view.findViewById(R.id.date_input);
        mDateText.setText(mTargetDate);
        mDateText.setOnClickListener(l);

        mCalendarBtn = (ImageView) view.findViewById(R.id.btn_calendar);
        mCalendarBtn.setOnClickListener(l);
    }

    /**
     * Six buttons map one-to-one to page constants, each passing false to pageChange. The view
     * must contain all six ids or the matching setOnClickListener call throws.
     */
    public void createBottomMenu(View view) {
        Button btn1 = (Button) view.findViewById(R.id.bottommenu_button1);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChange.pageChange(Constants.MAIN_FRAGMENT,false);
            }
        });

        Button btn2 = (Button) view.findViewById(R.id.bottommenu_button2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChange.pageChange(Constants.MGNT_TOOLS_FRAGMENT,false);
            }
        });

        Button btn3 = (Button) view.findViewById(R.id.bottommenu_button3);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChange.pageChange(Constants.ACTION_PLAN_FRAGMENT,false);
            }
        });

        Button btn4 = (Button) view.findViewById(R.id.bottommenu_button4);
        btn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChange.pageChange(Constants.MEDICAL_TOOLS_FRAGMENT,false);
            }
        });

        Button btn5 = (Button) view.findViewById(R.id.bottommenu_button5);
        btn5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChange.pageChange(Constants.NOTICE_FRAGMENT,false);
            }
        });

        Button btn6 = (Button) view.findViewById(R.id.bottommenu_button6);
        btn6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mChange.pageChange(Constants.PHOTO_FRAGMENT,false);
            }
        });
    }

    /**
     * By default leaving is permitted only while connected; NoticeFragment overrides this to
     * always permit it.
     */
    public boolean onLeaveFragment(int nextView) {
        return NetworkUtils.IsNetworkConnected(getActivity(), false);
    }


    /**
     * The full header-and-footer set; NoticeFragment overrides this and leaves out the back
     * button.
     */
    public void createBasicElements(View view) {
        createTopLeftMenu(view);
        createTopRightMenu(view);
        createTopBackButton(view);
        createBottomMenu(view);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The base uses the activity window's decor view instead of inflating a layout, so the
        // buttons are found among the activity's own views. NoticeFragment inflates its own layout
        // instead.
        View view = getActivity().getWindow().getDecorView();
        createBasicElements(view);

        mEventList = new ArrayList<>();

        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Runs before onCreate, so the login fields are set before fetches in later lifecycle
        // steps use them.
        getPreference();

        // The host must implement both listener interfaces, otherwise attaching throws
        // ClassCastException.
        if (activity instanceof onPanelActionListener) {
            mListener = (onPanelActionListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");
        }
        if (activity instanceof onPageChangeListener) {
            mChange = (onPageChangeListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        String ymdStr;
        // Request 1 comes from onPreCalendarClick. Parsing and re-formatting with SDF_YMD means
        // the text and the stored date always take that one pattern. A value that fails to parse
        // is printed, and both the text and the preference stay unchanged.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    ymdStr = data.getStringExtra("date");
                    Date date = Constants.SDF_YMD.parse(ymdStr);
                    mDateText.setText(Constants.SDF_YMD.format(date));
                    updatePreference(Constants.SDF_YMD.format(date));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (requestCode == Constants.REQUEST_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                getRealPathFromURI(uri);
            }
        }else if (requestCode == Constants.REQUEST_GALLERY_PHOTO) {
            // The requestCode and resultCode checks mean a cancelled pick carries no data to look
            // up.
            if (resultCode == Activity.RESULT_OK) {
                // The picked photo is uploaded like a camera photo; one the media store cannot
                // place is skipped.
                Uri uri = data.getData();
                String path = getRealPathFromURIForGallery(getActivity(), uri);
                if (path != null) {
                    uploadImage(new File(path));
                }
            }
        }
        ((MyCustomActivity)getActivity()).keepLocale();
    }


    /**
     * Read from the private "user_data" file, which is shared with other screens, such as
     * NoticeFragment's item clicks that write target_date.
     */
    protected void getPreference() {

        SharedPreferences prefs = getActivity().getSharedPreferences("user_data",
                Context.MODE_PRIVATE);
        mLoginID = prefs.getString("loginID", "0");
        mLoginToken = prefs.getString("loginToken", "");
        mTargetDate = prefs.getString("target_date", Constants.SDF_YMD.format(new Date()));
        mLocale = prefs.getString("localeControl", "en");
    }

    /**
     * Only target_date is written; apply() stores it asynchronously, and the next getPreference
     * reads it back.
     */
    protected void updatePreference(String date) {

        SharedPreferences prefs = getActivity().getSharedPreferences("user_data",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("target_date", date);
        editor.apply();
    }

    /**
     * Only the write permission is checked, but when it is missing both read and write are
     * requested together with request code 1.
     */
    protected void checkUploadPhotoPermission() {

        String[] PERMISSIONS_STORAGE = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        int permission = ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), PERMISSIONS_STORAGE, 1);
        }
    }

    protected void setupCameraIntentHelper() {

        // onPhotoUriFound treats the URI's path as a file path, has the helper rewrite that file,
        // then uploads it. Any exception there shows a toast with the device's manufacturer,
        // model, type, device and build ID. The remaining callbacks, apart from deletion, do
        // nothing.
        mCameraIntentHelper = new CameraIntentHelper(getActivity(), new CameraIntentHelperCallback() {

            @Override
            public void onPhotoUriFound(Date dateCameraIntentStarted, Uri photoUri, int rotateXDegrees) {

                try {
                    File f = new File(photoUri.getPath());
                    mCameraIntentHelper.rewrite(f);
                    uploadImage(f);
                }catch (Exception e){
                    String deviceInfo = android.os.Build.MANUFACTURER.toLowerCase(Locale.ENGLISH)
                            + "/" + android.os.Build.MODEL.toLowerCase(Locale.ENGLISH)
                            + "/" + android.os.Build.TYPE.toLowerCase(Locale.ENGLISH)
                            + "/" + android.os.Build.DEVICE.toLowerCase(Locale.ENGLISH)
                            + "/" + android.os.Build.ID.toLowerCase(Locale.ENGLISH);

                    Toast.makeText(getActivity(), deviceInfo, Toast.LENGTH_LONG).show();
                }


            }

            @Override
            public void deletePhotoWithUri(Uri photoUri) {
                BitmapHelper.deleteImageWithUriIfExists(photoUri, getActivity());
            }

            @Override
            public void onSdCardNotMounted() {
            }

            @Override
            public void onCanceled() {
            }

            @Override
            public void onCouldNotTakePhoto() {
            }

            @Override
            public void onPhotoUriNotFound() {
            }

            @Override
            public void logException(Exception e) {
            }
        });
    }



    /**
     * The chosen item is matched by its text, not its index. The first option needs
     * mCameraIntentHelper to exist. The second opens a picker for JPEG content whose result
     * returns as REQUEST_GALLERY_PHOTO. The third only dismisses the dialog.
     */
    protected void createPhotoDialog(){

        final CharSequence[] items = {
                getResources().getString(R.string.photo_source1),
                getResources().getString(R.string.photo_source2),
                getResources().getString(R.string.photo_cancel),
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.photo_upload));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (items[item].equals(getResources().getString(R.string.photo_source1))) {
                    mCameraIntentHelper.startCameraIntent();
                } else if (items[item].equals(getResources().getString(R.string.photo_source2))) {

                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/jpeg");
                    startActivityForResult(intent, Constants.REQUEST_GALLERY_PHOTO);
                } else if (items[item].equals(getResources().getString(R.string.photo_cancel))) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }


    /**
     * Without a login token nothing is sent. The request carries the file with an empty parameter
     * list. On failure with no message, the login_fail string is shown instead. Errors while
     * setting up the task are only printed.
     */
    protected void uploadImage(final File image) {

        if (!mLoginToken.isEmpty()) {
            try {

                ArrayList<NameValuePair> params = new ArrayList<>();

                UploadImageService task = new UploadImageService(getActivity(), Constants.REQUEST_POST,
                        "dashboardController.php", params, image, new AsyncWebService.OnCallBackInterface() {

                    @Override
                    public void onFinished(Boolean result, String json, String exception) {

                        if (result) {
                            Toast.makeText(getActivity(),
                            getResources().getString(R.string.photo_uploaded_successfully),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            if(exception == null || exception.isEmpty()){
                                exception = getResources().getString(R.string.login_fail);
                            }
                            Toast.makeText(getActivity(), exception, Toast.LENGTH_LONG).show();
                        }
                    }
                });
                task.execute(new String[0]);

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * With no cursor it falls back to the URI's own path; otherwise it returns the DATA column of
     * the first row, and the cursor is closed in every case.
     */
    protected String getRealPathFromURI(Uri contentUri) {

        Cursor cursor = getActivity().getContentResolver().query(contentUri, null,
                null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            try {
                cursor.moveToFirst();
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                return cursor.getString(idx);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * The first column of the first row is treated as a document id, and the part after its last
     * ':' is the media id. For example, "image:42" gives "42", and an id with no ':' is used
     * whole. The file path is then looked up in MediaStore by _ID. Returns null when either query
     * gives no cursor or no row, as for an item the media store does not hold.
     */
    public static String getRealPathFromURIForGallery(Context context, Uri contentUri) {

        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) return null;
        String documentId;
        try {
            if (!cursor.moveToFirst()) return null;
            documentId = cursor.getString(0);
        } finally {
            cursor.close();
        }
        // For "image:42", lastIndexOf gives 5, so the substring starts at 6 and yields "42"; with
        // no ':' it returns -1, and substring(0) keeps the whole id.
        String photoId = documentId.substring(documentId.lastIndexOf(":") + 1);

        // The id is bound as a selection argument for the single "?" placeholder, not concatenated
        // into the query.
        cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.Media._ID + " = ? ",
                new String[]{photoId}, null);
        if (cursor == null) return null;
        try {
            if (!cursor.moveToFirst()) return null;
            return cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        } finally {
            cursor.close();
        }
    }

    /**
     * Any exception while reading the arguments is printed and leaves mPhotoPath as it was.
     */
    public void getParams() {
        try {

            Bundle args = getArguments();
            if (args != null) {
                mPhotoPath = args.getString("photo_path", "");
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


}
