/*
 * Shows a thermal picture of the current project over its companion real image, with a slider for
 * the thermal layer's opacity, an overlay of emissivity, date, time and reflected temperature, and
 * the editing tools inherited from PictureActivity. onCreate inflates the layout, finds the
 * picture by the id in the intent, and for a thermal picture loads on a worker thread. There,
 * loadImageFromAppGallery reads the companion file, loadJFIFImageByteData parses its metadata into
 * gtcMetaData and hands it to the scale and drawing views, and a scaled copy of the image becomes
 * the draft background. UI-thread runnables then set the content view, menus, slider and note
 * attachment. Slider progress, draftAlpha and the model's opacity are kept in step through
 * valueToAlpha, alphaToValue and onDraftVisibilityChanged.
 */
package com.bosch.measuringmaster.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.measurementunit.ThermoMeasurementUnit;
import com.bosch.measuringmaster.model.GTCMetaDataContainer;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.parser.IGTCMetaDataParser;
import com.bosch.measuringmaster.parser.impl.GTCMetaDataParserImpl;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.fragment.PictureDetailsFragment;
import com.bosch.measuringmaster.ui.view.CustomScaleView;
import com.bosch.measuringmaster.ui.view.PictureDrawView;
import com.bosch.measuringmaster.ui.view.PicturePopupLayerView;
import com.bosch.measuringmaster.ui.view.SketchOrientationHandler;
import com.bosch.measuringmaster.ui.view.ThermalDrawingView;
import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.GLMGTCPictureMenuModulHandler;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.Range;
import com.bosch.measuringmaster.utils.UndoManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Serves as popup delegate, slider listener and settings listener, and as the callback through
 * which ThermalDrawingView pushes a redrawn bitmap into the thermal image view.
 */
