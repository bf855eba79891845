/*
 * Lists the signed-in user's saved photos in a grid, lets them be shared or deleted, captures new
 * ones with the camera app, and opens a detail page for a tapped photo. The host activity must
 * implement both the page-change and panel listeners, which onAttach checks; page navigation is
 * done by setting page params and then calling pageChange. The pending action and food id are read
 * from the "user_data" preferences, overridden by fragment arguments, and written back. The photo
 * list is reloaded from the local database on each resume. The camera's target path is also kept
 * in preferences so a capture result can still find its file if mCamera was cleared.
 */
package co.galveren.e2care_foodexchange;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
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
import java.util.List;
import java.util.Locale;

public class Section5Fragment extends Fragment {

    private onPageChangeListener mChange;
    private onPanelActionListener mListener;

    /**
     * Photos of mLoginID as loaded by initPhotoData; replaced on each load and handed to each new
     * adapter.
     */
    private List<PhotoObj> mList;

    private GridView mGridView;
    private ImageAdapter mAdapter;
    private ImageView mBtnDelete;
    private ImageView mBtnShare;

    /**
     * Pending action from arguments or preferences; an empty string means normal browsing, while
     * any other value (e.g. "SELECT_PHOTO") disables capture, share and delete.
     */
    private String mAction;
    private int mFoodId;

    /**
     * Login id from preferences, "0" when absent; it scopes the photo query and new photo records.
     */
    private String mLoginID;

    /**
     * Capture in progress: set by the photo button, cleared after a successful rewrite in
     * onActivityResult or when the view is destroyed.
     */
    private CameraObj mCamera;

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // While a capture is in progress only the camera reference is dropped and the list is left
        // alone; otherwise the grid, list and adapter are released, and any error there is printed
        // and ignored.
        if (mCamera != null) {
            mCamera = null;
        } else {
            try {
                mGridView.removeAllViews();
                mList.clear();
                mList = null;
                mAdapter = null;
                mCamera = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only a hint asking the runtime to collect the released objects.
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MyCustomActivity) getActivity()).changeSelected(5);

        // Reloading on every resume and building a fresh adapter means the grid always starts from
        // the database's current list.
        initPhotoData();  //INIT PHOTO LIST

        mAdapter = new ImageAdapter(getActivity(), mList, mAction);
        mGridView.setAdapter(mAdapter);

