/*
 * Shows one stored photo with an editable description and lets the user retake, delete or share
 * it, or attach it to a food. onCreateView reads the photo id, food id and action from the
 * "user_data" preferences and then from the argument bundle; when a bundle is present its values
 * win and are written back, so a later re-creation without arguments still sees them. onResume
 * loads the photo row through MySQLDataSource and shows it, or moves to SECTION0_FRAGMENT when
 * there is nothing to show, and onPause writes the description back. One confirmation panel serves
 * both the delete flow and the attach-to-food flow, and mIsDelete tells the OK and Cancel handlers
 * which one is open. Before the camera starts, the target path is saved in preferences so that
 * onActivityResult can rebuild the CameraObj if the fragment lost it.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.galveren.e2care_foodexchange.activity.MyCustomActivity;
import co.galveren.e2care_foodexchange.utils.Constants;
import co.galveren.e2care_foodexchange.utils.onPageChangeListener;
import co.galveren.e2care_foodexchange.utils.onPanelActionListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Section5Fragment_detail extends Fragment {
    /**
     * Host activity cast in onAttach; receives the left and right panel button clicks.
     */
    private onPanelActionListener   mListener;
    /**
     * Host activity cast in onAttach; used for every navigation and for passing string parameters
     * to the next page.
     */
    private onPageChangeListener    mChange;

    /** Init objects */
    private CameraObj               mCamera;
    /**
     * Row loaded by initPhotoData on each onResume; the share, delete, attach and
     * description-update paths all read it.
     */
    private PhotoObj                mPhoto;
    /**
     * Confirmation panel holding the OK and Cancel buttons; hidden or shown by the delete button,
     * by Cancel and by the action check at the end of onCreateView.
     */
    private RelativeLayout          mPanel;
    private ImageView               mImageView;
    private EditText                mDesc;

    /** Init params */
    private int                     mPhotoId;
    private String                  mLoginID;
    /**
     * True once the delete button has been pressed; it makes OK delete the photo and makes Cancel
     * only hide the panel.
     */
    private Boolean                 mIsDelete;
    /**
     * Empty when the photo is opened on its own; non-empty when it is opened from a food flow,
     * which changes how back, OK and Cancel navigate.
     */
    private String                  mAction;
    private int                     mFoodId;

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // When a CameraObj is pending, only that reference is dropped; otherwise the bitmap and
        // photo are released, and the try block absorbs the exception thrown if the view was never
        // created.
        if (this.mCamera != null) {
            this.mCamera = null;
        } else {
            try {
                this.mImageView.setImageBitmap(null);
                this.mPhoto = null;
                this.mCamera = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Asks the VM to collect the bitmap memory that was just released; the call is only a
        // hint.
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MyCustomActivity)getActivity()).changeSelected(5);
        // A photo id of 0 is the default used by both getPreference and getParams, so it means no
        // photo was chosen and the page falls back to SECTION0_FRAGMENT.
        if (mPhotoId == 0) {
            mChange.pageChange(Constants.SECTION0_FRAGMENT, true);
        } else {
            // The row is reloaded on every resume, so the text shown always matches the
            // description last saved by onPause or by share.
            initPhotoData();
            if (this.mPhoto.getFileName() != null && !this.mPhoto.getFileName().isEmpty()) {
                File file = new File(this.mPhoto.getFileName());
                // The database row can outlive its image file, so a missing file sends the user
                // back instead of showing an empty image.
                if (!file.exists()) {
                    mChange.pageChange(Constants.SECTION0_FRAGMENT, true);
                } else {
                    CameraObj.displayPhoto(this.mPhoto.getFileName(), mImageView, "");
                    mDesc.setText(this.mPhoto.getDesc());
                }
            } else {
                mChange.pageChange(Constants.SECTION0_FRAGMENT, true);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here keeps description edits without a save button, whether the user leaves by
        // navigation, camera or share.
        updateDesc();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mIsDelete = false;
        this.mAction = "";
        this.mFoodId = 0;

        // The order matters: preferences are read first and the arguments second, so arguments
        // override stored values and only when a bundle exists.
        getPreference();
        getParams();

        View view = inflater.inflate(R.layout.fragment_section5_fragment_detail, container, false);
        final ImageView panel_left = (ImageView) view.findViewById(R.id.btn_panel_left);
        panel_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mListener.onLeftPanelClicked();
            }
        });

        final ImageView panel_right = (ImageView) view.findViewById(R.id.btn_panel_right);
        panel_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                mListener.onRightPanelClicked();
            }
        });

        final RelativeLayout back = (RelativeLayout) view.findViewById(R.id.backBtn);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In a food flow, back returns to SECTION5_FRAGMENT with the action and food id,
                // so the list reopens in the same food context instead of a plain back step.
                if (!mAction.isEmpty()) {
                    mChange.pageParams("action", mAction);
                    mChange.pageParams("food_id", String.valueOf(mFoodId));
                    mChange.pageChange(Constants.SECTION5_FRAGMENT, true);
                } else {
                    mChange.backBtnClick();
                }
            }
        });

        this.mPanel = (RelativeLayout) view.findViewById(R.id.control_panel);
        final ImageView btn_photo = (ImageView) view.findViewById(R.id.btn_photo);
        btn_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String filePath = ((MyCustomActivity) getActivity()).mFilePath.getAbsolutePath();
                mCamera = new CameraObj(filePath);
                // When CameraObj could not supply a file, no camera intent is launched and nothing
                // is stored.
                if (mCamera.getFile() != null) {
                    // The path is saved before the camera starts because the fragment may be
                    // re-created while the camera app runs, and then mCamera would be null in
                    // onActivityResult.
                    storePhotoFilePath(mCamera.getFile().getAbsolutePath());
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // EXTRA_OUTPUT tells the camera app to write the full-size image to this file
                    // rather than returning a thumbnail.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCamera.getFile()));
                    startActivityForResult(intent, Constants.REQUEST_TAKE_PHOTO);
                }
            }
        });

        final ImageView btn_delete = (ImageView) view.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pressing delete only opens the confirmation panel; the record and file are
                // removed when OK is pressed.
                mIsDelete = true;
                mPanel.setVisibility(View.VISIBLE);
            }
        });

        final ImageView share = (ImageView) view.findViewById(R.id.btn_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The description is saved first so that the shared text matches what is on
                    // screen.
                    updateDesc();
                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    File file = new File(mPhoto.getFileName());
                    if (file.exists()) {
                        Uri uri = Uri.fromFile(file);
                        uris.add(uri);
                    }
                    // The list holds at most one URI, and nothing is sent when the image file no
                    // longer exists.
                    if (uris.size() > 0) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "E2Care FoodExchange");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, mPhoto.getDesc());
                        shareIntent.setType("image/jpeg");
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        startActivity(shareIntent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mImageView = (ImageView)view.findViewById(R.id.photo);
        mDesc = (EditText)view.findViewById(R.id.input_desc);

        ImageView btn_ok = (ImageView)view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a confirmed delete the user returns to the list, and the action and food
                // id are passed along only when a food flow is active.
                if (mIsDelete) {
                    deletePhoto();
                    if (!mAction.isEmpty()) {
                        mChange.pageParams("action", mAction);
                        mChange.pageParams("food_id", String.valueOf(mFoodId));
                    }
                    mChange.pageChange(Constants.SECTION5_FRAGMENT, true);
                } else {
                    // Otherwise OK attaches this photo's file to food mFoodId; action SELECT_PHOTO
                    // moves to SECTION1_FRAGMENT_SELECT and any other action, including an empty
                    // one, moves to SECTION7_FRAGMENT.
                    updateFoodPhoto();
                    mChange.pageParams("food_id", String.valueOf(mFoodId));
                    if (mAction.equalsIgnoreCase("SELECT_PHOTO")) {
                        mChange.pageChange(Constants.SECTION1_FRAGMENT_SELECT, true);
                    } else {
                        mChange.pageChange(Constants.SECTION7_FRAGMENT, true);
                    }
                }
            }
        });

        ImageView btn_cancel = (ImageView)view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel on the delete panel just hides it; in the attach flow it returns to the
                // list with the food context, and with an empty action and no delete pending it
                // does nothing.
                if (mIsDelete) {
                    mPanel.setVisibility(View.GONE);
                } else {
                    if (!mAction.isEmpty()) {
                        mChange.pageParams("action", mAction);
                        mChange.pageParams("food_id", String.valueOf(mFoodId));
                        mChange.pageChange(Constants.SECTION5_FRAGMENT, true);
                    }
                }
            }
        });

        // When opened with an action, the panel appears at once as an attach confirmation:
        // mIsDelete is forced false so OK attaches, and the photo, share and delete buttons are
        // dimmed to half opacity and made unclickable.
        if (mAction == null || !mAction.isEmpty()) {
            this.mIsDelete = false;
            this.mPanel.setVisibility(View.VISIBLE);
            btn_photo.setClickable(false); btn_photo.setAlpha(0.5f);
            share.setClickable(false); share.setAlpha(0.5f);
            btn_delete.setClickable(false); btn_delete.setAlpha(0.5f);
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must implement both listener interfaces; otherwise attaching fails at once with
        // ClassCastException instead of a null reference error on the first click.
        if (activity instanceof onPanelActionListener) {
            this.mListener = (onPanelActionListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");
        }

        if (activity instanceof onPageChangeListener) {
            this.mChange = (onPageChangeListener) activity;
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
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        if (requestCode == Constants.REQUEST_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // mCamera is null when the fragment was re-created during capture, so it is
                // rebuilt from the path saved by storePhotoFilePath.
                if (this.mCamera == null) {
                    this.mCamera = new CameraObj("");
                    this.mCamera.updateFile(getPhotoFilePath());
                }
                // A record is created only when rewrite() succeeds, and the new detail page opens
                // only when createPhoto returned a nonzero id.
                if (this.mCamera.rewrite()) {
                    int id =  createPhoto();
                    if (id != 0) {
                        mChange.pageParams("photo_id", String.valueOf(id));
                        mChange.pageChange(Constants.SECTION5_FRAGMENT_DETAIL, true);
                    }
                    this.mCamera = null;
                }
            }
            // For this request code the host's locale is restored and its back handling runs,
            // whatever the result code.
            MyCustomActivity act = ((MyCustomActivity) getActivity());
            act.keepLocale();
            act.backBtnClick(true);
        }
    }

    /**
     * Stored under "photoPath" in "user_data"; apply() writes to disk asynchronously, but later
     * reads through the same preferences see the value at once.
     */
    protected void storePhotoFilePath(String path) {
        SharedPreferences prefs = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("photoPath", path);
        editor.apply();
    }

    protected String getPhotoFilePath() {
        SharedPreferences prefs = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        // Returns an empty string when no capture path was ever stored.
        return prefs.getString("photoPath", "");
    }

    /**
     * Defaults: login "0", photo id 0, food id 0 and empty action, so a first launch without
     * arguments leads onResume to redirect away.
     */
    private void getPreference() {
        SharedPreferences prefs = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        this.mLoginID = prefs.getString("loginID", "0");
        this.mPhotoId = prefs.getInt("photo_id", 0);
        this.mFoodId = prefs.getInt("food_id", 0);
        this.mAction = prefs.getString("action", "");
    }

    /**
     * Writes the same keys that getPreference reads, so the last arguments received are used again
     * when the fragment is re-created without a bundle.
     */
    private void savePreference() {
        SharedPreferences prefs = getActivity().getSharedPreferences("user_data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("photo_id", mPhotoId);
        editor.putInt("food_id", this.mFoodId);
        editor.putString("action", this.mAction);
        editor.apply();
    }

    private void getParams() {
        try {
            Bundle bundle = getArguments();
            if (bundle != null) {
                // Arguments arrive as strings; for example photo_id "12" with food_id "abc" sets
                // mPhotoId to 12 and mAction, then the parse of food_id throws, so mFoodId keeps
                // its preference value and savePreference is skipped.
                this.mPhotoId = Integer.valueOf(bundle.getString("photo_id", "0"));
                this.mAction = bundle.getString("action", "");
                this.mFoodId = Integer.valueOf(bundle.getString("food_id", "0"));
                savePreference();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initPhotoData() {
        // Each helper opens and closes its own data source, so none of them depends on a
        // connection held between calls.
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());
        try {
            dataSource.open();
            // If this lookup throws, mPhoto keeps whatever it held before, and onResume then uses
            // that value.
            this.mPhoto = dataSource.getPhotoRecord(mPhotoId, mLoginID);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dataSource.close();
        }
    }

    private void updateDesc() {
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());
        try {
            dataSource.open();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The text is copied from the EditText into mPhoto, so mPhoto and the stored row both
            // hold the latest description.
            this.mPhoto.setDesc(mDesc.getText().toString());
            this.mPhoto.setLastUpdate(dateFormat.format(new Date()));
            dataSource.updatePhotoDesc(this.mPhoto);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dataSource.close();
        }
    }

    /**
     * Returns 0 when any step fails, and onActivityResult reads 0 as meaning no record was
     * created.
     */
    private int createPhoto() {
        int id = 0;
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());
        try {
            dataSource.open();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            PhotoObj photo = new PhotoObj();
            // The file name is the CameraObj's file, so this must run before onActivityResult sets
            // mCamera to null.
            photo.setFileName(this.mCamera.getFile().getAbsolutePath());
            photo.setCreateDate(dateFormat.format(new Date()));
            photo.setLastUpdate(dateFormat.format(new Date()));
            id = dataSource.createPhotoRecord(this.mLoginID, photo);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dataSource.close();
        }
        return id;
    }

    private void deletePhoto() {
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());
        try {
            dataSource.open();
            // The path is read before the row is deleted, and the file is removed only when the
            // database delete reports success, so a failed delete leaves both the row and the
            // image.
            String fileToBeDelete = this.mPhoto.getFileName();
            if (dataSource.deletePhoto(this.mPhoto)) {
                File file = new File(fileToBeDelete);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dataSource.close();
        }
    }

    private void updateFoodPhoto() {
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            dataSource.open();
            FoodImageObj foodImage = dataSource.getFoodImage(this.mLoginID, this.mFoodId);
            // An id of 0 means no link exists yet for this login and food, so the owner and food
            // ids are filled in before updateFoodImage stores it.
            if (foodImage.getId() == 0) {
                foodImage.setLoginID(this.mLoginID);
                foodImage.setFoodID(this.mFoodId);
            }
            foodImage.setFile(this.mPhoto.getFileName());
            foodImage.setUpdateDate(dateFormat.format(new Date()));
            dataSource.updateFoodImage(foodImage);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dataSource.close();
        }
    }
}
