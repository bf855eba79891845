package co.galveren.e2care_foodexchange.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

import co.galveren.e2care_foodexchange.CameraObj;

/**
 * Takes a photo with the device's camera app into a new file in the app's pictures folder.
 * Problems starting the camera are reported through the callback.
 */
public class CameraIntentHelper {
    private static final int REQUEST_IMAGE_CAPTURE = 2;

    private Activity mActivity;
    private CameraIntentHelperCallback mCallback;

    public CameraIntentHelper(Activity activity, CameraIntentHelperCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    /**
     * Starts ACTION_IMAGE_CAPTURE with a new JPEG_yyyyMMdd_HHmmss.jpg file as its output.
     */
    public void startCameraIntent() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mCallback.onSdCardNotMounted();
            return;
        }
        try {
            File dir = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File photo = new CameraObj(dir.getAbsolutePath()).getFile();

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
            if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
                mCallback.onCouldNotTakePhoto();
                return;
            }
            mActivity.startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        } catch (Exception e) {
            mCallback.logException(e);
            mCallback.onCouldNotTakePhoto();
        }
    }

    /**
     * Downsizes and straightens the photo in place, as CameraObj.rewrite does.
     */
    public void rewrite(File file) throws IOException {
        CameraObj camera = new CameraObj(file.getParent());
        camera.updateFile(file.getAbsolutePath());
        if (!camera.rewrite()) {
            throw new IOException("Could not rewrite " + file.getAbsolutePath());
        }
    }
}
