/*
 * Builds a Drive client for a signed-in account and runs a two-step upload through
 * DriveServiceHelper. The first step creates an empty file in the app's folder, and the second
 * writes the local file's content under a date-based name. Each outcome is reported back to the
 * owning MainActivity through googleDriveUploadOk or googleDriveUploadFail. Static helpers check
 * for an active connection, read the last signed-in account's email, and turn a sign-in result
 * intent into a user message.
 */
package com.melnelia.sharedlib.google_drive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.melnelia.sharedlib.ActivateApp;
import com.melnelia.sharedlib.MainActivity;
import com.melnelia.sharedlib.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class GoogleDriveUtils {

    private static final String TAG = "GoogleDriveUtils";
    private final DriveServiceHelper mDriveServiceHelper;
    private final MainActivity mParentActi;

    public GoogleDriveUtils(MainActivity parentActi, GoogleSignInAccount gdAccount) {
        mParentActi = parentActi;
        // The DRIVE_FILE scope limits the client to files this app creates or opens.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                parentActi, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(gdAccount.getAccount());
        Drive googleDriveService =
                new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName("AppName")
                        // absent by default; set it to reach another Drive server (see README)
                        .setRootUrl(System.getProperty("drive.rootUrl", Drive.DEFAULT_ROOT_URL))
                        .build();
        String folderName = parentActi.getString(R.string.google_drive_lightspeed_folder_name);
        mDriveServiceHelper = new DriveServiceHelper(folderName, googleDriveService);
    }

    public void uploadFile(final UploadInfo uploadInfo) {
        // A null argument returns without calling either activity callback.
        if (uploadInfo == null)
            return;

        // Listeners added without an executor run on the main thread, so the activity callbacks
        // arrive there; the save step starts only after the create step succeeds, nesting the
        // second listener inside the first.
        mDriveServiceHelper.createFile(uploadInfo)
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> createTask) {
                        if (createTask.isSuccessful()) {
                            Log.d(TAG, "uploadFile onComplete: success");
                            // May be null, because the helper turns its own create errors into a
                            // null id while still succeeding.
                            String fileId = createTask.getResult();
                            // Computed before saving; the file name must have the form described
                            // on convertFilenameForUpload or this call throws.
                            String name = convertFilenameForUpload(uploadInfo.file);

                            mDriveServiceHelper.saveFile(fileId, name, uploadInfo)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(
                                                Task<Void> saveTask) {
                                            Log.d(TAG, "onComplete: ");
                                            if (saveTask.isSuccessful()) {
                                                Log.d(TAG, "onComplete: success");
                                                mParentActi.googleDriveUploadOk(uploadInfo);
                                            } else {
                                                Log.e(TAG, "onComplete: failure", saveTask.getException());
                                                mParentActi.googleDriveUploadFail(uploadInfo);
                                            }
                                        }
                                    });
                        } else {
                            // Either step failing sends a single googleDriveUploadFail for the
                            // same UploadInfo.
                            Log.e(TAG, "uploadFile onComplete: failure", createTask.getException());
                            mParentActi.googleDriveUploadFail(uploadInfo);
                        }
                    }
                });
    }

    /**
     * Converts filename (which is time millis ms created) to format
     * that is more helpful when reviewing within Google Drive.
     *
     */
    private String convertFilenameForUpload(File file) {
        // Example: 1234_5.jpg keeps .jpg from the last dot, cuts at the last underscore to get
        // 1234, and formats that many milliseconds after the epoch as yyMMdd_HHmmss in the
        // device's default time zone. Without an underscore the cut is at the last dot; a name
        // with no dot, or with a non-numeric prefix, throws.
        String oldFilename = file.getName();
        String ext = oldFilename.substring(oldFilename.lastIndexOf('.'));
        String timeMillisStr = oldFilename.substring(0,
                oldFilename.lastIndexOf(oldFilename.contains("_") ? '_' : '.'));
        Date date = new Date(Long.parseLong(timeMillisStr));
        @SuppressLint("SimpleDateFormat") // this the format we want
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd_HHmmss", Locale.US);
        String name = dateFormat.format(date) + ext;
        Log.d(TAG, "convertFilenameForUpload: name " + name);
        return name;
    }

    /**
     * True when any active network reports itself connected, whatever its type; false when the
     * service or an active network is missing.
     */
    public static boolean wifiOnAndConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager != null
                && connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    public static String getUserAccountEmail(Context context) {
        GoogleSignInAccount gsiAcct = GoogleSignIn.getLastSignedInAccount(context);
        // Empty string rather than null when no account has signed in.
        return gsiAcct != null ? gsiAcct.getEmail() : "";
    }

    public static String getSigninErrorMsg(Intent data) {
        // The base message is always returned; a failed sign-in appends a reason chosen by status
        // code.
        String msg = ActivateApp.getAppString(R.string.google_signin_toast_err);

        // The Task returned from this call is always completed, no need to attach a listener.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

        try {
            // getResult rethrows a failure as ApiException; a successful result is ignored and the
            // base message alone is returned.
            task.getResult(ApiException.class);
        } catch (ApiException e) {
            switch (e.getStatusCode()) {
                case CommonStatusCodes.INVALID_ACCOUNT:
                    msg += ActivateApp.getAppString(R.string.google_signin_toast_err_account);
                    break;
                case CommonStatusCodes.NETWORK_ERROR:
                    msg += ActivateApp.getAppString(R.string.google_signin_toast_err_network);
                    break;
                default:
                    // Unlisted codes pass the numeric status code into the resource string as a
                    // format argument.
                    msg += ActivateApp.getAppString(R.string.google_signin_toast_err_other,
                            e.getStatusCode());
                    break;
            }
            Log.e(TAG, "GoogleSignIn error code: " + e.getStatusCode());
        }
        return msg;
    }

}