        // Buttons are reset to the dimmed look, as checkDeleteList(false) does.
        mBtnDelete.setAlpha(0.5f);
        mBtnShare.setAlpha(0.5f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Defaults first, then stored preferences, then arguments: each later source overrides the
        // earlier one, so arguments win when present.
        mAction = "";
        mFoodId = 0;
        getPreference();
        getParams();

        View rootView = inflater.inflate(R.layout.fragment_section5, container, false);
        ImageView btnLeft = (ImageView) rootView.findViewById(R.id.btn_panel_left);
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLeftPanelClicked();
            }
        });
        ImageView btnRight = (ImageView) rootView.findViewById(R.id.btn_panel_right);
        btnRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onRightPanelClicked();
            }
        });

        RelativeLayout backBtn = (RelativeLayout) rootView.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In SELECT_PHOTO mode, back returns to the food page 912 with the food id.
                // Otherwise it uses the host's generic back.
                if (mAction.equalsIgnoreCase("SELECT_PHOTO")) {
                    mChange.pageParams("food_id", String.valueOf(mFoodId));

                    mChange.pageChange(Constants.SECTION1_FRAGMENT_SELECT, true);
                } else {
                    mChange.backBtnClick();
                }
            }
        });

        //DELETE PHOTO BUTTON PRESSED
        mBtnDelete = (ImageView) rootView.findViewById(R.id.btn_delete);
        mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    List<PhotoObj> deleteList = mAdapter.getSelectedList();
                    // An empty selection does nothing; otherwise each photo record and its file
                    // are removed, then the list is reloaded and a fresh adapter replaces the old
                    // one so removed cells disappear.
                    if (deleteList.size() > 0) {
                        for (PhotoObj obj : deleteList) {
                            deletePhoto(obj);
                        }

                        initPhotoData();  //INIT PHOTO LIST

                        mAdapter = new ImageAdapter(getActivity(), mList, mAction);
                        mAdapter.notifyDataSetChanged();
                        mGridView.invalidateViews();
                        mGridView.setAdapter(mAdapter);

                        checkDeleteList(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //SHARE PHOTO BUTTON PRESSED
        mBtnShare = (ImageView) rootView.findViewById(R.id.btn_share);
        mBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ArrayList<Uri> imageUris = new ArrayList<Uri>();

                    List<PhotoObj> shareList = mAdapter.getSelectedList();
                    // Only selected photos whose files still exist are shared; if none exist, no
                    // share intent is started.
                    if (shareList.size() > 0) {
                        for (PhotoObj obj : shareList) {
                            File file = new File(obj.getFileName());
                            if (file.exists()) {
                                imageUris.add(Uri.fromFile(file));
                            }
                        }

                        if (imageUris.size() > 0) {
                            Intent shareIntent = new Intent();
                            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "E2Care FoodExchange");
                            shareIntent.setType("image/jpeg");
                            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

                            startActivity(shareIntent);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        final ImageView btnPhoto = (ImageView) rootView.findViewById(R.id.btn_photo);
        btnPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = ((MyCustomActivity) getActivity()).mFilePath.getAbsolutePath();

                // CameraObj is built around the host's photo directory; if getFile() returns null
                // there is no target file and the camera is not launched.
                mCamera = new CameraObj(path);

                if (mCamera.getFile() != null) {
                    // The target path is saved before launching so onActivityResult can rebuild
                    // mCamera from it if the field has been cleared meanwhile.
                    storePhotoFilePath(mCamera.getFile().getAbsolutePath());
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCamera.getFile()));
                    startActivityForResult(intent, Constants.REQUEST_TAKE_PHOTO);
                }
            }
        });

        mGridView = (GridView) rootView.findViewById(R.id.gridview);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                PhotoObj obj = (PhotoObj) parent.getAdapter().getItem(position);
                // action and food_id are passed with the tap only when an action is pending, e.g.
                // SELECT_PHOTO with food 12; photo_id is always passed.
                if (!mAction.isEmpty()) {
                    mChange.pageParams("action", mAction);
                    mChange.pageParams("food_id", String.valueOf(mFoodId));
                }
                mChange.pageParams("photo_id", String.valueOf(obj.getId()));
                mChange.pageChange(Constants.SECTION5_FRAGMENT_DETAIL, true);
            }
        });

        // Photo, share and delete are disabled while an action is pending
        if (mAction == null || !mAction.isEmpty()) {
            btnPhoto.setClickable(false);
            btnPhoto.setAlpha(0.5f);
            mBtnShare.setClickable(false);
            mBtnShare.setAlpha(0.5f);
            mBtnDelete.setClickable(false);
            mBtnDelete.setAlpha(0.5f);
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Casting here makes a host that lacks either listener fail at attach time rather than
            // on the first click.
            mListener = (onPanelActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement onActivityLister");
        }

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mChange = (onPageChangeListener) activity;
        } catch (ClassCastException e) {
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
        // Other request codes are ignored entirely; for this one, keepLocale runs whatever the
        // result code, even on cancel.
        if (requestCode == Constants.REQUEST_TAKE_PHOTO) {
            if (resultCode == Activity.RESULT_OK) {
                // mCamera is null if it was cleared during the capture, e.g. by onDestroyView; the
                // path saved by storePhotoFilePath restores it.
                if (mCamera == null) {
                    mCamera = new CameraObj("");
                    String path = getPhotoFilePath();
                    mCamera.updateFile(path);
                }

                // Only a successful rewrite leads to a database record. A zero id from createPhoto
                // means the insert failed, so no navigation happens, but mCamera is still cleared.
                if (mCamera.rewrite()) {
                    int photoId = createPhoto();
                    if (photoId != 0) {
                        // The new photo id, food id and action are stored in preferences in
                        // addition to the photo_id page param passed below.
                        SharedPreferences pref = getActivity().getSharedPreferences("user_data", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();

                        editor.putInt("photo_id", photoId);
                        editor.putInt("food_id", mFoodId);
                        editor.putString("action", mAction);
                        editor.apply();

                        mChange.pageParams("photo_id", String.valueOf(photoId));
                        mChange.pageChange(Constants.SECTION5_FRAGMENT_DETAIL, true);
                    }

                    mCamera = null;
                }
            }

            ((MyCustomActivity) getActivity()).keepLocale();
        }
    }

    protected void storePhotoFilePath(String path) {
        SharedPreferences pref = getActivity().getSharedPreferences("user_data", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("photoPath", path);
        editor.apply();
    }

    protected String getPhotoFilePath() {

        SharedPreferences pref = getActivity().getSharedPreferences("user_data", Activity.MODE_PRIVATE);
        return pref.getString("photoPath", "");
    }

    /**
     * Missing keys fall back to "0" for the login, 0 for the food and "" meaning no action.
     */
    private void getPreference() {
        SharedPreferences pref = getActivity().getSharedPreferences("user_data", Activity.MODE_PRIVATE);

        mLoginID = pref.getString("loginID", "0");

        mFoodId = pref.getInt("food_id", 0);
        mAction = pref.getString("action", "");
    }

    private void savePreference() {
        SharedPreferences pref = getActivity().getSharedPreferences("user_data", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt("food_id", mFoodId);
        editor.putString("action", mAction);
        editor.apply();
    }

    private void getParams() {
        try {
            Bundle params = getArguments();
            if (params != null) {
                mAction = params.getString("action", "");
                // food_id arrives as a string. A non-numeric value throws after mAction is already
                // set, so the preferred food id is kept and nothing is saved. For example,
                // {"action":"SELECT_PHOTO","food_id":"12"} sets both and saves them.
                mFoodId = Integer.valueOf(params.getString("food_id", "0"));

                savePreference();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Init Photo List from DB */
    private void initPhotoData() {
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());
        try {
            dataSource.open();
            // If opening or querying fails, the error is printed and mList keeps its previous
            // value; the source is closed in every case.
            mList = dataSource.getPhotoList(mLoginID);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dataSource.close();
        }
    }

    private int createPhoto() {
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());
        try {
            dataSource.open();

            // Both timestamps use the current time formatted as yyyy-MM-dd HH:mm:ss in the default
            // locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            PhotoObj obj = new PhotoObj();
            obj.setFileName(mCamera.getFile().getAbsolutePath());
            obj.setCreateDate(dateFormat.format(new Date()));
            obj.setLastUpdate(dateFormat.format(new Date()));

            // Returns the new record id; any exception makes the method return 0, which
            // onActivityResult treats as failure.
            return dataSource.createPhotoRecord(mLoginID, obj);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dataSource.close();
        }

        return 0;
    }

    private void deletePhoto(PhotoObj obj) {
        MySQLDataSource dataSource = new MySQLDataSource(getActivity());

        try {
            dataSource.open();

            // The path is read before the record is deleted, and the file is removed only when the
            // database delete reports success, so a failed delete keeps both.
            String path = obj.getFileName();
            if (dataSource.deletePhoto(obj)) {
                //Remove local file
                File file = new File(path);
                if (file.exists())
                    file.delete();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dataSource.close();
        }
    }

    /**
     * Only changes opacity, not clickability: true shows share and delete fully opaque, false dims
     * them to half.
     */
    public void checkDeleteList(Boolean value) {
        if (value) {
            mBtnDelete.setAlpha(1.0f);
            mBtnShare.setAlpha(1.0f);
        } else {
            mBtnDelete.setAlpha(0.5f);
            mBtnShare.setAlpha(0.5f);
        }
    }
}
