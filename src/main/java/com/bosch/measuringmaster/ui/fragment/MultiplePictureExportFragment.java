/*
 * Shows a dialog of the current project's photos, or only its thermal photos when the isThermal
 * argument is set, as thumbnails with checkboxes, and exports the checked ones as JPEG or PDF. One
 * boolean array, checkBoxStateHolder, holds the selection by list position, and each export path
 * walks it and reads the matching entry of thermalModelList or pictureModelList. For JPEG, normal
 * photos are rendered with their measurement overlay into new gallery files, while thermal photos
 * contribute their stored file and a paired file; all the resulting URIs go to one
 * ACTION_SEND_MULTIPLE intent. With isUploadToProcore set, JPEG export starts one upload per
 * picture path instead. PDF export starts PDFExportService and waits for a PROJECT_PDF_CREATED
 * broadcast, whose receiver is registered in onResume and removed in onPause and routes the file
 * to a viewer, mail or upload.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.DisplayMode;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.service.procore.UploadToVendorProcore;
import com.bosch.measuringmaster.service.project.PDFExportService;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.view.PictureBaseView;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.Procore.AlertDialogueUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiplePictureExportFragment extends DialogFragment implements OnClickListener {
    /**
     * Path of the last PDF reported by the PDF-created broadcast. It is static, so every instance
     * in the process shares it, and onActivityResult reads it to mail the PDF after the viewer
     * returns cancelled.
     */
    private static String filePath;
    Button btn_dialog_cancel;
    Button btn_export_jpeg;
    Button btn_export_pdf;
    TextView photoSelected;
    private LinearLayout lyt_image_items;
    PictureModel picModel;
    ArrayList pictureModelList;
    ArrayList thermalModelList;
    CheckBox checkBoxImage;
    /**
     * Selection flags by list position, read by every export path and by
     * enableDisableExportButton. They are saved to and restored from the instance state bundle.
     */
    boolean[] checkBoxStateHolder;
    private LayoutInflater mInflater;
    ProjectModel currentProject;
    ProgressDialog progress;
    /**
     * Last JPEG file written by exportJpegImage.
     */
    File file = null;
    /**
     * URIs of rendered normal JPEGs. A new list is created before each JPEG export, and
     * exportJpegImage appends one URI per picture it writes.
     */
    ArrayList<Uri> uris;
    PictureModel thermalImageModel;
    Boolean onExport = true;
    ArrayList imageList;
    private boolean isThermal = false;
    /**
     * Recomputed from checkBoxStateHolder by each call to enableDisableExportButton, and saved
     * with the instance state.
     */
    private int noOfPhotosSelected = 0;
    /**
     * Thermal export URIs. Each selected thermal picture adds two entries.
     */
    ArrayList<Uri> uriThermal = new ArrayList<Uri>();
    /**
     * Identifiers of the selected pictures, sent to PDFExportService under the key for the current
     * mode.
     */
    ArrayList<String> pdfPictureList = new ArrayList<String>();
    /**
     * Never filled here. It is passed for every PDF section that this dialog does not export.
     */
    ArrayList<String> emptyList = new ArrayList<String>();
    public static final int WALL_COLOR = Color.WHITE;
    /**
     * The three flags below are combined in onSaveInstanceState to decide whether the thumbnail
     * rows are cleared.
     */
    private boolean orientationChange = false;
    private boolean pauseCalled = false;
    private boolean exportCalled = false;
    private AppSettings appSettings;
    /**
     * Read from the arguments. uploadFileToProcore clears it after starting a PDF upload, so a
     * later PDF broadcast takes the share path.
     */
    private boolean uploadToProcore = false;
    ProcoreTargetFolderFragment procoreTargetFolderFragment;
    /**
     * Filled by setProcoreTargetFolder and passed unchanged to every upload call.
     */
    private JSONObject targetFolder = new JSONObject();

    public interface OnCheckBoxSelectionChanges {
        public void onCheckboxClick(int position);
    }

    WifiSettingsChangedListener wifiSettingsChangedListener;
    public void setWifiSettingsChangedListener(WifiSettingsChangedListener wifiSettingsChangedListener) {
        this.wifiSettingsChangedListener = wifiSettingsChangedListener;
    }
    public interface WifiSettingsChangedListener {
        void wifiSettings();
    }
    /**
     * Returns a fragment with an empty arguments bundle. Callers must put isThermal,
     * isUploadToProcore and, for uploads, targetFolder into getArguments() before the view is
     * created, because onCreateView reads them from there. Bundle.getBoolean returns false for a
     * missing key, so absent flags mean normal photos and no upload.
     */
    public static MultiplePictureExportFragment newInstance(Context context) {
        MultiplePictureExportFragment multipleExportFragment = new MultiplePictureExportFragment();
        Bundle args = new Bundle();
        multipleExportFragment.setArguments(args);
        return multipleExportFragment;
    }
    @Override
    public void onAttach(Context context) {
        // These settings supply the locale language sent with each PDF export request.
        appSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getAppSettings();
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window.requestFeature must run before the dialog's content is set, so it is the first
        // step here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Bundle bundle = getArguments();

        isThermal = bundle.getBoolean("isThermal");
        uploadToProcore = bundle.getBoolean("isUploadToProcore");
        if (uploadToProcore) {
            String targetFolderJson = bundle.getString("targetFolder");
            setProcoreTargetFolder(targetFolderJson);
        }
        // Thermal mode forces portrait. Otherwise any orientation request left by an earlier lock,
        // such as the one made in requestMultiplePictureExport, is released.
        if(isThermal)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        View root = inflater.inflate(R.layout.fragment_dialog_multiple_export, container);
        onExport = false;
        photoSelected = (TextView) root.findViewById(R.id.txt_selected_photo);
        lyt_image_items = (LinearLayout) root.findViewById(R.id.multiple_export_image_item);
        btn_dialog_cancel = (Button) root.findViewById(R.id.btn_cancel);
        btn_dialog_cancel.setOnClickListener(this);
        mInflater = LayoutInflater.from(getActivity());
        // The project has to be loaded before initData, which sizes the selection array from the
        // project's picture count.
        currentProject = getCurrentProject();
        initData();
        btn_export_jpeg = (Button) root.findViewById(R.id.btn_jpeg);
        btn_export_jpeg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exportCalled = true;

                uris = new ArrayList<>();
                uriThermal = new ArrayList<>();
                for (int i = 0; i < checkBoxStateHolder.length; i++) {
                    if (checkBoxStateHolder[i]) {
                        if (isThermal) {
                            if (thermalModelList.get(i) != null && ((PictureModel) thermalModelList.get(i)).isThermalPicture()) {
                                thermalImageModel = (PictureModel) thermalModelList.get(i);
                                exportThermalJpegImage(thermalImageModel);
                            }
                        } else {
                            if (pictureModelList.get(i) != null && !((PictureModel) pictureModelList.get(i)).isThermalPicture()) {
                                picModel = (PictureModel) pictureModelList.get(i);
                                exportJpegImage(picModel);
                            }
                        }
                    }
                }
                if (isThermal) {
                    attachMultipleJpeg(uriThermal, currentProject.getName());
                } else {
                    attachMultipleJpeg(uris, currentProject.getName());
                }
                dismiss();
            }
        });
        // Routes the JPEG button. Uploads skip rendering and send the stored picture files, while
        // the share path renders each photo first.
        btn_export_jpeg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(uploadToProcore){
                    requestMultipleJpegExportToProcore();
                }else {
                    requestMultipleJpegExport();
                }
            }
        });
        btn_export_pdf = (Button) root.findViewById(R.id.btn_pdf);
        btn_export_pdf.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                exportCalled = true;
                // This progress dialog stays up until mReceiverPDF or onPause dismisses it.
                progress = ProgressDialog.show(getActivity(), "", getActivity().getResources().getString(R.string.exporting_to_pdf), true);
                requestMultiplePictureExport();
            }
        });
        // Called before initView with every flag false, so both export buttons start dimmed and
        // the count reads 0. initView calls it again when it restores saved selections.
        enableDisableExportButton();
        initView(savedInstanceState);
        // A transparent window background lets the inflated layout draw the dialog's visible
        // shape.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return root;
    }

    /**
     * Creates new URI lists and then exports each checked position from the list for the current
     * mode. Null entries are skipped, as are entries whose thermal flag does not match the mode.
     * Normal photos are rendered and written by exportJpegImage, which appends to uris, and
     * thermal photos add two URIs each to uriThermal. One share intent then carries the list for
     * the mode, and the dialog is dismissed. For example, with positions 0 and 2 checked in
     * thermal mode, uriThermal ends with four URIs.
     */
    private void requestMultipleJpegExport() {
        exportCalled = true;
        uris = new ArrayList<>();
        uriThermal = new ArrayList<>();
        for (int i = 0; i < checkBoxStateHolder.length; i++) {
            if (checkBoxStateHolder[i]) {
                if (isThermal) {
                    if (thermalModelList.get(i) != null && ((PictureModel) thermalModelList.get(i)).isThermalPicture()) {
                        thermalImageModel = (PictureModel) thermalModelList.get(i);
                        exportThermalJpegImage(thermalImageModel);
                    }
                } else {
                    if (pictureModelList.get(i) != null && !((PictureModel) pictureModelList.get(i)).isThermalPicture()) {
                        picModel = (PictureModel) pictureModelList.get(i);
                        exportJpegImage(picModel);
                    }
                }
            }
        }
        if (isThermal) {
            attachMultipleJpeg(uriThermal, currentProject.getName());
        } else {
            attachMultipleJpeg(uris, currentProject.getName());
        }
        dismiss();
    }

    /**
     * Collects name-to-path pairs for the checked pictures, using the same filtering as
     * requestMultipleJpegExport, and then starts one upload per pair. Keys are picture names, so
     * two selected pictures with the same name keep only the later path and produce a single
     * upload. The dialog is not dismissed here and no progress dialog is shown.
     */
    private void requestMultipleJpegExportToProcore() {
        exportCalled = true;
        Map<String,String> nameAndPathPairs = new HashMap<>();
        for (int i = 0; i < checkBoxStateHolder.length; i++) {
            if (checkBoxStateHolder[i]) {
                if (isThermal) {
                    if (thermalModelList.get(i) != null && ((PictureModel) thermalModelList.get(i)).isThermalPicture()) {
                        thermalImageModel = (PictureModel) thermalModelList.get(i);
                        nameAndPathPairs.put(thermalImageModel.getName(), thermalImageModel.getPathToPicture());
                    }
                } else {
                    if (pictureModelList.get(i) != null && !((PictureModel) pictureModelList.get(i)).isThermalPicture()) {
                        picModel = (PictureModel) pictureModelList.get(i);
                        nameAndPathPairs.put(picModel.getName(),picModel.getPathToPicture());
                    }
                }
            }
        }
        for (Map.Entry<String,String> entry :
                nameAndPathPairs.entrySet()) {
            Log.d("MultiplePictureExportFragment", "Exporting Image " + entry.getKey()
            + ", at Image path " + entry.getValue());
            exportAsJpegToProcore(entry.getKey(),entry.getValue());
        }
    }
    /**
     * Spaces in the picture name become underscores, so "Wall 1" is uploaded as "Wall_1". A path
     * whose file does not exist is skipped without a message, and only a null path shows the
     * toast.
     */
    protected void exportAsJpegToProcore(String pictureName, String picturePath) {
        if (picturePath != null) {
            File jpegImage = new File(picturePath);
            if (jpegImage.exists()) {
                String fileName = pictureName.replace(' ', '_');
                UploadToVendorProcore.startActionUpload(getActivity(), fileName, picturePath, null,
                        "JPEG", targetFolder);
            }
        } else
            Toast.makeText(getActivity(),"Unable to export image",Toast.LENGTH_SHORT).show();
    }
    /**
     * Accepts the folder only when companyId, projectId and folderId are all present. It then
     * clears targetFolder and copies six keys into it. The name keys are read with get, so a
     * missing name throws JSONException, which is caught below and leaves targetFolder holding
     * only the keys copied so far. Text that is not valid JSON leaves targetFolder unchanged.
     */
    public void setProcoreTargetFolder(String targetFolderJson) {
        try {
            Log.d("Setting  procore taget folder in MultiplePictureExportFragment", targetFolderJson);
            JSONObject folder = new JSONObject(targetFolderJson);
            if (folder.has("companyId") && folder.has("projectId") && folder.has("folderId")) {
                // The existing object is cleared rather than replaced, so keys from an earlier
                // folder cannot remain next to the new ones.
                emptyJsonObject(targetFolder);
                targetFolder.put("companyId", folder.get("companyId"));
                targetFolder.put("companyName", folder.get("companyName"));
                targetFolder.put("projectId", folder.get("projectId"));
                targetFolder.put("projectName", folder.get("projectName"));
                targetFolder.put("folderId", folder.get("folderId"));
                targetFolder.put("folderName", folder.get("folderName"));
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.target_folder_selection_error), Toast.LENGTH_SHORT).show();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Removes one key per pass and takes a fresh iterator each time, so the object is never
     * changed while an iterator over it is in use. An empty object returns at once.
     */
    public void emptyJsonObject(JSONObject input) {
        while (input.length() > 0) {
            String key = input.keys().next();
            input.remove(key);
        }
    }
    /**
     * Called by mReceiverPDF once the PDF exists. The progress dialog shown here is dismissed by
     * mReceiverProcoreExport when the upload result arrives. The document name is the project name
     * with spaces replaced plus "_Picture", so "My House" becomes "My_House_Picture".
     */
    public void uploadFileToProcore(Intent intent) {
        progress = ProgressDialog.show(getActivity(), "",
                "Uploading to Procore", true);
        if (intent != null) {
            filePath = intent.getStringExtra("PDF_FILE_PATH");
            try {
                if (filePath != null) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        String fileName = currentProject.getName().replace(' ', '_') + "_Picture";
                        UploadToVendorProcore.startActionUpload(getActivity(), fileName, filePath, "",
                                "PDF", targetFolder);
                        uploadToProcore = false;
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
                }
                // Removing the sticky broadcast keeps the same PDF result from being delivered
                // again when the receivers are next registered.
                getActivity().removeStickyBroadcast(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Adds two URIs without rendering anything. The first is the stored picture, and the second is
     * a file in the images folder whose name has X.JPG replaced by Y.JPG. If the name has no
     * X.JPG, the second file keeps the picture's own name inside the images folder. The second
     * file's existence is not checked.
     */
    private void exportThermalJpegImage(PictureModel pictureModel) {
        String imageName = pictureModel.getName();
        File imageFile = new File(pictureModel.getPathToPicture());
        Uri imageFileUri = FileUtils.getFileURI(new File(imageFile.getPath()));
        uriThermal.add(imageFileUri);

        File xImageFile = new File(pictureModel.getImagesFolder() + File.separator + imageName.replace("X.JPG", "Y.JPG"));
        Uri xImageFileUri = FileUtils.getFileURI(new File(xImageFile.getPath()));
        uriThermal.add(xImageFileUri);

    }

    /**
     * Collects the identifiers of the checked, non-null pictures from the list for the current
     * mode, locks the orientation and starts the PDF service. The orientation stays as it is while
     * the service works. Below API 18, where SCREEN_ORIENTATION_LOCKED is missing, the sensor
     * variant of the current orientation is used instead, which still allows a 180 degree flip.
     */
    public void requestMultiplePictureExport() {
        pdfPictureList.clear();
        for (int i = 0; i < checkBoxStateHolder.length; i++) {
            if (checkBoxStateHolder[i]) {

                ArrayList arrayList;
                if (isThermal)
                    arrayList = thermalModelList;
                else
                    arrayList = pictureModelList;
                PictureModel pictureModel = ((PictureModel) arrayList.get(i));
                if (pictureModel != null) {
                    pdfPictureList.add(pictureModel.getIdentifier());
                }
            }
        }
        if (Build.VERSION.SDK_INT >= 18)
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
        // Every section except pictures and thermal images gets emptyList. In thermal mode the
        // selected identifiers go under SortedThermalImages, and otherwise under SortedPictures.
        Intent intent = new Intent(getActivity(), PDFExportService.class);
        intent.putExtra("ProjectID", currentProject.getIdentifier());
        intent.putExtra("SortedPlans", emptyList);
        intent.putExtra("SortedQuickSketch", emptyList);
        intent.putExtra("SORTED_WALLS", emptyList);
        intent.putExtra("SortedPictures", isThermal ? emptyList : pdfPictureList);
        intent.putExtra("SortedThermalImages", isThermal ? pdfPictureList : emptyList);
        intent.putExtra("SortedThermos", emptyList);
        intent.putExtra("MaterialCalculator",false);
        intent.putExtra("AreaCalculator", emptyList);
        intent.putExtra("SELECTED_AREAS", emptyList);
        intent.putExtra("SELECTED_NAMES", emptyList);
        intent.putExtra("notescheck",true);
        intent.putExtra("todocheck",true);
        intent.putExtra("isProjectLevelExport", false);
        intent.putExtra("language", appSettings.getLocale().getLanguage());
        // The service's result comes back as a PROJECT_PDF_CREATED broadcast, which mReceiverPDF
        // handles.
        getActivity().startService(intent);

    }


    /**
     * Looks the project up by the globally selected project id and stores it in currentProject as
     * well as returning it.
     */
    public ProjectModel getCurrentProject() {
        currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
                .getProjectById(MeasuringMasterApp.getSelectedprojID());
        return currentProject;
    }

    /**
     * Splits the project's pictures into normal and thermal lists, loading the pictures first if
     * the project has no picture list yet.
     */
    private void initData() {
        pictureModelList = new ArrayList<PictureModel>();
        thermalModelList = new ArrayList<PictureModel>();
        // The array length is the project's total picture count, taken again after the picture
        // list is loaded below. Its positions are indexes into whichever filtered, sorted list is shown,
        // and every selection loop walks the array length, not the list size.
        checkBoxStateHolder = new boolean[currentProject.getPictures().size()];

        for (int i = 0; i < currentProject.getPictures().size(); i++) {
            checkBoxStateHolder[i] = false;
        }
        if (currentProject != null) {
            if (!currentProject.hasPictureList()) {
                MeasuringMasterApp.getProjectManager(getActivity()).loadProjectPicture(currentProject, 20.0f);
                checkBoxStateHolder = new boolean[currentProject.getPictures().size()];
            }
            for (int j = 0; j < currentProject.getPictures().size(); j++) {
                if (!currentProject.getPictures().get(j).isThermalPicture()) {
                    pictureModelList.add(currentProject.getPictures().get(j));
                } else {
                    thermalModelList.add(currentProject.getPictures().get(j));
                }
            }

            // Both lists use the same comparator, so the row positions drawn by initView match the
            // positions the export loops read from these lists.
            Collections.sort(pictureModelList, PictureModel.getComparator(3));
            Collections.sort(thermalModelList, PictureModel.getComparator(3));
        }
    }

    /**
     * Inflates one row per picture in the list for the current mode and tags the image and the
     * checkbox with the row position. Tapping the image toggles that position's flag and updates
     * the checkbox to match, and tapping the checkbox copies its checked state into the flag. Both
     * paths then refresh the buttons and the count.
     */
    public void initView(Bundle savedInstanceState) {
        if (isThermal) {
            imageList = thermalModelList;
        } else {
            imageList = pictureModelList;
        }
        for (int i = 0; i < imageList.size(); i++) {
            final int selectedItem = i;
            PictureModel picModel = (PictureModel) imageList.get(selectedItem);
            View newView = mInflater.inflate(R.layout.multiple_export_list_item, lyt_image_items, false);

            final ImageView imageView = (ImageView) newView.findViewById(R.id.image_item);
            imageView.setTag(i);
            final CheckBox checkBoxImage = (CheckBox) newView.findViewById(R.id.image_preview_checkbox);
            checkBoxImage.setTag(i);
            imageView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The loop only acts when j equals this row's position, so its effect is to
                    // copy the new flag onto this row's checkbox.
                    checkBoxStateHolder[(Integer) v.getTag()] = !checkBoxStateHolder[(Integer) v.getTag()];
                    for (int j = 0; j < checkBoxStateHolder.length; j++) {
                        if (selectedItem == j) {
                            if (checkBoxStateHolder[j]) {
                                checkBoxImage.setChecked(true);
                                enableDisableExportButton();

                            } else {
                                checkBoxImage.setChecked(false);
                                enableDisableExportButton();
                            }
                        }
                    }
                }
            });
            checkBoxImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBoxStateHolder[(Integer) v.getTag()] = ((CheckBox) v).isChecked();
                    enableDisableExportButton();

                }
            });
            // The saved array replaces checkBoxStateHolder on every row, with the same contents
            // each time, and this row's checkbox is set from it. When nothing was saved, rows
            // start unchecked.
            if (savedInstanceState != null) {
                noOfPhotosSelected = savedInstanceState.getInt("SELECTED_IMAGES_COUNT");
                checkBoxStateHolder = savedInstanceState.getBooleanArray("LIST_OF_SELECTED_ITEMS_POSITION");
                if (checkBoxStateHolder != null) {
                    for (int j = 0; j < checkBoxStateHolder.length; j++) {
                        if (selectedItem == j) {
                            if (checkBoxStateHolder[j]) {
                                checkBoxImage.setChecked(true);
                                enableDisableExportButton();

                            } else {
                                checkBoxImage.setChecked(false);
                                enableDisableExportButton();
                            }
                        }
                    }
                }
            }
                if (isThermal) {
                    // Thermal thumbnails decode the full stored file, while normal thumbnails come
                    // from createPictureThermoImage. A null model gives an empty image view.
                    Bitmap bitmap = BitmapFactory.decodeFile(((PictureModel) imageList.get(selectedItem)).getPathToPicture());
                    imageView.setImageBitmap(bitmap);

                } else {
                    Bitmap bitmap = picModel != null ? picModel.createPictureThermoImage(getActivity()) : null;
                    imageView.setImageBitmap(bitmap);
                }
                newView.setTag(selectedItem);
                lyt_image_items.addView(newView);
        }

    }

    /**
     * Counts the set flags. Both export buttons are dimmed to half alpha and made unclickable when
     * the count is zero, and restored otherwise. The label uses the plural string only above one,
     * so 3 shows "3  " followed by photos_selected, while 0 and 1 use photo_selected.
     */
    private void enableDisableExportButton() {
        noOfPhotosSelected = 0;
        boolean itemSelected = false;
        for (int i = 0; i < checkBoxStateHolder.length; i++) {
            if (checkBoxStateHolder[i]) {
                itemSelected = true;
                noOfPhotosSelected++;
            }
        }

        if (itemSelected) {
            btn_export_pdf.setClickable(true);
            btn_export_pdf.setAlpha(1f);
            btn_export_jpeg.setClickable(true);
            btn_export_jpeg.setAlpha(1f);
        } else {
            btn_export_pdf.setAlpha(.5f);
            btn_export_pdf.setClickable(false);
            btn_export_jpeg.setAlpha(.5f);
            btn_export_jpeg.setClickable(false);
        }
        String photo = "";
        if (noOfPhotosSelected > 1) {
            photo = getString(R.string.photos_selected);
        } else {
            photo = getString(R.string.photo_selected);

        }
        photoSelected.setText(noOfPhotosSelected + "  " + photo);

    }


    /**
     * Renders one normal photo with its measurement overlay and writes it as a JPEG in the app's
     * folder under the public Pictures directory. On success it appends the file's URI to uris.
     * The export unit follows the app unit unless the export settings were changed by the user.
     */
    private File exportJpegImage(PictureModel pictureModel) {
        appSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getAppSettings();
        ExportSettings exportSettings =
                MeasuringMasterApp.getSettingsManager(getActivity()).getExportSettings();
        if (!exportSettings.isSettingsModified()) {
            exportSettings.setUnit(appSettings.getUnit());
        }

        Path pictureDrawingPath = new Path();
        Matrix matrix = new Matrix();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas exportCanvas = new Canvas();
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        int currentMode = -1;
        pictureModel.calculatePictureBoundsAndPath(pictureDrawingPath, true);
        int deviceWidth = 0;
        int deviceHeight = 0;

        // The canvas takes its shape from the display metrics. On tablets, the width takes the
        // larger metric when isLandscape holds together with a 0 or 180 rotation, or fails
        // together with a 90 or 270 rotation. In every other case, and always on phones, the width
        // takes the smaller metric, so 1920 by 1080 metrics give a 1080 by 1920 canvas.
        if (DeviceUtils.isTablet(getActivity())) {
            currentMode = MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay().getRotation();
            //If tab is kept in landscape
            if ((DeviceUtils.isLandscape(getActivity()) && (currentMode == Surface.ROTATION_0 || currentMode == Surface.ROTATION_180))
                    || (!DeviceUtils.isLandscape(getActivity()) && (currentMode == Surface.ROTATION_90 || currentMode == Surface.ROTATION_270))) {
                if (metrics.widthPixels > metrics.heightPixels) {
                    deviceWidth = metrics.widthPixels;
                    deviceHeight = metrics.heightPixels;
                } else {
                    deviceWidth = metrics.heightPixels;
                    deviceHeight = metrics.widthPixels;
                }

            } else {
                if (metrics.widthPixels < metrics.heightPixels) {
                    deviceWidth = metrics.widthPixels;
                    deviceHeight = metrics.heightPixels;
                } else {
                    deviceWidth = metrics.heightPixels;
                    deviceHeight = metrics.widthPixels;
                }

            }
        } else {
            if (metrics.widthPixels < metrics.heightPixels) {
                deviceWidth = metrics.widthPixels;
                deviceHeight = metrics.heightPixels;
            } else {
                deviceWidth = metrics.heightPixels;
                deviceHeight = metrics.widthPixels;
            }
        }

        Bitmap fullBitmap = Bitmap.createBitmap(deviceWidth, deviceHeight, Bitmap.Config.ARGB_8888);
        exportCanvas.drawColor(WALL_COLOR);

        //Draw Image into a canvas and save it as a jpeg.
        exportCanvas.setBitmap(fullBitmap);
        Bitmap bitmap = BitmapFactory.decodeFile(pictureModel.getPathToPicture());
        if (bitmap != null) {
            int imageWidth = bitmap.getWidth();
            int imageHeight = bitmap.getHeight();

            //Getting Scale factor based on whether to fit the image to width or to height.
            float scaleFactor = Math.min((float) deviceWidth / (float) imageWidth, (float) deviceHeight / (float) imageHeight);

            //Scaling up the image by scale factor to get the scaled up width and height of the image.
            float scaledWidth = scaleFactor * imageWidth;
            float scaledHeight = scaleFactor * imageHeight;

            //Getting top and left points to keep image centered on the view.
            float left = ((float) deviceWidth - scaledWidth) / 2f;
            float top = ((float) deviceHeight - scaledHeight) / 2f;
            RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

            exportCanvas.save();

            //Drawing an image on the rectangle holding the bitmap
            exportCanvas.drawColor(WALL_COLOR);
            exportCanvas.drawBitmap(bitmap, null, targetRect, null);
            exportCanvas.restore();
            pictureDrawingPath.transform(matrix);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(0xFFFAE42A);
            if (DeviceUtils.isTablet(getActivity())) {
                paint.setStrokeWidth(8.0f);
            } else
                paint.setStrokeWidth(5.0f);

            //Draw measurment lines on the picture
            PictureBaseView pictureBaseView = new PictureBaseView(getActivity());
            pictureBaseView.setPlan(pictureModel);
            pictureBaseView.setExportSettings(exportSettings);
            pictureBaseView.setDisplayMode(DisplayMode.Export);
            pictureBaseView.setJpegExport(true);
            pictureBaseView.setActionMode(PlanActionMode.Draw);
            pictureBaseView.setRotation(0f);
            pictureBaseView.setDrawImageFlag(true);
            pictureBaseView.draw(exportCanvas);

            //Drawing on the full canvas, so as to include draftview dimensions as well.
            Matrix bmMatrix = new Matrix();
            Canvas drawCanvas = new Canvas(fullBitmap);

            // The saved JPEG is this crop of the canvas's top-left region, sized to the picture's
            // draft view. Bitmap.createBitmap throws IllegalArgumentException if that size exceeds
            // the canvas.
            Bitmap imageWithLines = Bitmap.createBitmap(fullBitmap, 0, 0, pictureModel.getDraftViewWidth(), pictureModel.getDraftViewHeight(), bmMatrix, true);

            //Draw original bitmap with the lines
            drawCanvas.drawBitmap(imageWithLines, null, targetRect, new Paint());

            try {

                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File dir = new File(path, getResources().getString(R.string.app_name));
                if (!dir.exists())
                    dir.mkdirs();
                // A random UUID is appended directly after the picture name, with no separator, so
                // repeated exports never overwrite an earlier file.
                file = new File(dir, currentProject.getName() + "_" + pictureModel.getName() + UUID.randomUUID().toString() + ".jpeg");
                FileOutputStream outputStream = new FileOutputStream(file);
                // JPEG quality is 70 on the 0 to 100 scale.
                imageWithLines.compress(Bitmap.CompressFormat.JPEG, 70, outputStream);
                outputStream.flush();
                outputStream.close();
                //Refreshes the image gallery

                if (Build.VERSION.SDK_INT >= 19) {
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    getActivity().sendBroadcast(mediaScanIntent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory()
                                    + file));
                    getActivity().sendBroadcast(intent);
                }
                progress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each rendered picture adds one URI, in selection order, to the list that
            // attachMultipleJpeg later shares.
            file = new File(file.getPath());
            Uri imageFileUri = FileUtils.getFileURI(file);
            uris.add(imageFileUri);
        }
        return null;
    }



    /**
     * Both receivers are registered here and unregistered in onPause, and that pairing must stay
     * balanced. A PDF or upload result is only handled while the dialog is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        pauseCalled = false;
        registerAppReceiver(mReceiverPDF, new IntentFilter("PROJECT_PDF_CREATED"));
        registerAppReceiver(mReceiverProcoreExport, new IntentFilter("PROCORE_UPLOAD_RESULT"));
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 a runtime receiver is registered as not exported, so only broadcasts sent
        // inside this app reach it. Older versions ignore that flag and require the app's signature
        // permission instead.
        if (Build.VERSION.SDK_INT >= 33) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter, ConstantsUtils.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    /**
     * Any progress dialog is dismissed here, because the broadcast that would normally dismiss it
     * cannot reach an unregistered receiver.
     */
    @Override
    public void onPause() {
        super.onPause();
        pauseCalled = true;
        if (progress != null)
        progress.dismiss();
        getActivity().unregisterReceiver(mReceiverPDF);
        getActivity().unregisterReceiver(mReceiverProcoreExport);
    }

    /**
     * Saves the count and the flag array for initView to restore. The first check always leaves
     * orientationChange true, so the block below depends only on exportCalled. When no export was
     * started, the rows are removed if onPause has not yet run, and both flags are reset. After an
     * export, exportCalled stays true.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!orientationChange)
            orientationChange = true;
        outState.putInt("SELECTED_IMAGES_COUNT", noOfPhotosSelected);
        outState.putBooleanArray("LIST_OF_SELECTED_ITEMS_POSITION", checkBoxStateHolder);
        if (!exportCalled && orientationChange) {
            if (!pauseCalled) {
                lyt_image_items.removeAllViews();
            }
            exportCalled = false;
            orientationChange = false;
        }
    }

    /**
     * Handles the upload result. It dismisses the progress dialog and shows an alert whose message
     * begins with the document name, so a "My House" project gives "Document titled
     * My_House_Picture" followed by the reported message.
     */
    private final BroadcastReceiver mReceiverProcoreExport = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            if ("PROCORE_UPLOAD_RESULT".equals(intent.getAction())) {

                if (intent != null) {
                    String successFailureMsgTitle = intent.getStringExtra("PROCORE_UPLOAD_RESULT");
                    String successFailureMsg = intent.getStringExtra("PROCORE_UPLOAD_RESULT_MESSAGE");
                    AlertDialogueUtil.displayAlertDialogue(getActivity(), successFailureMsgTitle,
                            "Document titled " + currentProject.getName().replace(' ', '_') + "_Picture" + successFailureMsg);
                }
            } else {
                Toast.makeText(getActivity(), R.string.export_to_procore_error, Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Handles the PDF service result. A created PDF goes to upload or to sharing depending on
     * uploadToProcore, and any other action dismisses the progress dialog and shows the error
     * toast.
     */
    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                if (intent != null) {
                    if (uploadToProcore) {
                        uploadFileToProcore(intent);
                    } else {
                        handleShareFileCreated(intent);
                    }
                }
            } else {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                Toast.makeText(getActivity(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Records the PDF path in the static filePath and opens the file in a PDF viewer if one
     * resolves, using request code 10 and a read grant from API 24. If no viewer resolves, it
     * shows a toast and goes straight to the mail share. A reported path whose file is missing
     * does nothing beyond removing the broadcast.
     */
    void handleShareFileCreated(Intent intent) {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        if (intent != null) {
            filePath = intent.getStringExtra("PDF_FILE_PATH");
            try {
                if (filePath != null) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        PackageManager manager = getActivity().getPackageManager();
                        Intent openFile = new Intent(Intent.ACTION_VIEW);
                        openFile.setType("application/pdf");
                        List<ResolveInfo> list = manager.queryIntentActivities(openFile, PackageManager.MATCH_DEFAULT_ONLY);
                        int size = list.size();
                        if (size > 0) {
                            Uri uri = FileUtils.getFileURI(file);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                openFile.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }
                            openFile.setDataAndType(uri, "application/pdf");
                            startActivityForResult(openFile, 10);

                        } else {
                            Toast.makeText(getActivity(), R.string.pdf_preview_not_present, Toast.LENGTH_LONG).show();
                            exportPdfViaMail(filePath, currentProject.getName());
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
                }
                getActivity().removeStickyBroadcast(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A cancelled result for request 10 mails the PDF at the stored path. Any other result shows
     * the error toast. Every result dismisses the dialog.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10 && resultCode == Activity.RESULT_CANCELED){
            if (MultiplePictureExportFragment.filePath != null){
                exportPdfViaMail(MultiplePictureExportFragment.filePath, currentProject.getName());
            }
        } else{
            Toast.makeText(getActivity(), getActivity().getString(R.string.pdf_create_error)+
                    "ActivityResult", Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }

    /**
     * Sends a single-file list through ACTION_SEND_MULTIPLE with the project name as subject.
     * FLAG_ACTIVITY_NEW_TASK is set on the intent.
     */
    protected void exportPdfViaMail(String pdfName, String currentProjectName) {
        File file = new File(pdfName);
        ArrayList<Uri> uris = new ArrayList<>();
        Uri imageFileUri = FileUtils.getFileURI(file);

        uris.add(imageFileUri);
        String type = "text/html";
        Intent mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, currentProjectName);
        mailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mailIntent.putExtra(Intent.EXTRA_STREAM, uris);
        mailIntent.setType(type);
        startActivity(mailIntent);
    }

    /**
     * Shares the whole URI list in one intent with the project name as subject. Unlike
     * exportPdfViaMail, it sets no task flag.
     */
    protected void attachMultipleJpeg(ArrayList<Uri> uriList, String currentProjectName) {
        String type = "text/html";
        Intent mailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        mailIntent.setType(type);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, currentProjectName);
        mailIntent.putExtra(Intent.EXTRA_STREAM, uriList);
        startActivity(mailIntent);
    }

    /**
     * Both the cancel button and the wifi cancel id simply dismiss the dialog. Other ids are
     * ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.btn_cancel:
                dismiss();
                break;
            case R.id.cancel_wifi_connect:
                dismiss();
                break;
        }

    }

}