public class ThermalActivity extends PictureActivity implements PicturePopupLayerView.PicturePopupLayerDelegate,
        SeekBar.OnSeekBarChangeListener, AppSettings.OnSettingsChangedListener,
        ThermalDrawingView.UpdateDrawingImage {

    public ThermalDrawingView thermalDrawingView;
    /**
     * Bound to the same layout id as customScaleView in onCreate; this reference receives the
     * parsed metadata, while customScaleView is the one invalidated when the reflected temperature
     * text changes.
     */
    public CustomScaleView glmScaleImageView;
    public CustomScaleView customScaleView;
    TextView txtGtcDate, txtGtcTime, txtGtcEmissivity, txtGtcTemperature;
    ImageView gtcOverlayClose;
    String thermalID;
    private PictureModel thermaImage;
    ProjectModel currentProject;
    IGTCMetaDataParser igtcMetaDataParser;
    /**
     * Metadata parsed from the companion image; it stays null when the file is missing or parsing
     * throws, so the code that reads it checks for null first.
     */
    private GTCMetaDataContainer gtcMetaData;
    private String temperature;
    /**
     * Last visibility value, from about -0.95 upward via the slider or within -1 to 1 via
     * setDraftVisibility; comparing against it lets repeated equal values do nothing.
     */
    private float draftAlpha;
    private SeekBar draftSlider;
    ProgressDialog thermalImageLoadingProgressDialog;
    Uri uriVGARealImage;
    /**
     * URIs handed to the JPEG export; createJpegImage appends the picture file and its companion
     * image here.
     */
    private ArrayList<Uri> thermalExportUri = new ArrayList<>();

    public Uri getUriVGARealImage() {
        return uriVGARealImage;
    }

    public void setUriVGARealImage(Uri uriVGARealImage) {
        this.uriVGARealImage = uriVGARealImage;
    }

    @Override
    public void gtcZoomInOut(float scale, float transX, float transY) {
        if (thermalDrawingView != null) {
            thermalDrawingView.setTranslation(scale, transX, transY);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without storage permission the activity is restarted instead of built, because the
        // picture files are read from storage below.
        if (!DeviceUtils.checkStoragePermission(this)) {
            // restart activity
            restartActivity(this);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            final View view = View.inflate(this, R.layout.activity_thermal, null);
            // Rotation 0 or 2 means the natural orientation or its 180° turn, 1 or 3 a quarter
            // turn; a tablet that is landscape at 0/2, or portrait at 1/3, has a landscape natural
            // orientation, and only then is the static flag set (onBackPressed clears it again).
            int tablet_rotation = this.getWindowManager().getDefaultDisplay().getRotation();
            if (DeviceUtils.isTablet(this) && (DeviceUtils.isLandscape(this) && (tablet_rotation == 0 || tablet_rotation == 2)
                    || !DeviceUtils.isLandscape(this) && (tablet_rotation == 1 || tablet_rotation == 3))) {
                SketchOrientationHandler.landscapeHeadedTabGTC = true;
            }
            currentProject = getCurrentProject();
            Bundle extras = getIntent().getExtras();
            // The picture id is looked up in the project below; openedFromNote and openedFromTodo
            // later choose which tool is highlighted.
            thermalID = extras.getString("com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID");
            openedFromNote = extras.getBoolean("com.bosch.measuringmaster.ui.activity.NOTE_ACTIVITY");
            openedFromTodo = extras.getBoolean("com.bosch.measuringmaster.ui.activity.TODO_ACTIVITY");
            draftView = (ImageView) view.findViewById(R.id.gtc_picture_image_view);
            glmPicureThermalView = (ImageView) view.findViewById(R.id.gtc_picture_thermal_view);
            glmScaleImageView = (CustomScaleView) view.findViewById(R.id.gtc_scale_image_view);

            popupLayerView = view.findViewById(R.id.glm_picture_popup_layer);


            popupLayerView.setPicturePopupLayerDelegate(this);
            setOnSoftKeyboardListener(popupLayerView);

            txtGtcDate = (TextView) view.findViewById(R.id.txt_gtcImageDate);
            txtGtcTime = (TextView) view.findViewById(R.id.txt_gtcImageTime);
            txtGtcEmissivity = (TextView) view.findViewById(R.id.txt_emissivity);
            txtGtcTemperature = (TextView) view.findViewById(R.id.txt_temperature);
            gtcOverlay = (LinearLayout) view.findViewById(R.id.gtc_overlay);
            gtcOverlayClose = (ImageView) view.findViewById(R.id.ic_overlayClose);
            gtcOverlayClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gtcOverlay.setVisibility(View.GONE);

                }
            });

            final GLMGTCPictureMenuModulHandler menuHandler = new GLMGTCPictureMenuModulHandler(view, this, true);
            menuHandler.setOnToolSelectedListener(this);

            if (currentProject != null) {
                // Scans every picture and keeps the last one whose identifier matches; if none
                // matches, currentPictureModel keeps its earlier value.
                for (int i = 0; i < currentProject.getPictures().size(); i++) {
                    if (currentProject.getPictures().get(i).getIdentifier().equals(thermalID)) {
                        currentPictureModel = currentProject.getPictures().get(i);
                    }
                }
            }
            thermalDrawingView = (ThermalDrawingView) view.findViewById(R.id.glm_thermal_draw_view);
            customScaleView = (CustomScaleView) view.findViewById(R.id.gtc_scale_image_view);
            firstFocus = true;
            // Registers this activity so drawUpdatedThermalImage receives each bitmap the drawing
            // view produces.
            thermalDrawingView.setUpdateDrawingImage(this);
            glmPictureDrawView = (PictureDrawView) view.findViewById(R.id.glm_picture_draw_view);
            glmPictureDrawView.addDrawPlanViewDelegate(this);
            // setPlan must run before setupUIViewElements, which reads currentPictureModel for the
            // navigation title.
            setPlan(currentPictureModel);
            setupUIViewElements(extras, view);

            // The dialog cannot be cancelled. It is dismissed at the end of the loader thread,
            // right away when the thermal-picture condition below is false, or in onDestroy.
            thermalImageLoadingProgressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true, false);

            // Only a thermal picture with a non-empty file path gets the background load; anything
            // else falls through to the else branch and is shown at once.
            if (glmPictureDrawView != null && getPlan() != null && getPlan().isThermalPicture() && getPlan().getPathToPicture() != null && getPlan().getPathToPicture().length() > 0) {

                // Reading and parsing the files runs off the main thread; the view is attached
                // only after that, inside the runnable posted below, so the dialog covers the
                // wait.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // load image from app gallery
                        loadImageFromAppGallery(currentPictureModel);

                        // gtcMetaData has already been assigned by loadImageFromAppGallery at this
                        // point, and the bitmap runnable it posted is queued ahead of this one, so
                        // the emissivity text and opacity defaults can use the parsed values.
                        ThermalActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                ThermalActivity.this.setContentView(view);
                                if (gtcMetaData != null) {
                                    // The emissivity is formatted as a plain number, with no
                                    // thermometric unit.
                                    String firstString = "\u0190" + " = " + AppSettings.formatDecialValue(gtcMetaData.getFlUserEmissionDegree(), ThermoMeasurementUnit.NONE, false);
                                    txtGtcEmissivity.setText(firstString);
                                    setTemparatureReferenceValue();

                                }

                                // Phones follow the current landscape or portrait state; tablets
                                // always get the fixed menu orientation value.
                                if (!DeviceUtils.isTablet(ThermalActivity.this)) {
                                    menuHandler.setOrientation(DeviceUtils.isLandscape(getApplicationContext()) ? ConstantsUtils.ORIENTATION_LANDSCAPE : ConstantsUtils.ORIENTATION_PORTRAIT);
                                } else {
                                    menuHandler.setOrientation(3);
                                }


                                // figure out if we have opened ThermalActivity from NoteActivity

                                if (openedFromNote) {
                                    // A note or to-do origin puts the menu straight into Note
                                    // mode, with the matching feedback tool highlighted; otherwise
                                    // the marker creation tool starts active.
                                    menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_note);
                                    menuHandler.setActionMode(PlanActionMode.Note, true);
                                } else if (openedFromTodo) {
                                    menuHandler.setHighlightedTool(R.id.menu_feedback, R.id.menu_feedback_todo);
                                    menuHandler.setActionMode(PlanActionMode.Note, true);
                                } else {
                                    menuHandler.setHighlightedTool(R.id.menu_create, R.id.menu_create_marker);
                                    actionMode = menuHandler.getActionModeForId(R.id.menu_create_marker);
                                    menuHandler.setActionMode(actionMode, false);
                                }


                                toolsHelpText = (TextView) findViewById(R.id.txtHelpName);
                                toolsHelpText.setText(getResources().getString(R.string.select_draw_line));

                                toolsHelpIcon = (ImageView) findViewById(R.id.imgHintIcon);
                                toolsHelpIcon.setImageResource(getImageForHelpText(R.id.menu_create));

                                detailsSlideIn = findViewById(R.id.glm_picute_details_slide_in);


                                // Only tablets host the picture details fragment in their layout
                                // frame; it gets the same extras, project and picture, and starts
                                // in edit mode.
                                if (DeviceUtils.isTablet(ThermalActivity.this)) {

                                    glmPictureDetailsFragment = PictureDetailsFragment.newInstance();

                                    glmPictureDetailsFragment.setOnClickListener(ThermalActivity.this);

                                    // commitAllowingStateLoss lets the commit proceed even if the
                                    // activity state was already saved while loading ran in the
                                    // background.
                                    getFragmentManager().beginTransaction().replace(R.id.glm_picture_details_frame, glmPictureDetailsFragment).commitAllowingStateLoss();
                                    glmPictureDetailsFragment.setArguments(extras);
                                    glmPictureDetailsFragment.setCurrentPlan(currentProject, currentPictureModel);
                                    glmPictureDetailsFragment.setIsPictureCreated(true);

                                    glmPictureDetailsFragment.setEditMode(true);
                                    setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
                                    setActionBarMode(4);

                                    if (currentPictureModel != null) {
                                        setNavTitle((currentPictureModel.getThermalName() != null && !currentPictureModel.getThermalName().isEmpty()) ? currentPictureModel.getThermalName() : currentPictureModel.getName());
                                    }
                                }

                                // set up the opacity slider for the thermal overlay
                                draftSlider = (SeekBar) view.findViewById(R.id.draftSliderThermal);
                                // The listener is attached before the default opacity is applied,
                                // but onProgressChanged ignores changes that do not come from the
                                // user, so the default does not mark the picture modified.
                                draftSlider.setOnSeekBarChangeListener(ThermalActivity.this);
                                draftSlider.setEnabled(true);
                                draftSlider.setAlpha(1f);
                                setDefaultOpacityForThermalImage();

                                // The listener removes itself on the first pass so the measured
                                // size of the draft view is written to the model once, after
                                // layout, when the measurements are real.
                                draftView.getViewTreeObserver().addOnPreDrawListener(
                                        new ViewTreeObserver.OnPreDrawListener() {
                                            @Override
                                            public boolean onPreDraw() {
                                                draftView.getViewTreeObserver().removeOnPreDrawListener(this);

                                                currentPictureModel.setDraftViewHeight(draftView.getMeasuredHeight());
                                                currentPictureModel.setDraftViewWidth(draftView.getMeasuredWidth());

                                                return true;
                                            }
                                        });

                                // Writes the same model fields from the thermal view's measured
                                // size; whichever of the two one-shot listeners runs later decides
                                // the stored size.
                                glmPicureThermalView.getViewTreeObserver().addOnPreDrawListener(
                                        new ViewTreeObserver.OnPreDrawListener() {
                                            @Override
                                            public boolean onPreDraw() {
                                                glmPicureThermalView.getViewTreeObserver().removeOnPreDrawListener(this);

                                                currentPictureModel.setDraftViewHeight(glmPicureThermalView.getMeasuredHeight());
                                                currentPictureModel.setDraftViewWidth(glmPicureThermalView.getMeasuredWidth());
                                                return true;
                                            }
                                        });


                                // The note id from the intent is read only while no note has been
                                // attached yet.
                                if (!isNoteAttachedSuccessfully)
                                    noteIdToBeAttached = extras.getString("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", null);

                                // Notes are searched first and to-dos second, so if both lists
                                // hold the id, the to-do match wins.
                                if (noteIdToBeAttached != null) {
                                    NoteModel noteModel = null;

                                    if (currentProject != null && currentProject.getNote().size() > 0) {

                                        for (NoteModel note : currentProject.getNote()) {
                                            if (note.getIdentifier().equals(noteIdToBeAttached)) {
                                                noteModel = note;
                                            }
                                        }
                                    }
                                    if (currentProject != null && currentProject.getTodo().size() > 0) {
                                        for (NoteModel note : currentProject.getTodo()) {
                                            if (note.getIdentifier().equals(noteIdToBeAttached)) {
                                                noteModel = note;
                                            }
                                        }
                                    }

                                    // A match switches to Note mode, highlights the feedback menu
                                    // and sets the note type, so the next tap attaches that note.
                                    if (noteModel != null) {
                                        actionMode = PlanActionMode.Note;
                                        menuHandler.setMenuIconHighlighted(R.id.menu_feedback);
                                        menuHandler.setNoteType(noteModel.getNoteType());
                                        noteIdToBeAttached = extras.getString("com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID", null);
                                    }
                                }
                            }
                        });

                        //setting canvas visible or Invisible
                        makeCanvasVisible();


                        // hide loading icon
                        if (thermalImageLoadingProgressDialog != null) {
                            thermalImageLoadingProgressDialog.dismiss();
                        }

                    }
                }).start();


            } else {
                // No background load here: the view is attached and the dialog closed right away.
                setContentView(view);
                thermalImageLoadingProgressDialog.dismiss();
            }


        }
    }

    private void setTemparatureReferenceValue() {
        // The unit follows the app setting (true means Fahrenheit), so onSettingsChanged calls
        // this again to refresh the text; the scale view is invalidated so it redraws with the
        // current setting.
        if (gtcMetaData != null) {
            ThermoMeasurementUnit thermoMeasurementUnit = appSettings.getTemperatureUnit() ? ThermoMeasurementUnit.FAHRENHEIT : ThermoMeasurementUnit.CELSIUS;
            temperature = getString(R.string.unit_temperature_reflected) + "\u03c1 = " + AppSettings.formatThermoMeasurement(gtcMetaData.getFlReflectedTempInDegC(), thermoMeasurementUnit, getApplicationContext(), false, false);
            txtGtcTemperature.setText(temperature);
            customScaleView.invalidate();
        }
    }

    private void setDefaultOpacityForThermalImage() {
        // A stored model opacity wins over the device metadata. Example: opacity 0.6 gives slider
        // progress 100 - 60 = 40 and view alpha 0.6.
        if (currentPictureModel != null && currentPictureModel.getOpacity() > 0) {
            draftSlider.setProgress(100 - (int) (currentPictureModel.getOpacity() * 100));
            glmPicureThermalView.setAlpha((float) currentPictureModel.getOpacity());
        } else if (gtcMetaData != null && thermalDrawingView != null) {

            // The metadata opacity is a byte from 0 to 255 turned into a percentage. Example: 204
            // gives round(0.8 × 100) = 80, so progress 20 and alpha 0.8; 0 gives progress 0 and a
            // fully opaque thermal layer.
            float opacity = gtcMetaData.getUi8Opacity();
            int opacityPercentage = Math.round((opacity / 255) * 100);
            if (opacityPercentage > 0) {
                draftSlider.setProgress(100 - opacityPercentage);
                glmPicureThermalView.setAlpha((float) opacityPercentage / 100);
            } else {
                draftSlider.setProgress(0);
                glmPicureThermalView.setAlpha(1);
            }
        }
    }

    @Override
    public void onMenuSelected(int menuItemId) {
        // After the superclass handles the selection, actionMode decides the overlay: Emissivity
        // mode fills the date and time from the picture's creation date and shows it, any other
        // mode hides it.
        super.onMenuSelected(menuItemId);

        if (gtcOverlay != null) {
            if (actionMode == PlanActionMode.Emissivity) {
                String gtcDate = JsonUtils.formatGTCDate(currentPictureModel.getCreatedDate(), this);
                String gtcTime = JsonUtils.formatGTCTime(currentPictureModel.getCreatedDate(), this);
                txtGtcDate.setText(gtcDate);
                txtGtcTime.setText(gtcTime);
                gtcOverlay.setVisibility(View.VISIBLE);
            } else {
                gtcOverlay.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is refreshed without storage permission, matching onCreate, which restarts in
        // that case.
        if (DeviceUtils.checkStoragePermission(this)) {
            updateSystemUiVisibility();
            if (getPlan() != null) {
                // Update undo and redo button status
                UndoManager redoManager = currentPictureModel.getUndoManager();

                // The delete button follows whether the draw view has something deletable, and
                // this activity registers to hear when an undo group closes.
                menuDeleteButton.setEnabled(glmPictureDrawView.canDelete());
                redoManager.registerDidCloseUndoGroupNotification(this);

                glmPictureDrawView.invalidate();
            }

            // An open note popover reloads its list, since notes may have changed while the
            // activity was paused.
            if (popupLayerView != null && popupLayerView.getNotePopover() != null && popupLayerView.isNotePopupVisible()) {
                popupLayerView.getNotePopover().refreshNoteAdapter();
            }

            if (appSettings != null) {
                // Registering here is what makes onSettingsChanged refresh the reflected
                // temperature after a unit change.
                appSettings.addOnSettingsChangedListener(this);
            }
        }
    }


    @Override
    public void setPlan(PictureModel plan) {
        super.setPlan(plan);
    }


    @Override
    public void makeCanvasVisible() {
        super.makeCanvasVisible();
    }


    @Override
    public void setupUIViewElements(Bundle extras, View view) {
        // The superclass sets up the shared elements first; the tablet branch then binds undo,
        // redo and delete, all disabled until there is something to act on.
        super.setupUIViewElements(extras, view);

        if (DeviceUtils.isTablet(this)) {
            menuUndoButton = (ImageView) view.findViewById(R.id.menu_undo);
            menuUndoButton.setOnClickListener(this);
            menuUndoButton.setEnabled(false);

            menuRedoButton = (ImageView) view.findViewById(R.id.menu_redo);
            menuRedoButton.setOnClickListener(this);
            menuRedoButton.setEnabled(false);

            menuDeleteButton = (ImageView) view.findViewById(R.id.menu_delete);
            menuDeleteButton.setEnabled(false);
            menuDeleteButton.setOnClickListener(this);


            setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
            setActionBarMode(37);


            if (currentPictureModel != null) {
                // The title prefers the thermal name and falls back to the picture name when that
                // is null or empty.
                setNavTitle((currentPictureModel.getThermalName() != null && !currentPictureModel.getThermalName().isEmpty()) ? currentPictureModel.getThermalName() : currentPictureModel.getName());

            }

        } else {
            // Phones use the thermal picture header and a different action bar mode value than
            // tablets.
            setupActionBar(true, ConstantsUtils.THERMAL_PICTURE_HEADER);

            if (currentPictureModel != null) {
                setNavTitle((currentPictureModel.getThermalName() != null && !currentPictureModel.getThermalName().isEmpty()) ? currentPictureModel.getThermalName() : currentPictureModel.getName());
            }
            setActionBarMode(35);
        }

    }

    @Override
    public void onBackPressed() {
        // The static landscape-tablet flag set in onCreate is cleared so later screens do not see
        // it.
        super.onBackPressed();
        SketchOrientationHandler.landscapeHeadedTabGTC = false;

        // On a tablet with the details slide-in open, toggleOverview(true) is also called.
        if (DeviceUtils.isTablet(this) && detailsSlideIn.getVisibility() == View.VISIBLE) {
            toggleOverview(true);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Programmatic setProgress calls are ignored so they neither change the opacity nor mark
        // the picture modified.
        if (!fromUser) return;

        // Example: progress 40 gives (40 - 95) / 100 = -0.55, which onDraftVisibilityChanged turns
        // into opacity 0.55.
        float alpha = valueToAlpha(progress);
        if (alpha != draftAlpha) {
            draftAlpha = alpha;
            onDraftVisibilityChanged(alpha);
            currentPictureModel.setModified(true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onDraftVisibilityChanged(float visibility) {
        // Only negative visibility shows the thermal layer: -0.55 gives alpha 0.55, while 0 or any
        // positive value gives alpha 0, fully hiding it. The result is stored as the model's
        // opacity.
        float alpha = Math.max(-visibility, 0);
        currentPictureModel.setOpacity(alpha);
        // Update alpha of the thermal image overlay
        glmPicureThermalView.setAlpha(alpha);
    }

    @Override
    public void drawUpdatedThermalImage(Bitmap bitmap) {
        glmPicureThermalView.setImageBitmap(bitmap);
    }

    public float getDraftVisibility() {
        return draftAlpha;
    }

    public void setDraftVisibility(float visibility) {
        // The value is clamped to -1..1 first. Example: -0.4 gives progress round(-40 + 95) = 55
        // and opacity 0.4; the slider update is programmatic, so onProgressChanged ignores it.
        visibility = Range.clamp(visibility, -1, +1);
        if (visibility != draftAlpha) {
            draftAlpha = visibility;
            draftSlider.setProgress(alphaToValue(visibility));
            currentPictureModel.setDraftVisibility(visibility);
            onDraftVisibilityChanged(visibility);
        }
    }

    private static int alphaToValue(float alpha) {
        // Inverse of valueToAlpha with the same offset of 95: alpha 0 maps to 95, alpha -1 to -5
        // and alpha 1 to 195.
        return Math.round(alpha * 100 + 95);
    }

    private static float valueToAlpha(int value) {
        return (value - 95) / 100.0f;
    }

    private void onImportBackgroundImage(Uri imageUri, float draftVisibility) {
        // Resets the draft to scale 1 and offset (0, 0) and sets the container to the display
        // size, so the background starts unzoomed and unpanned.
        currentPictureModel.setDraftVisibility(draftVisibility);
        currentPictureModel.setDraftScale(1);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = size.y;

        setContainerWidth(width);
        setContainerHeight(height);


        currentPictureModel.setDraftOffset(0, 0);

        // A URI shows the image in the draft view and resets the draw view and draft view
        // translation to the model's scale; a null URI hides the draft view and clears its image.
        if (imageUri != null) {
            draftView.setVisibility(View.VISIBLE);
            currentPictureModel.displayDraftImage(imageUri.getPath(), draftView);

            // Update draft view translation
            glmPictureDrawView.setTranslation(currentPictureModel.getDraftScale(), 0, 0);
            setDraftViewTranslation(currentPictureModel.getDraftScale(), 0, 0);

            // Saving the Height and Width of Draftview to model.
            currentPictureModel.setDraftViewHeight(draftView.getMeasuredHeight());
            currentPictureModel.setDraftViewWidth(draftView.getMeasuredWidth());

        } else {

            draftView.setVisibility(View.GONE);
            draftView.setImageResource(0);
        }
    }

    public void loadImageFromAppGallery(PictureModel pictureModel) {

        // The companion image path is built by replacing "X.JPG" with "Y.JPG" in the picture path;
        // a path without "X.JPG" stays unchanged, so the picture file itself is read.
        String planImagePath = pictureModel.getPathToPicture();


        String gtcRealImageLocationPath = planImagePath.replace("X.JPG", "Y.JPG");

        // to display real image while drawing thermal image if required
        Uri gtcRealImageLocationUri;
        gtcRealImageLocationUri = Uri.parse(gtcRealImageLocationPath);

        try {
            // First pass over the file: its bytes are parsed into gtcMetaData, and a missing file
            // is only logged.
            loadJFIFImageByteData(new FileInputStream(new File(gtcRealImageLocationPath)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        setUriVGARealImage(gtcRealImageLocationUri);

        InputStream gtcVgaBitmapStream = null;
        try {
            // Second, separate stream over the same file, because the first one is fully read and
            // closed by loadJFIFImageByteData.
            gtcVgaBitmapStream = new FileInputStream(new File(gtcRealImageLocationPath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            final InputStream finalGtcVgaBitmapStream = gtcVgaBitmapStream;
            // Decoding and saving are posted to the UI thread; this runnable is queued before the
            // one onCreate posts after this method returns.
            ThermalActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Bitmap bitmap = BitmapFactory.decodeStream(finalGtcVgaBitmapStream);
                    if (bitmap != null) {
                        // The decoded image is scaled using the parsed metadata, which can be null
                        // if parsing failed.
                        Bitmap scaledBitmap = BitmapUtils.scaleBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), gtcMetaData);
                        if (scaledBitmap != null) {
                            String gtcRealImageLocationPath = planImagePath.replace("X.JPG", "Q.JPG");
                            // The "Q.JPG" path equals the picture path when the name has no
                            // "X.JPG", and the check then keeps the picture file from being
                            // overwritten with the scaled copy.
                            if (!gtcRealImageLocationPath.equals(planImagePath)) {
                                BitmapUtils.saveBitmapAsImage(new File(gtcRealImageLocationPath), scaledBitmap);
                                onImportBackgroundImage(Uri.parse(gtcRealImageLocationPath), 0f);
                            }
                        }
                        // Updating drawing image.

                        if (thermalDrawingView != null && thermalDrawingView.getGtcThermalData() != null) {
                            // The drawing view is refreshed only once it holds thermal data, which
                            // loadJFIFImageByteData supplies on successful parsing.
                            thermalDrawingView.setPictureModel(currentPictureModel);
                            thermalDrawingView.invalidate();
                        }
                    }
                }
            });

        } catch (Exception e) {
            Log.e("Error creating Bitmap", "" + e.getMessage());
        }

    }

    /**
     * Reads the whole stream in 1 KB chunks, lets the parser pick out the metadata bytes and parse
     * them, then passes the result to both views. Any exception is printed and leaves gtcMetaData
     * as it was; the finally block closes both streams either way.
     */
    private void loadJFIFImageByteData(InputStream fis) {

        byte[] bytes;
        ByteArrayOutputStream bao = null;
        try {
            bao = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int len; (len = fis.read(buffer)) != -1; ) {
                bao.write(buffer, 0, len);
            }
            bytes = bao.toByteArray();
            igtcMetaDataParser = new GTCMetaDataParserImpl();
            byte[] dataBytes = igtcMetaDataParser.readMetaDataBytes(bytes);

            StringBuilder strBuilder = new StringBuilder();
            for (byte b : dataBytes) {
                strBuilder.append(String.format("%02X ", b));
            }

            gtcMetaData = igtcMetaDataParser.parseMetaDataBytes(dataBytes);
            // On a null parse result the views keep whatever thermal data they had before.
            if (gtcMetaData != null) {
                if (glmScaleImageView != null)
                    glmScaleImageView.setGtcThermalData(gtcMetaData);

                if (thermalDrawingView != null)
                    thermalDrawingView.setGtcThermalData(gtcMetaData);

            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (bao != null) {
                try {
                    bao.close();
                } catch (Exception e) {
                    Log.e("Thermal Activity ", " Exception in closing the Byte Array Output stream ", e);
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    Log.e("Thermal Activity ", " Exception in closing the Input stream ", e);
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Closes the loading dialog if the activity ends while it is still showing.
        if (thermalImageLoadingProgressDialog != null && thermalImageLoadingProgressDialog.isShowing()) {
            thermalImageLoadingProgressDialog.dismiss();
        }
        super.onDestroy();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public File createJpegImage(Context context) {
        // The export list gets two URIs: the picture file itself, and the file in the images
        // folder whose name has "X.JPG" replaced by "Y.JPG".
        thermaImage = currentPictureModel;

        String planName = thermaImage.getName();
        File planImageFile = new File(thermaImage.getPathToPicture());
        Uri photoUri1 = FileUtils.getFileURI(new File(planImageFile.getPath()));
        thermalExportUri.add(photoUri1);

        File gtcVgaRealImageFile = new File(thermaImage.getImagesFolder() + "/" + planName.replace("X.JPG", "Y.JPG"));
        Uri photoUri2 = FileUtils.getFileURI(new File(gtcVgaRealImageFile.getPath()));
        thermalExportUri.add(photoUri2);

        // The export is named after the project plus the thermal name, or the picture name when
        // the thermal name is null or empty.
        String exportName = (getPlan() != null && getPlan().getThermalName() != null && !getPlan().getThermalName().isEmpty()) ? getPlan().getThermalName() : getPlan().getName();
        exportAsJpeg(thermalExportUri, currentProject.getName() + "_" + exportName);

        // The JPEG is produced by exportAsJpeg from the collected URIs, so no file is returned
        // here.
        return null;
    }

    @Override
    public void onSettingsChanged(AppSettings sender) {
        super.onSettingsChanged(sender);

        // Reformats the reflected temperature after the superclass handles the change, so a
        // switched unit shows at once.
        setTemparatureReferenceValue();
    }
}
