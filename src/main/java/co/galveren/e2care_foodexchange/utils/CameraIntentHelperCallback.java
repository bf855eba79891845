/*
 * Callbacks through which a camera helper reports a found photo's URI and rotation, asks for a
 * photo's deletion, and signals failures or exceptions.
 */
package co.galveren.e2care_foodexchange.utils;

import android.net.Uri;

import java.util.Date;

/**
 * Results of CameraIntentHelper.
 */
public interface CameraIntentHelperCallback {
    void onPhotoUriFound(Date dateCameraIntentStarted, Uri photoUri, int rotateXDegrees);

    void deletePhotoWithUri(Uri photoUri);

    void onSdCardNotMounted();

    void onCanceled();

    void onCouldNotTakePhoto();

    void onPhotoUriNotFound();

    void logException(Exception e);
}
