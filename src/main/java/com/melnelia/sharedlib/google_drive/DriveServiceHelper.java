/*
 * Creates a file in a named Drive folder and then writes its content, with every network call
 * wrapped in a Task on one shared pool. createFile's task looks up a non-trashed folder with the
 * configured name, creating it under the Drive root if none exists. It then creates an empty
 * metadata-only file inside that folder and returns the new id. A later saveFile call uses that id
 * to upload the local file's content under a new name. The folder lookup and creation are
 * themselves tasks on the same pool, awaited from inside createFile's task.
 */
package com.melnelia.sharedlib.google_drive;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * A utility for performing read/write operations on Drive files via the REST API.
 */
class DriveServiceHelper {

    private static final String TAG = "DriveServiceHelper";
    private static final String FOLDER_MIME_TYPE = "application/vnd.google-apps.folder";
    private final Drive mDriveService;
    private final String mFolderName;
    // A pool, not a single thread: createFile's work waits inside it for the folder query and
    // creation. Its idle threads end after a minute.
    private final Executor mExecutor = Executors.newCachedThreadPool();

    DriveServiceHelper(String folderName, Drive driveService) {
        Log.d(TAG, "DriveServiceHelper: folderName " + folderName + " driveService " + driveService);
        mFolderName = folderName;
        mDriveService = driveService;
    }

    /**
     * The returned task succeeds even when a step fails, since CallableFileGetId catches
     * everything and yields a null id.
     */
    Task<String> createFile(UploadInfo uploadInfo) {
        Log.d(TAG, "createFile: uploadInfo " + uploadInfo);
        // The work runs on the helper's executor because call() blocks on network requests.
        return Tasks.call(mExecutor, new CallableFileGetId(uploadInfo));
    }

    private Task<String> createFolder(String folderName) {
        Log.d(TAG, "createFolder: foldername " + folderName);
        return Tasks.call(mExecutor, new CallableFileCreateFolder(folderName));
    }

    class CallableFileGetId implements Callable<String> {
        private final UploadInfo mUploadInfo;

        CallableFileGetId(UploadInfo uploadInfo) {
            Log.d(TAG, "CallableFileGetId: uploadInfo " + uploadInfo);
            mUploadInfo = uploadInfo;
        }

        @Override
        public String call() {
            Log.d(TAG, "call: ");
            String fileId = null;

            try {
                // Blocks on further pool tasks; any failure there lands in the catch below and
                // leaves the id null.
                final String folderId = createLightspeedFolderIfNeeded();
                File fileMetadata = new File()
                        .setParents(Collections.singletonList(folderId))
                        .setMimeType(mUploadInfo.type.getMimeType())
                        .setName(mUploadInfo.file.getName());
                // Only metadata is sent here, so the file starts empty; saveFile supplies the
                // content.
                fileId = mDriveService.files().create(fileMetadata).execute().getId();

            } catch (Exception e) {
                Log.e(TAG, "taskGoogleFileGetId: ", e);
            }
            return fileId;
        }
    }

    class CallableFileCreateFolder implements Callable<String> {
        private final String mFolderName;

        CallableFileCreateFolder(String folderName) {
            mFolderName = folderName;
        }

        @Override
        public String call() {
            Log.d(TAG, "CallableFileCreateFolder call: ");
            String fileId = null;

            try {
                // "root" is the Drive alias for the top of the user's My Drive.
                File fileMetadata = new File()
                        .setParents(Collections.singletonList("root"))
                        .setMimeType(FOLDER_MIME_TYPE)
                        .setName(mFolderName);
                fileId = mDriveService.files().create(fileMetadata).execute().getId();

            } catch (Exception e) {
                Log.e(TAG, "taskGoogleFileGetId: ", e);
            }
            return fileId;
        }
    }

    /**
     * Expects an id from createFile; unlike the create step, exceptions are not caught, so a
     * failed upload fails the returned task.
     */
    public Task<Void> saveFile(String id, String name, UploadInfo uploadInfo) {
        Log.d(TAG, "saveFile: name " + name + " uploadInfo " + uploadInfo);
        return Tasks.call(mExecutor, new CallableSaveFile(id, name, uploadInfo));
    }

    class CallableSaveFile implements Callable<Void> {
        private final String mFileId;
        private final String mName;
        private final UploadInfo mUploadInfo;

        CallableSaveFile(String fileId, String name, UploadInfo uploadInfo) {
            mFileId = fileId;
            mName = name;
            mUploadInfo = uploadInfo;
        }

        @Override
        public Void call() throws Exception {
            Log.d(TAG, "CallableSaveFile call: ");
            // Only the name is set on the metadata, so the update renames the file and replaces
            // its content while its folder stays the same.
            final File gdFile = new File().setName(mName);
            FileContent fileContent = new FileContent(mUploadInfo.type.getMimeType(), mUploadInfo.file);

            mDriveService.files().update(mFileId, gdFile, fileContent).execute();
            return null;
        }
    }

    /**
     * Returns the app's folder id, creates folder if it doesn't exist.
     *
     */
    private String createLightspeedFolderIfNeeded() throws Exception {
        Log.d(TAG, "createLightspeedFolderIfNeeded: ");
        String folderId = null;
        Task<FileList> query = queryFiles();
        // Tasks.await blocks this pool thread and rethrows a failed query as an
        // ExecutionException, which reaches the catch in CallableFileGetId.
        Tasks.await(query);
        FileList fileList = query.getResult();
        if (fileList != null && !fileList.getFiles().isEmpty()) {
            // If several folders share the name, the first one returned is used.
            folderId = fileList.getFiles().get(0).getId();
        }

        // Reached when the query found nothing or returned no list.
        if (folderId == null) {
            Task<String> create = createFolder(mFolderName);
            Tasks.await(create);
            folderId = create.getResult();
            // CallableFileCreateFolder turns its own errors into a null id, so null is the only
            // failure signal here.
            if (folderId == null) {
                throw new Exception("invalid folder.  id is null.");
            }
        }

        return folderId;
    }

    /**
     * Queries the Drive REST API for the folder.
     *
     */
    private Task<FileList> queryFiles() {
        Log.d(TAG, "queryFiles: ");
        return Tasks.call(mExecutor, new CallableQueryFiles());
    }

    class CallableQueryFiles implements Callable<FileList> {

        @Override
        public FileList call() throws Exception {
            Log.d(TAG, "queryFiles: call: ");
            // escape backslashes and quotes for the Drive query string
            String escapedName = mFolderName.replace("\\", "\\\\").replace("'", "\\'");
            // Matches only non-trashed folders with exactly that name in the user's Drive space,
            // so a trashed folder of the same name is not reused.
            return mDriveService.files().list()
                    .setSpaces("drive")
                    .setQ("trashed!=true and mimeType = '" + FOLDER_MIME_TYPE + "' and name = '" + escapedName + "'")
                    .execute();
        }
    }

}
