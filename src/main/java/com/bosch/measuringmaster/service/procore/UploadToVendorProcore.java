/*
 * Uploads an exported file to a chosen company, project and folder as a background intent service,
 * and reports the outcome as a broadcast. Callers use startActionUpload, which packs the file
 * name, paths, export type and a JSON target folder into intent extras. onHandleIntent then
 * unpacks them on the worker thread and calls handleActionUpload. That method builds a multipart
 * form from the target folder fields, attaches the file with a media type chosen by export type,
 * and posts it asynchronously with a bearer token read from shared preferences. Each outcome is
 * then sent through broadcastIntent with the same action.
 */
package com.bosch.measuringmaster.service.procore;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.bosch.measuringmaster.utils.Procore.ProcoreOAuthUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadToVendorProcore extends IntentService {

    /**
     * Action string matched in onHandleIntent; intents carrying any other action are ignored.
     */
    private static final String ACTION_UPLOAD = "com.bosch.measuringmaster.service.procore.action.UPLOAD";

    /**
     * Extra keys written by startActionUpload and read back by onHandleIntent; both sides must use
     * the same key or the value arrives as null.
     */
    private static final String FILE_NAME       = "com.bosch.measuringmaster.service.procore.extra.FILE_NAME";
    private static final String FILE_PATH       = "com.bosch.measuringmaster.service.procore.extra.FILE_PATH";
    private static final String FILE_RAW_CONTENT_PATH   = "com.bosch.measuringmaster.service.procore.extra.FILE_RAW_CONTENT_PATH";
    private static final String FILE_EXPORT_TYPE   = "com.bosch.measuringmaster.service.procore.extra.FILE_EXPORT_TYPE";
    private static final String FILE_TARGET_FOLDER   = "com.bosch.measuringmaster.service.procore.extra.FILE_TARGET_FOLDER";

    /**
     * Built once per service instance from getBackendUrl() at the time the instance is created.
     */
    private final String upload_url = ProcoreOAuthUtil.getBackendUrl() + "/document/multipart/unversioned";

    public UploadToVendorProcore() {
        // The name passed to IntentService is used for its worker thread.
        super("UploadToVendorProcore");
    }

    /**
     * Starts this service to perform action UPLOAD with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionUpload(Context context, String filename, String filePath,
                                         String rawContentPath, String exporttype, JSONObject targetfolder) {

        Intent intent = new Intent(context, UploadToVendorProcore.class);
        intent.setAction(ACTION_UPLOAD);

        intent.putExtra(FILE_NAME, filename);
        intent.putExtra(FILE_PATH, filePath);
        intent.putExtra(FILE_RAW_CONTENT_PATH, rawContentPath);
        intent.putExtra(FILE_EXPORT_TYPE, exporttype);
        // targetfolder must be non-null; it is serialised to a string so it can travel as an extra
        // and is parsed back into a JSONObject in handleActionUpload.
        intent.putExtra(FILE_TARGET_FOLDER, targetfolder.toString());

        // If an upload is already running, this intent waits in the IntentService queue, and
        // queued intents are handled one at a time.
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_UPLOAD.equals(action)) {

                final String file_name = intent.getStringExtra(FILE_NAME);
                final String file_path = intent.getStringExtra(FILE_PATH);
                final String file_raw_content_path = intent.getStringExtra(FILE_RAW_CONTENT_PATH);
                final String export_type = intent.getStringExtra(FILE_EXPORT_TYPE);
                final String targetFolder = intent.getStringExtra(FILE_TARGET_FOLDER);

                // Below KitKat the upload is skipped without any broadcast, so listeners receive
                // no result at all.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    handleActionUpload(file_name, file_path, file_raw_content_path, export_type, targetFolder);
                }
            }
        }
    }

    private void handleActionUpload(String filename, String filePath, String rawContentPath,
                                    String exportType, String targetFolder) {

        // Both lookups call equals on exportType, so a null export type throws here; an export
        // type other than PDF, JPEG or XLS gives null for both.
        String file_content_type = getFileType(exportType);
        MediaType _MEDIA_TYPE = getMediaType(exportType);

        File file = new File(filePath);

        // Long timeouts (300 s connect and write, 400 s read) leave room for large files on slow
        // connections.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(300, TimeUnit.SECONDS)
                .writeTimeout(300, TimeUnit.SECONDS)
                .readTimeout(400, TimeUnit.SECONDS).build();

        final JSONObject fileDestination;

        if (targetFolder != null) {
            try {
                // A malformed string throws JSONException, which is caught below and reported as
                // an incorrect target folder.
                fileDestination = new JSONObject(targetFolder);

                // getString throws JSONException when a key is absent, so all six keys must be
                // present for the upload to proceed.
                String companyId = fileDestination.getString("companyId");
                String companyName = fileDestination.getString("companyName");
                String projectId = fileDestination.getString("projectId");
                String projectName = fileDestination.getString("projectName");
                String folderId = fileDestination.getString("folderId");
                String folderName = fileDestination.getString("folderName");

                if (companyId == null || projectId == null || folderId == null) {
                    broadcastIntent("PROCORE_UPLOAD_RESULT",
                            "Export to Procore",
                            " failed to upload (Incorrect target folder)");
                    return;
                }

                // The form carries the destination ids and names, the file name, the export type
                // as fileContentType, and the file itself under fileContent.
                MultipartBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("vendor","Procore")
                        .addFormDataPart("companyId",companyId)
                        .addFormDataPart("projectId",projectId)
                        .addFormDataPart("parentFolderId",folderId)
                        .addFormDataPart("companyName",companyName)
                        .addFormDataPart("projectName",projectName)
                        .addFormDataPart("parentFolderName",folderName)
                        .addFormDataPart("fileName",filename)
                        .addFormDataPart("fileContentType",file_content_type)
                        .addFormDataPart("fileContent", filename, RequestBody.create
                                (_MEDIA_TYPE, file))
                        .build();

                // The company id is sent both as a header and as a form field; the token comes
                // from getAuthorizationHeader.
                Request request = new Request.Builder()
                        .addHeader("Authorization", getAuthorizationHeader())
                        .addHeader("Procore-Company-Id", companyId)
                        .addHeader("Content-Type", "multipart/form-data")
                        .url(upload_url)
                        .post(requestBody)
                        .build();

                Log.d("UploadToVendorProcore","POST to Measureon backend at URL " + upload_url);


                // enqueue returns at once, so onHandleIntent finishes before the response arrives;
                // the callbacks run later on OkHttp's own threads.
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Network errors, timeouts and cancellation end here and are reported as a
                        // plain failure.
                        Log.d("UploadToVendorProcore","POST to Procore failure response: " + e.getMessage());
                        broadcastIntent("PROCORE_UPLOAD_RESULT",
                                "Export to Procore",
                                " failed to upload");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Reading the body consumes and closes it; its content is not used.
                        response.body().string();

                        // Only a 200 or 201 status counts as success, so another 2xx such as 204
                        // is reported as a failure.
                        if (isResponseSuccessful(response)) {
                            try {
                                Log.d("UploadToVendorProcore","POST to Procore successful (Response Code): " + response.code());
                                broadcastIntent("PROCORE_UPLOAD_RESULT",
                                        "Export to Procore",
                                        " successfully uploaded");
                            } catch(Exception e) {
                                broadcastIntent("PROCORE_UPLOAD_RESULT",
                                        "Export to Procore",
                                        " failed to upload");
                                e.printStackTrace();
                            }
                        } else {
                            Log.d("UploadToVendorProcore","POST to Procore failed (Response Code): " + response.code());
                            broadcastIntent("PROCORE_UPLOAD_RESULT",
                                    "Export to Procore",
                                    " failed to upload");
                        }
                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
                // Parse or missing-key errors for the target folder give the same message as the
                // earlier id check.
                broadcastIntent("PROCORE_UPLOAD_RESULT",
                        "Export to Procore",
                        " failed to upload (Incorrect target folder)");
            }
        } else {
            // A missing FILE_TARGET_FOLDER extra is reported separately from a malformed one.
            broadcastIntent("PROCORE_UPLOAD_RESULT",
                    "Export to Procore",
                    " failed to upload (Empty target folder) ");
        }
    }

    /**
     * Requires isSuccessful (a 2xx code) and also a code of exactly 200 or 201.
     */
    private boolean isResponseSuccessful(Response response) {
        if (response.isSuccessful() &&
                (response.code() == 200 || response.code() == 201)) {
            return true;
        }

        return false;
    }

    /**
     * Sends an implicit broadcast whose action is also used as the extra key for the result type;
     * the extras are added only for a non-null message.
     */
    private void broadcastIntent(String action, String resultType, String message) {
        Intent myIntent = new Intent();
        myIntent.setAction(action);

        if (message != null) {
            myIntent.putExtra("PROCORE_UPLOAD_RESULT", resultType);
            myIntent.putExtra("PROCORE_UPLOAD_RESULT_MESSAGE", message);
        }
        sendBroadcast(myIntent);
    }

    /**
     * Returns the last segment after splitting on '/' and logs each segment; for example
     * "a/b/c.pdf" gives "c.pdf".
     */
    private String getFileNameFromFilePath(String filePath) {
        String[] fileNameParts = filePath.split("/");

        for (int i=0; i<fileNameParts.length; i++) {
            Log.d("UploadToVendorProcore",fileNameParts[i]);
        }

        return fileNameParts[fileNameParts.length-1];
    }

    /**
     * If no token is stored, the default empty string leaves the header as "Bearer " with nothing
     * after it.
     */
    public String getAuthorizationHeader() {
        SharedPreferences prefs = getApplicationContext().
                getSharedPreferences("procore_authtoken", MODE_PRIVATE);

        return "Bearer " + prefs.getString("accessToken", "");
    }

    /**
     * The three known export types are returned unchanged, and any other type gives null; the
     * result is sent as the fileContentType form field.
     */
    private String getFileType(String exportType) {
        if (exportType.equals("PDF")) {
            return "PDF";
        } else if (exportType.equals("JPEG")) {
            return "JPEG";
        } else if (exportType.equals("XLS")) {
            return "XLS";
        } else {
            return null;
        }
    }

    /**
     * Chooses the media type for the file part for the three known export types; any other type
     * gives null.
     */
    private MediaType getMediaType(String exportType) {
        if (exportType.equals("PDF")) {
            return MediaType.parse("application/pdf");
        } else if (exportType.equals("JPEG")) {
            return MediaType.parse("image/jpeg");
        } else if (exportType.equals("XLS")) {
            return MediaType.parse("message/rfc822");
        } else {
            return null;
        }
    }
}
