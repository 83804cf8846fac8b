/*
 * Lets the user pick pictures of the current project from a checkbox list and export them as a
 * PDF, as shareable JPEG files, or as uploads to a Procore folder. The intent extra "isThermal"
 * chooses whether the thermal or the ordinary pictures are listed, and "isUploadToProcore"
 * switches the JPEG and PDF paths from local sharing to uploading. Selection lives in
 * checkBoxStateHolder, indexed by list position and read by every export path. PDF creation runs
 * in PDFExportService and reports back through a broadcast, which mReceiverPDF routes to a viewer
 * or to the upload. Receivers are registered in onResume and unregistered in onPause.
 */
package com.bosch.measuringmaster.ui.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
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
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.view.PictureBaseView;
import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.Procore.AlertDialogueUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MultiplePictureExportActivity extends AbstractBaseActivity {

    Button cancel;
    ProjectModel currentProject;
    File file = null;
    private static String filePath;
    Button export_pdf;
    Button export_jpeg;
    TextView photoSelected;
    private LinearLayout lyt_image_items;
    private LayoutInflater mInflater;
    ArrayList imageList;
    CheckBox checkBoxImage;
    /**
     * One flag per list position, set by the row listeners in initView and read by every export
     * method; sized in initData from the project's full picture count.
     */
    boolean[] checkBoxStateHolder;
    ArrayList thermalModelList;
    ArrayList pictureModelList;
    public static final int WALL_COLOR = Color.WHITE;
    PictureModel picModel;
    PictureModel thermalImageModel;
    /**
     * Collects the URIs of JPEG files written by exportJpegImage during one ordinary-picture
     * export run.
     */
    ArrayList<Uri> uris;
    /**
     * Starts true, is set to false once the layout is built in onCreate, and is set back to true
     * in onResume.
     */
    Boolean onExport = true;
    private boolean isThermal = false;
    private int noOfPhotosSelected = 0;
    /**
     * Collects two URIs per selected thermal picture, the picture itself and its companion file,
     * during one thermal export run.
     */
    ArrayList<Uri> uriThermal = new ArrayList<>();
    ProgressDialog progress;
    /**
     * Holds the chosen upload destination with the keys companyId, companyName, projectId,
     * projectName, folderId and folderName, as filled by setProcoreTargetFolder.
     */
    private JSONObject targetFolder = new JSONObject();
    private boolean uploadToProcore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without storage permission the layout is never built, so the fields that later callbacks
        // use stay unset; onPause and onResume check the same permission so they skip their work
        // in this case.
        if (!DeviceUtils.checkStoragePermission(this)) {
            restartActivity(this);
        } else {

            setContentView(R.layout.multiple_picture_export);
            setupActionBar(true, ConstantsUtils.DEFAULT_HEADER);
            setActionBarMode(27);
            setTitle(this.getResources().getString(R.string.export));
            // Marks the activity as set up; onResume sets this back to true.
            onExport = false;

            photoSelected = (TextView) findViewById(R.id.txt_selected_photo);
            cancel = (Button) findViewById(R.id.btn_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            mInflater = LayoutInflater.from(this);
            currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
                    .getProjectById(MeasuringMasterApp.getSelectedprojID());
            // Locks portrait while the list is built; onResume later switches to sensor portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            imageList = new ArrayList();
            isThermal = getIntent().getBooleanExtra("isThermal", false);
            uploadToProcore = getIntent().getBooleanExtra("isUploadToProcore", false);
            // The target folder is parsed before any export can run, so an upload started later
            // always reads a filled or emptied targetFolder.
            if (uploadToProcore) {
                setProcoreTargetFolder(getIntent().getStringExtra("targetFolder"));
            }
            // initData must run before initView, because initView reads the picture lists and the
            // selection array that initData creates.
            initData();
            initView();

            export_jpeg = (Button) findViewById(R.id.btn_jpeg);
            export_jpeg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    uris = new ArrayList<Uri>();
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
                        exportAsJpeg(uriThermal, currentProject.getName());
                    } else
                        exportAsJpeg(uris, currentProject.getName());

                    closeSoftKeyboard();
                }
            });
            // Chooses the JPEG path when the button is tapped: each selected picture is uploaded
            // as its own file when the activity was opened for upload, and otherwise the pictures
            // are written and shared locally.
            export_jpeg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (uploadToProcore) {
                        requestMultipleJpegExportToProcore();
                    } else {
                        requestMultipleJpegExport();
                    }
                }
            });

            export_pdf = (Button) findViewById(R.id.btn_pdf);
            export_pdf.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The dialog stays up until mReceiverPDF or onPause dismisses it.
                    progress = ProgressDialog.show(MultiplePictureExportActivity.this, "", getApplicationContext().getResources().getString(R.string.exporting_to_pdf), true);
                    requestMultiplePictureExport();
                    closeSoftKeyboard();
                }
            });
            // Runs once after the buttons exist so they start greyed out with a count of 0.
            enableDisableExportButton();
        }
    }

    /**
     * Adds two URIs for one thermal picture: its own file, and a companion in the same images
     * folder whose name swaps "X.JPG" for "Y.JPG", for example "IMG_0001X.JPG" gives
     * "IMG_0001Y.JPG". The companion's existence is not checked.
     */
    private void exportThermalJpegImage(PictureModel thermalImage) {
        String thermalImageCompanionName;
        String name = thermalImage.getName();
        File thermalImageFile = new File(thermalImage.getPathToPicture());
        Uri uri = FileUtils.getFileURI(new File(thermalImageFile.getPath()));
        uriThermal.add(uri);

        File thermalImageCompanion = new File(thermalImage.getImagesFolder() + "/" + (thermalImageCompanionName = name.replace("X.JPG", "Y.JPG")));
        Uri uri1 = FileUtils.getFileURI(new File(thermalImageCompanion.getPath()));
        uriThermal.add(uri1);

    }

    /**
     * Renders one ordinary picture with its drawn overlay into a screen-sized bitmap, writes it as
     * a JPEG under the public Pictures folder in a subfolder named after the app, and appends its
     * URI to uris. The caller must create uris first, as requestMultipleJpegExport does.
     */
    private File exportJpegImage(PictureModel picModel) {
        ExportSettings exportSettings = MeasuringMasterApp.getSettingsManager(this).getExportSettings();
        // Unless the user changed the export settings, the export uses the app's current measuring
        // unit.
        if (!exportSettings.isSettingsModified()) {
            exportSettings.setUnit(appSettings.getUnit());
        }
        Bitmap bitmap;
        Path planPath = new Path();
        Matrix matrix = new Matrix();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas canvas = new Canvas();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        boolean fitToCanvas = true;
        PictureModel activePlanTemp = picModel;
        activePlanTemp.calculatePictureBoundsAndPath(planPath, fitToCanvas);
        int width_bitmap;
        int height_bitmap;
        // Picks a portrait-shaped or landscape-shaped canvas from the display size: phones always
        // get portrait (narrow side as width); tablets get portrait only when exactly one of
        // "configuration is landscape" and "rotation is 0 or 180" holds, and landscape otherwise.
        if (DeviceUtils.isTablet(getApplicationContext())) {
            Display display = MeasuringMasterApp.getActivity().getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            // With rotation always one of the four values, this is true for landscape at 90/270 or
            // portrait at 0/180; for example a tablet reporting landscape at ROTATION_0 falls to
            // the landscape branch below.
            if (!(DeviceUtils.isLandscape(getApplicationContext()) && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) && (DeviceUtils.isLandscape(getApplicationContext()) || (rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270))) {
                if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
                    width_bitmap = displayMetrics.widthPixels;
                    height_bitmap = displayMetrics.heightPixels;
                } else {
                    width_bitmap = displayMetrics.heightPixels;
                    height_bitmap = displayMetrics.widthPixels;
                }
            } else if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
                width_bitmap = displayMetrics.widthPixels;
                height_bitmap = displayMetrics.heightPixels;
            } else {
                width_bitmap = displayMetrics.heightPixels;
                height_bitmap = displayMetrics.widthPixels;
            }
        } else {
            if (displayMetrics.widthPixels < displayMetrics.heightPixels) {
                width_bitmap = displayMetrics.widthPixels;
                height_bitmap = displayMetrics.heightPixels;
            } else {
                width_bitmap = displayMetrics.heightPixels;
                height_bitmap = displayMetrics.widthPixels;
            }
        }

        bitmap = Bitmap.createBitmap(width_bitmap, height_bitmap, Bitmap.Config.ARGB_8888);
        canvas.drawColor(WALL_COLOR);
        canvas.setBitmap(bitmap);
        // Decodes the full-size picture; if decoding fails, no file is written and the picture is
        // skipped silently.
        Bitmap newBitmap = BitmapFactory.decodeFile(picModel.getPathToPicture());


        if (newBitmap != null) {
            int imageWidth = newBitmap.getWidth();
            int imageHeight = newBitmap.getHeight();

            // Fits the picture inside the canvas keeping its aspect ratio and centres it; for a
            // 1080x1920 canvas and a 4000x3000 picture, scale is min(0.27, 0.64)=0.27, giving
            // 1080x810 with dx=0 and dy=(1920-810)/2=555.
            float scaleWidth = (float) width_bitmap / (float) imageWidth;
            float scaleHeight = (float) height_bitmap / (float) imageHeight;
            float scale = Math.min(scaleWidth, scaleHeight);

            float scaledWidth = scale * imageWidth;
            float scaledHeight = scale * imageHeight;
            float dx = (width_bitmap - scaledWidth) / 2;
            float dy = (height_bitmap - scaledHeight) / 2;
            RectF dstRect = new RectF(dx, dy, scaledWidth + dx, scaledHeight + dy);

            /**
             * Save the original state of the canvas so we can restore this later
             */
            canvas.save();
            /**
             *Set the plan to be drawn in wall color
             */
            canvas.drawColor(WALL_COLOR);
            canvas.drawBitmap(newBitmap, null, dstRect, null);
            canvas.restore();
            planPath.transform(matrix);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(-334806);
            if (DeviceUtils.isTablet(getApplicationContext())) {
                paint.setStrokeWidth(8.0f);
            } else {
                paint.setStrokeWidth(5.0f);
            }

            // An off-screen PictureBaseView in export mode draws the picture's overlay on top of
            // the fitted image on the same canvas.
            PictureBaseView pictureBaseView = new PictureBaseView(this);
            pictureBaseView.setPlan(picModel);
            pictureBaseView.setExportSettings(exportSettings);
            pictureBaseView.setDisplayMode(DisplayMode.Export);
            pictureBaseView.setJpegExport(true);
            pictureBaseView.setActionMode(PlanActionMode.Draw);
            pictureBaseView.setRotation(0);
            pictureBaseView.setDrawImageFlag(true);

            pictureBaseView.draw(canvas);
            // the canvas bitmap
            Bitmap mutableBitmap = null;
            Matrix matrixBitmap2 = new Matrix();

            Canvas canvas2 = new Canvas(bitmap);
            // When the picture stores a draft view size, a copy is cut from the top-left of the
            // canvas at that size, capped to the canvas: a 1000x1500 draft on a 1080x1920 canvas
            // gives a 1000x1500 crop, which is then drawn back into the fitted rectangle.
            if (picModel.getDraftViewWidth() != 0 && picModel.getDraftViewHeight() != 0) {


                mutableBitmap = Bitmap.createBitmap(bitmap, 0, 0, (picModel.getDraftViewWidth() > bitmap.getWidth()) ? bitmap.getWidth() : picModel.getDraftViewWidth(), (picModel.getDraftViewHeight() > bitmap.getHeight()) ? bitmap.getHeight() : picModel.getDraftViewHeight(), matrixBitmap2, true);


            }
            Paint paint2 = new Paint();
            if (mutableBitmap != null) {
                canvas2.drawBitmap(mutableBitmap, null, dstRect, paint2);
            }
            try {

                File extBaseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                File parentDir = new File(extBaseDir, getResources().getString(R.string.app_name));
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }
                // The random UUID keeps repeated exports of the same picture name from overwriting
                // earlier files.
                file = new File(parentDir, currentProject.getName() + "_" + picModel.getName() + UUID.randomUUID().toString() + ".jpeg");
                Log.d("AbstractBaseActivity", ": filename " + file.getName());
                FileOutputStream out = new FileOutputStream(file);

                // JPEG quality 70 trades file size against detail. The cropped copy is written
                // when one exists, otherwise the full canvas bitmap.
                (mutableBitmap != null ? mutableBitmap : bitmap).compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.flush();
                out.close();
                // The URI added here is what the share step later hands to other apps.
                file = new File(file.getPath());
                Uri uri = FileUtils.getFileURI(file);
                uris.add(uri);

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    // Ask the media scanner to index the new file
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    sendBroadcast(mediaScanIntent);
                } else {
                    // Older versions: trigger a rescan of the external storage
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory() + file)));
                }

                progress.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return null;
    }


    /**
     * Splits the project's pictures into ordinary and thermal lists, each sorted with the same
     * comparator, and creates the selection array; pictures are loaded first when the project has
     * no list yet.
     */
    private void initData() {
        pictureModelList = new ArrayList();
        thermalModelList = new ArrayList();
        if (this.currentProject != null) {
            if (!this.currentProject.hasPictureList()) {
                MeasuringMasterApp.getProjectManager(this).loadProjectPicture(this.currentProject, 20.0f);
            }
            // The array length is the count of all pictures, while each list holds only one kind,
            // so a list position and an array index match only for the list being shown.
            checkBoxStateHolder = new boolean[this.currentProject.getPictures().size()];
            for (int i = 0; i < this.currentProject.getPictures().size(); i++) {
                checkBoxStateHolder[i] = false;
            }
            for (int i = 0; i < this.currentProject.getPictures().size(); i++)
                if (!this.currentProject.getPictures().get(i).isThermalPicture()) {
                    pictureModelList.add(this.currentProject.getPictures().get(i));
                } else {
                    thermalModelList.add(this.currentProject.getPictures().get(i));
                }
            Collections.sort(pictureModelList, PictureModel.getComparator(3));
            Collections.sort(thermalModelList, PictureModel.getComparator(3));
        }

    }

    /**
     * Builds one row per picture of the list chosen by isThermal, tagging the image and checkbox
     * with the row index so their listeners can find the selection flag.
     */
    public void initView() {
        lyt_image_items = (LinearLayout) findViewById(R.id.multiple_export_image_item);

        if (isThermal) {
            // imageList shares the list object, so it stays in the same sorted order used by the
            // export methods.
            imageList = thermalModelList;
        } else {
            imageList = pictureModelList;
        }
        for (int i = 0; i < imageList.size(); i++) {
            PictureModel imageElement = (PictureModel) imageList.get(i);
            View itemView = mInflater.inflate(R.layout.multiple_export_list_item, lyt_image_items, false);
            final ImageView image = (ImageView) (itemView.findViewById(R.id.image_item));
            image.setTag(i);
            final CheckBox checkBoxImage = (CheckBox) (itemView.findViewById(R.id.image_preview_checkbox));
            checkBoxImage.setTag(i);
            final int selectedItem = i;
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the thumbnail flips that row's flag, then sets only that row's
                    // checkbox to match, since the loop acts only when s equals the row index.
                    if (checkBoxStateHolder != null && checkBoxStateHolder.length > 0) {
                        checkBoxStateHolder[(int) v.getTag()] = !checkBoxStateHolder[(int) v.getTag()];
                        for (int s = 0; s < checkBoxStateHolder.length; s++) {
                            if (selectedItem == s) {
                                if (checkBoxStateHolder[s]) {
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
            });
            checkBoxImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the checkbox's new state into the flag instead of flipping, so the
                    // flag and the box cannot drift apart.
                    checkBoxStateHolder[(int) v.getTag()] = ((CheckBox) v).isChecked();
                    enableDisableExportButton();
                }
            });
            // Thermal rows decode the file scaled to the row's layout size; ordinary rows ask the
            // model for its own preview image, or show nothing for a null model.
            final Bitmap pictureThumb = isThermal ? BitmapUtils.decodeFile(((PictureModel) imageList.get(i)).getPathToPicture(), itemView.getLayoutParams().width, itemView.getLayoutParams().height) : (imageElement != null) ? imageElement.createPictureThermoImage(this) : null;
            image.setImageBitmap(pictureThumb);
            itemView.setTag(i);

            lyt_image_items.addView(itemView);

        }
    }

    /**
     * Counts the selected flags, enables both export buttons at full opacity when at least one is
     * set and greys them to half opacity when none are, and updates the count label.
     */
    private void enableDisableExportButton() {
        boolean check = false;
        noOfPhotosSelected = 0;
        for (int i = 0; i < checkBoxStateHolder.length; i++) {
            if (checkBoxStateHolder[i]) {
                noOfPhotosSelected++;
                check = true;
            }
        }
        if (check) {
            export_pdf.setClickable(true);
            export_pdf.setAlpha(1.0f);
            export_jpeg.setClickable(true);
            export_jpeg.setAlpha(1.0f);
        } else {
            export_pdf.setAlpha(.5f);
            export_pdf.setClickable(false);
            export_jpeg.setAlpha(.5f);
            export_jpeg.setClickable(false);
        }
        // Only counts above 1 use the plural string, so 0 and 1 both read as singular, for example
        // "0  photo selected" and "3  photos selected".
        String selectedPhotoPlural = (noOfPhotosSelected > 1) ? this.getString(R.string.photos_selected) : this.getString(R.string.photo_selected);
        String selectedPhotoSentence = "" + noOfPhotosSelected + "  " + selectedPhotoPlural;
        photoSelected.setText(selectedPhotoSentence);
    }

    @Override
    public void onPause() {
        // Unregistering only under the same permission check used in onResume keeps registration
        // and removal paired.
        if (DeviceUtils.checkStoragePermission(this)) {
            if (progress != null)
                progress.dismiss();
            // Leaving the screen dismisses any open progress dialog and stops both receivers, so
            // results broadcast while paused are not handled here.
            unregisterReceiver(mReceiverPDF);
            unregisterReceiver(mReceiverProcoreExport);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        if (DeviceUtils.checkStoragePermission(this)) {
            // Listens for the PDF service's result and for the upload result while the screen is
            // visible.
            IntentFilter pdfFilter = new IntentFilter("PROJECT_PDF_CREATED");
            registerAppReceiver(mReceiverPDF, pdfFilter);

            IntentFilter procoreExportFilter = new IntentFilter("PROCORE_UPLOAD_RESULT");
            registerAppReceiver(mReceiverProcoreExport, procoreExportFilter);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            if (!onExport) {

            }
            onExport = true;
        }
        super.onResume();
    }

    /**
     * On API 33 and later the receiver is marked not exported; on older versions senders must hold
     * the app's receiver permission instead.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter, ConstantsUtils.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
        }
    }

    private final BroadcastReceiver mReceiverPDF = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action is treated as a failed PDF and shows an error toast.
            if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {

                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }

                if (intent != null) {
                    // The same PDF result either goes to the upload or opens for viewing,
                    // depending on how the activity was started.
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
                Toast.makeText(getApplicationContext(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Opens the created PDF in a viewer when one is installed and otherwise falls back to sending
     * it by mail; the path is kept in the static filePath so onActivityResult can reach it after
     * the viewer returns.
     */
    void handleShareFileCreated(Intent resultIntent) {

        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        if (resultIntent != null) {
            filePath = resultIntent.getStringExtra("PDF_FILE_PATH");
            try {
                if (filePath != null) {
                    File filePdf = new File(filePath);
                    if (filePdf.exists()) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);

                        intent.setType("application/pdf");

                        // Checks for an app that handles PDFs before starting one, so a missing
                        // viewer leads to the mail fallback instead of an exception.
                        List<ResolveInfo> lract = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                        if (lract.size() > 0) {
                            Uri contentUri = FileUtils.getFileURI(filePdf);
                            // From Android N on, the viewer needs a read grant to open the content
                            // URI.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            }

                            intent.setDataAndType(contentUri, "application/pdf");
                            // Request code 10 is matched in onActivityResult.
                            startActivityForResult(intent, 10);
                        } else {
                            Toast.makeText(this, R.string.pdf_preview_not_present, Toast.LENGTH_LONG).show();
                            exportPdfViaMail(filePath, currentProject.getName());
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
                }

                // The result broadcast is removed once handled so it is not delivered again later.
                removeStickyBroadcast(resultIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If the user backs out of the PDF viewer, the same file is offered by mail instead.
        if (requestCode == 10 && resultCode == RESULT_CANCELED) {
            if (filePath != null) {
                exportPdfViaMail(filePath, currentProject.getName());
            } else {
                Toast.makeText(this, getString(R.string.pdf_create_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActionBarItemClick(View actionBarItemView) {
        if (actionBarItemView.getId() == R.id.icon_nav_close) {
            finish();
        }
    }

    /**
     * Passed for every content category that is not part of a picture export, so the service gets
     * only picture identifiers.
     */
    ArrayList<String> emptyList = new ArrayList<>();
    ArrayList<String> pdfPictureList = new ArrayList<>();

    public interface OnCheckBoxSelectionChanges {

        public void onCheckboxClick(int selectedItem);

    }

    /**
     * Collects the identifiers of the selected pictures and starts PDFExportService with them as
     * either the picture list or the thermal list, every other category empty; the result arrives
     * as the "PROJECT_PDF_CREATED" broadcast.
     */
    public void requestMultiplePictureExport() {

        // Cleared first so a repeated export does not carry over an earlier selection.
        pdfPictureList.clear();
        for (int i = 0; i < checkBoxStateHolder.length; i++) {
            if (checkBoxStateHolder[i]) {
                PictureModel picture = (PictureModel) (isThermal ? thermalModelList : pictureModelList).get(i);
                if (picture != null) {
                    pdfPictureList.add(picture.getIdentifier());

                }
            }
        }
        Intent intent = new Intent(getApplicationContext(), PDFExportService.class);
        intent.putExtra("ProjectID", currentProject.getIdentifier());
        intent.putExtra("SortedPlans", emptyList);
        intent.putExtra("SortedQuickSketch", emptyList);
        intent.putExtra("SORTED_WALLS", emptyList);
        intent.putExtra("SortedPictures", isThermal ? emptyList : pdfPictureList);
        intent.putExtra("SortedThermalImages", isThermal ? pdfPictureList : emptyList);
        intent.putExtra("SortedThermos", emptyList);
        intent.putExtra("MaterialCalculator", false);
        intent.putExtra("AreaCalculator", emptyList);
        intent.putExtra("SELECTED_AREAS", emptyList);
        intent.putExtra("SELECTED_NAMES", emptyList);
        intent.putExtra("notescheck", true);
        intent.putExtra("todocheck", true);
        intent.putExtra("isProjectLevelExport", false);
        intent.putExtra("language", appSettings.getLocale().getLanguage());
        startService(intent);
    }

    /**
     * Fills targetFolder from the JSON string passed in the intent, showing an error toast when
     * any of the three ids is missing.
     */
    public void setProcoreTargetFolder(String targetFolderString) {

        try {
            Log.d("Setting  procore taget folder in MultiplePictureExportActivity", targetFolderString);
            JSONObject jsonObject = new JSONObject(targetFolderString);

            if (!jsonObject.has("companyId") || !jsonObject.has("projectId") || !jsonObject.has("folderId")) {
                Toast.makeText(this, getResources().getString(R.string.target_folder_selection_error), Toast.LENGTH_SHORT).show();
            } else {
                // targetFolder is emptied before copying so no key from an earlier choice
                // survives. If one of the name keys is absent, get throws, the exception is
                // caught, and targetFolder stays only partly filled.
                emptyJsonObject(targetFolder);

                targetFolder.put("companyId", jsonObject.get("companyId"));
                targetFolder.put("companyName", jsonObject.get("companyName"));
                targetFolder.put("projectId", jsonObject.get("projectId"));
                targetFolder.put("projectName", jsonObject.get("projectName"));
                targetFolder.put("folderId", jsonObject.get("folderId"));
                targetFolder.put("folderName", jsonObject.get("folderName"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes one key per pass, taking a fresh key iterator each time, until the object is empty.
     */
    public void emptyJsonObject(JSONObject jsonObject) {
        while (jsonObject.length() > 0) {
            Iterator iterator = jsonObject.keys();
            String key = (String) iterator.next();
            jsonObject.remove(key);
        }
    }

    /**
     * Starts the upload of the created PDF under the name built from the project name; the
     * progress dialog shown here is dismissed when the "PROCORE_UPLOAD_RESULT" broadcast arrives
     * or the screen pauses.
     */
    public void uploadFileToProcore(Intent resultIntent) {
        progress = ProgressDialog.show(this, "", "Uploading to Procore", true);

        if (resultIntent != null) {
            String photographNumber = "";
            filePath = resultIntent.getStringExtra("PDF_FILE_PATH");
            try {
                if (filePath != null) {
                    File filePdf = new File(filePath);
                    if (filePdf.exists()) {
                        // Spaces become underscores, so a project "My House" uploads as
                        // "My_House_Picture".
                        String photoTableFileName = currentProject.getName().replace(' ', '_') + "_" + "Picture";
                        UploadToVendorProcore.startActionUpload(getApplicationContext(), photoTableFileName, filePath, photographNumber, "PDF", targetFolder);
                    }
                } else {
                    Toast.makeText(this, R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
                }
                removeStickyBroadcast(resultIntent);
            } catch (ActivityNotFoundException e) {
                Log.e("UploadToVendorProcore", "ActivityNotFoundException ", e);
                e.printStackTrace();
            }
        }
    }

    private final BroadcastReceiver mReceiverProcoreExport = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dismisses the progress dialog first so it closes whatever the result is.
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            if ("PROCORE_UPLOAD_RESULT".equals(intent.getAction())) {
                if (intent != null) {
                    String resultStatus = intent.getStringExtra("PROCORE_UPLOAD_RESULT");
                    String resultMessageSuccess = intent.getStringExtra("PROCORE_UPLOAD_RESULT_MESSAGE");
                    // The alert shows the status extra as its title and the message extra prefixed
                    // with "Document".
                    AlertDialogueUtil.displayAlertDialogue(MultiplePictureExportActivity.this, resultStatus, "Document" + resultMessageSuccess);

                }
            } else {
                Toast.makeText(MultiplePictureExportActivity.this, R.string.export_to_procore_error, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Writes each selected picture (or gathers each thermal pair of files) into fresh URI lists,
     * then hands the list for the shown kind to exportAsJpeg with the project name.
     */
    private void requestMultipleJpegExport() {
        // Both lists are recreated each run so earlier exports are not shared again.
        uris = new ArrayList<Uri>();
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
            exportAsJpeg(uriThermal, currentProject.getName());
        } else
            exportAsJpeg(uris, currentProject.getName());

        closeSoftKeyboard();
    }

    /**
     * Gathers the selected pictures' names and file paths, then starts one upload per entry.
     */
    private void requestMultipleJpegExportToProcore() {
        // Keyed by picture name, so two selected pictures with the same name yield a single upload
        // of the last one's file; HashMap iteration order also means uploads start in no fixed
        // order.
        Map<String, String> fileNamePathMap = new HashMap<>();


        for (int i = 0; i < checkBoxStateHolder.length; i++) {
            if (checkBoxStateHolder[i]) {
                if (isThermal) {
                    if (thermalModelList.get(i) != null && ((PictureModel) thermalModelList.get(i)).isThermalPicture()) {
                        thermalImageModel = (PictureModel) thermalModelList.get(i);
                        fileNamePathMap.put(thermalImageModel.getName(), thermalImageModel.getPathToPicture());
                    }
                } else {
                    if (pictureModelList.get(i) != null && !((PictureModel) pictureModelList.get(i)).isThermalPicture()) {
                        picModel = (PictureModel) pictureModelList.get(i);
                        fileNamePathMap.put(picModel.getName(), picModel.getPathToPicture());
                    }
                }
            }
        }
        for (Map.Entry<String, String> fileMap : fileNamePathMap.entrySet()) {
            Log.d("MultiplePictureExportActivity", "Exporting Image " + fileMap.getKey() + ", at Image path " + fileMap.getValue());
            exportAsJpegToProcore(fileMap.getKey(), fileMap.getValue());
        }
    }

    /**
     * Uploads an existing picture file unchanged under its name with spaces turned into
     * underscores; a null path shows a toast, while a path to a missing file does nothing.
     */
    protected void exportAsJpegToProcore(String fileName, String jpegFilePath) {
        if (jpegFilePath != null) {
            File filePdf = new File(jpegFilePath);
            if (filePdf.exists()) {
                String jpegFileName = fileName.replace(' ', '_');
                UploadToVendorProcore.startActionUpload(getApplicationContext(), jpegFileName, jpegFilePath, null, "JPEG", targetFolder);
            }
        } else {
            Toast.makeText(this, "Unable to export image", Toast.LENGTH_SHORT).show();
        }
    }

}
