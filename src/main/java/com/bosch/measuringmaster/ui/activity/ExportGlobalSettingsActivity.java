/*
 * Lets the user edit export options (notes, to-dos, angles, self-measured only, own logo, unit and
 * decimal places) and writes them into the shared ExportSettings when Save is tapped. onCreate
 * wires the views, fills the unit spinner, shows logo.jpeg from the data directory if it exists,
 * registers one receiver for the logo import result and then calls restore() to copy the saved
 * settings into the views. Choosing a unit rebuilds the decimals spinner so it offers only 0 up to
 * that unit's maximum. A logo pick goes through openImportImageIntent and onActivityResult to
 * ExportLogoService, and a LOGO_IMPORT_OK broadcast refreshes the preview. The Boolean fields
 * mirror checkbox states between restore() and store().
 */
package com.bosch.measuringmaster.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.service.project.ExportLogoService;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the Export Settings
 */
public class ExportGlobalSettingsActivity extends AbstractBaseActivity
        implements AppSettings.OnSettingsChangedListener, View.OnClickListener, AdapterView.OnItemSelectedListener, DialogInterface {

    /**
     * Intent extra key for a boolean that onCreate reads into exportActivity; onCreate calls
     * getExtras() on the launching intent, so that intent must carry extras.
     */
    public static final String EXPORT_ACTIVITY = "com.bosch.measuringmaster.ui.activity.EXPORT_ACTIVITY";

    /**
     * Filled by getExportSettings(); the save click uses the field directly, which relies on
     * restore() in onCreate having filled it already.
     */
    private ExportSettings expSettings;

    CheckBox notesCheckbox;

    CheckBox todoCheckbox;

    CheckBox anglesCheckbox;


    CheckBox selfMeasured;
    CheckBox useOwnLogo;

    Button uploadLogo;
    private ImageView showUploadLogo;
    Button saveButton;

    private Spinner spinnerUnit;

    private Spinner spinnerDecimals;

    private ArrayAdapter<Unit> unitsAdapter;


    boolean exportActivity;

    /**
     * Mirrors of the checkbox states, written by restore() and store() and passed to the settings
     * setters; useOwnLogoCheck is also cleared whenever no logo file is found.
     */
    Boolean notescheck = false;
    Boolean todocheck = false;
    Boolean cameraOpen = false;
    Boolean useOwnLogoCheck = false;
    Boolean anglesCheck = false;
    Boolean measuredAngles = false;
    Boolean onExport = true;

    private String selectedPicturePath = null;

    private boolean receiverRegistered = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without storage permission the activity is restarted, and none of the views, spinners or
        // receivers below are set up.
        if(!DeviceUtils.checkStoragePermission(MeasuringMasterApp.getActivity())){
            restartActivity(this);
        }else {
            exportActivity = getIntent().getExtras().getBoolean(EXPORT_ACTIVITY);

            setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
            setActionBarMode(38);
            setTitle(R.string.export_settings_title);
            setContentView(R.layout.activity_global_export_settings);

            notesCheckbox = findViewById(R.id.export_global_notes_checkbox);
            todoCheckbox = findViewById(R.id.export_global_todo_checkbox);
            anglesCheckbox = findViewById(R.id.export_global_angles_checkbox);
            selfMeasured = findViewById(R.id.export_global_self_measured_checkbox);
            uploadLogo = findViewById(R.id.export_global_logo_upload);
            uploadLogo.setOnClickListener(this);
            useOwnLogo = findViewById(R.id.use_logo);
            showUploadLogo = findViewById(R.id.own_logo_use);
            saveButton = findViewById(R.id.button_export_global_save);
            saveButton.setOnClickListener(this);

            spinnerUnit = findViewById(R.id.spinner_unit);
            spinnerUnit.setOnItemSelectedListener(this);
            spinnerDecimals = findViewById(R.id.spinner_decimal);
            spinnerDecimals.setOnItemSelectedListener(this);

            // Copied into a list for the adapter; restore() looks units up in it with getPosition,
            // and onItemSelected reads them back by position.
            List<Unit> units = new ArrayList<Unit>();
            units.addAll(Arrays.asList(Unit.values(this)));

            unitsAdapter = new ArrayAdapter<Unit>(this, R.layout.simple_spinner_item_modified, units);
            unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerUnit.setAdapter(unitsAdapter);

            // Only logo.jpeg in the data directory counts as an uploaded logo; without it the
            // own-logo checkbox is unchecked and disabled, so it cannot be saved as checked.
            File path = new File(FileUtils.getDataDir().toString());
            File file = new File(path, "logo" + ".jpeg");
            if (file.exists()) {
                showUploadLogo.setVisibility(View.VISIBLE);
                showUploadLogo.setImageDrawable(null);
                showUploadLogo.setImageURI(Uri.fromFile(file));
                useOwnLogo.setEnabled(true);
            } else {
                useOwnLogo.setChecked(false);
                useOwnLogo.setEnabled(false);
                useOwnLogoCheck = false;
                showUploadLogo.setVisibility(View.GONE);
            }
            // Both actions go to the same receiver, which tells them apart by action in onReceive.
            IntentFilter failed = new IntentFilter("LOGO_IMPORT_ERROR");
            DeviceUtils.registerAppReceiver(this, mReceiver, failed);
            IntentFilter success = new IntentFilter("LOGO_IMPORT_OK");
            DeviceUtils.registerAppReceiver(this, mReceiver, success);
            receiverRegistered = true;
            // Runs last because it writes into the views and spinners found above and needs
            // unitsAdapter to be set.
            restore();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Only the unit spinner is handled here; the decimals spinner's position is read later by
        // store().
        if (parent == spinnerUnit) {
            Unit unit = unitsAdapter.getItem(position);
            // For ftfractin and fractin the decimals spinner is disabled, but it is still rebuilt
            // below.
            if (unit != null && (unit.equals(Unit.ftfractin) || unit.equals(Unit.fractin))) {
                spinnerDecimals.setEnabled(false);
            } else {
                spinnerDecimals.setEnabled(true);
            }

            // Keeps the current decimals choice when the new unit allows it, otherwise drops to
            // the new maximum; for example, position 3 selected and a unit with maximum 2 gives
            // position 2 in the list 0..2.
            int availableDecimals = unit.getMaxDecimalPlaces();
            int decimalsToSelect = spinnerDecimals.getSelectedItemPosition();
            availableDecimals = Math.min(availableDecimals, decimalsToSelect);
            // Replacing the adapter drops the old selection, so the position computed above is
            // applied afterwards.
            SpinnerAdapter selectedUnitDecimalPlaces = getDecimalsAdapter(unit.getMaxDecimalPlaces());
            spinnerDecimals.setAdapter(selectedUnitDecimalPlaces);
            spinnerDecimals.setSelection(availableDecimals);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    /**
     * Only the back icon is handled, and it closes the screen without storing anything.
     */
    public void onActionBarItemClick(View item) {
        if (item.getId() == R.id.img_back_btn) {
            goBackToPreviousScreen();
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_export_global_save:
                // Once the settings are marked modified, restore() takes unit and decimals from
                // the export settings rather than the app settings.
                expSettings.setSettingsModified(true);
                expSettings.setSettingsChanged(true);
                // store() copies the view states into the settings and persists them before
                // finish() closes the screen.
                store();
                goBackToPreviousScreen();
                break;

            case R.id.export_global_logo_upload:
                // The picked image is aimed at Templogo.jpeg in the root data directory, which is
                // created here if absent; the accepted logo is later read as logo.jpeg.
                File dir = FileUtils.getRootDataDir();
                File path = null;
                if (dir.exists()) {
                    path = new File(dir, "Templogo" + ".jpeg");
                } else {
                    dir.mkdir();
                    path = new File(dir, "Templogo" + ".jpeg");
                }
                openImportImageIntent(Uri.fromFile(path), R.string.import_logo, false, null);

                break;


        }

    }

    /**
     * On LOGO_IMPORT_OK it decodes logo.jpeg from the root data directory and updates the preview
     * only when decoding returns a bitmap; afterwards it clears mImageFile so the next
     * onActivityResult starts without a file. On LOGO_IMPORT_ERROR it shows a short toast.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("LOGO_IMPORT_OK".equals(intent.getAction())) {
                mImageFile = new File(FileUtils.getRootDataDir(), "logo.jpeg");
                Bitmap bitmap = BitmapFactory.decodeFile(mImageFile.getPath());
                if (bitmap != null) {
                    if (mImageFile != null && mImageFile.exists()) {
                        showUploadLogo.setVisibility(View.VISIBLE);
                        // Clearing the drawable first makes setImageURI reload the file even when
                        // the URI is the same as the one already shown.
                        showUploadLogo.setImageDrawable(null);
                        showUploadLogo.setImageURI(Uri.fromFile(mImageFile));
                        showUploadLogo.refreshDrawableState();
                        useOwnLogo.setEnabled(true);
                    } else {
                        useOwnLogo.setChecked(false);
                        useOwnLogo.setEnabled(false);
                        useOwnLogoCheck = false;
                        showUploadLogo.setVisibility(View.GONE);
                    }
                }
                mImageFile = null;
            } else if ("LOGO_IMPORT_ERROR".equals(intent.getAction())) {
                Activity activity = MeasuringMasterApp.getActivity();
                String failure_import_logo = context.getResources().getString(R.string.import_picture_problem);
                Toast.makeText(activity, failure_import_logo, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both flags are cleared on every result, whatever the request code, before the base class
        // also handles it.
        cameraFlag = false;
        cameraOpen = false;
        // Only request code 100 with RESULT_OK is handled. flag is true, meaning a camera capture,
        // when there is no data intent, when the intent has neither an action nor a data URI, or
        // when its action is ACTION_IMAGE_CAPTURE; any other result is treated as a gallery pick
        // and copied to Templogo.jpeg.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            boolean flag = true;
            if (data != null) {
                String action = data.getAction();
                if (action == null) {
                    flag = data.getData() != null ? false : true;
                } else {
                    flag = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
            }
            if (flag) {
                // For a camera result, an mImageFile that is already set is reused; otherwise
                // Templogo.jpeg in the data directory is used, and the directory is created if
                // needed.
                if (mImageFile == null) {
                    File path = new File(FileUtils.getDataDir().toString());
                    if (!path.exists()) {
                        path.mkdir();
                    }
                    mImageFile = new File(path, "Templogo" + ".jpeg");
                }
            } else {
                mImageFile = FileUtils.chooseImageFromGallery(this, data, "Templogo" + ".jpeg");
            }
            // Only a non-empty path is handed to the import service, so a null result from the
            // gallery copy stops here.
            if (mImageFile != null && mImageFile.toString() != null && mImageFile.toString().length() > 0) {
                importLogo(mImageFile.toString());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts ExportLogoService with the image path under the PICTURE_PATH extra; the preview
     * changes only when a LOGO_IMPORT_OK broadcast reaches mReceiver.
     */
    private void importLogo(String picturePath) {
        Intent intent = new Intent(this, ExportLogoService.class);
        intent.putExtra("PICTURE_PATH", picturePath);
        startService(intent);
    }

    @Override
    public void onSettingsChanged(AppSettings appSettings) {
    }


    /**
     * Fetched once from the settings manager and then served from expSettings; store() and
     * restore() both check the result for null.
     */
    private ExportSettings getExportSettings() {
        if (expSettings == null) {
            expSettings = MeasuringMasterApp.getSettingsManager(this).getExportSettings();
        }
        return expSettings;
    }

    /**
     * Writes every checkbox, the decimals position and the selected unit into the export settings,
     * then persists them. The decimals position equals its value because getDecimalsAdapter lists
     * 0, 1, 2 and so on; a position of -1 (nothing selected) leaves the stored value unchanged.
     */
    private void store() {
        ExportSettings exportSettings = getExportSettings();
        if (exportSettings != null) {
            notescheck = notesCheckbox.isChecked();
            todocheck = todoCheckbox.isChecked();
            anglesCheck = anglesCheckbox.isChecked();
            measuredAngles = selfMeasured.isChecked();
            useOwnLogoCheck = useOwnLogo.isChecked();
            exportSettings.setExportNotes(notescheck);
            exportSettings.setExportTodos(todocheck);
            exportSettings.setExportAngles(anglesCheck);
            exportSettings.setExportOnlySelfMeasured(measuredAngles);
            exportSettings.setExportUseOwnLogo(useOwnLogoCheck);

            int decimalPlaces = spinnerDecimals.getSelectedItemPosition();
            if (decimalPlaces >= 0) {
                exportSettings.setDecimalPlaces(decimalPlaces);
            }

            Unit unit = (Unit) spinnerUnit.getSelectedItem();
            if (unit != null) {
                exportSettings.setUnit(unit);
            }
            exportSettings.store();
        }
    }

    private void goBackToPreviousScreen() {
        finish();
    }

    /**
     * Copies the saved export settings into the checkboxes and spinners, then writes the checkbox
     * states back into the settings object without persisting them.
     */
    private void restore() {
        ExportSettings exportSettings = getExportSettings();
        if (exportSettings != null) {
            if (notesCheckbox != null) {
                if (exportSettings.isExportNotes()) {
                    notesCheckbox.setChecked(true);
                    notescheck = true;
                } else {
                    notesCheckbox.setChecked(false);
                    notescheck = false;
                }
            }
            if (notesCheckbox != null) {
                if (exportSettings.isExportTodos()) {
                    todoCheckbox.setChecked(true);
                    todocheck = true;
                } else {
                    todoCheckbox.setChecked(false);
                    todocheck = false;
                }
            }
            if (selfMeasured != null) {
                if (exportSettings.isExportOnlySelfMeasured()) {
                    selfMeasured.setChecked(true);
                    measuredAngles = true;
                } else {
                    selfMeasured.setChecked(false);
                    measuredAngles = false;
                }
            }
            if (anglesCheckbox != null) {
                if (exportSettings.isExportAngles()) {
                    anglesCheckbox.setChecked(true);
                    anglesCheck = true;
                } else {
                    anglesCheckbox.setChecked(false);
                    anglesCheck = false;
                }
            }
            File path = new File(FileUtils.getDataDir().toString());
            File logo = new File(path, "logo" + ".jpeg");
            if (useOwnLogo != null) {
                // Own logo shows as checked only when the setting is on and logo.jpeg still
                // exists, so a missing file also turns the setting off in memory through the
                // writes below.
                if (exportSettings.isExportUseOwnLogo() && logo.exists()) {
                    useOwnLogo.setChecked(true);
                    useOwnLogoCheck = true;

                } else {
                    useOwnLogo.setChecked(false);
                    useOwnLogoCheck = false;
                }
            }

            // Brings the in-memory settings in line with what the screen shows, for example own
            // logo off when the file is gone; nothing is persisted until store() runs.
            exportSettings.setExportNotes(notescheck);
            exportSettings.setExportTodos(todocheck);
            exportSettings.setExportAngles(anglesCheck);
            exportSettings.setExportOnlySelfMeasured(measuredAngles);
            exportSettings.setExportUseOwnLogo(useOwnLogoCheck);


            Unit unit;
            // Until the screen has been saved once, unit and decimals come from the general app
            // settings instead of the export settings.
            if(exportSettings.isSettingsModified()){
                unit = exportSettings.getUnit();
            }else{
                unit = appSettings.getUnit();
            }

            int decimalPlaces;
            if (unit != null) {
                // A unit that is not in the adapter leaves the spinner on its current item.
                int unitIndex = unitsAdapter.getPosition(unit);
                if (unitIndex > -1) {
                    spinnerUnit.setSelection(unitIndex);
                }
            }

            if(exportSettings.isSettingsModified()){
                // Capped at 4 here, and below at the unit's own maximum.
                decimalPlaces = Math.min(4, exportSettings.getDecimalPlaces());
            }else{
                decimalPlaces = Math.min(4, appSettings.getDecimalPlaces());
            }

            // Skipped when no unit was found, since unit may be null at this point.
            if (unit != null) {
                // For example, a saved value of 4 with a unit whose maximum is 2 becomes 2,
                // selected in a spinner offering 0..2.
                decimalPlaces = Math.min(unit.getMaxDecimalPlaces(), decimalPlaces);
                SpinnerAdapter selectedUnitDecimalPlaces = getDecimalsAdapter(unit.getMaxDecimalPlaces());
                spinnerDecimals.setAdapter(selectedUnitDecimalPlaces);
                spinnerDecimals.setSelection(decimalPlaces);
            }
        }
    }

    /**
     * Builds the entries "0" up to the given maximum, so position and decimal count coincide; a
     * maximum of 3 gives the four entries 0, 1, 2, 3, and a negative maximum gives an empty list.
     */
    private SpinnerAdapter getDecimalsAdapter(int unitAllowedMaxDecimals) {
        List<String> units = new ArrayList<String>();
        for (int i = 0; i <= unitAllowedMaxDecimals; i++) {
            units.add(String.valueOf(i));
        }

        ArrayAdapter<String> unitsAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item_modified, units);
        unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return unitsAdapter;
    }

    public void onResume() {
        super.onResume();
        // restore() runs in onCreate only, so unsaved edits are kept when the screen returns from
        // the logo picker and the crop screen.
        if(DeviceUtils.checkStoragePermission(this)){
            // The sensor-portrait lock is applied only while storage permission is held, the same
            // condition onCreate checks.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            onExport = true;
        }
    }

    /**
     * The DialogInterface methods are implemented with empty bodies.
     */
    @Override
    public void cancel() {

    }

    @Override
    public void dismiss() {

    }

    @Override
    protected void onDestroy() {
        // The receiver is registered only when permission held in onCreate; the flag set there
        // says whether there is one to unregister, whatever the permission is now.
        if(receiverRegistered){
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }
}
