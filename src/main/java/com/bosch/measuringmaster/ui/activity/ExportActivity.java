/*
 * Shows an export-options screen where the user picks a unit, a number of decimal places and which
 * content checkboxes to include, then passes the saved choices to a statically registered PDF
 * exporter. initialize must run before the activity starts so that pdfExporter and
 * EXPORT_KEY_TITLE are set, because the title picks the layout and the quick-sketch hiding rules.
 * onCreate builds the views and hides rows based on intent flags. onResume reloads the unit,
 * decimals and checkboxes from the export settings, or from app settings if the export settings
 * are unmodified. The export button writes the UI back into that same cached ExportSettings object
 * before exporting and finishing.
 */
package com.bosch.measuringmaster.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.pdf.IPdfExporter;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExportActivity extends AbstractBaseActivity implements View.OnClickListener,
    AdapterView.OnItemSelectedListener, DialogInterface
{
  /**
   * Static, so it is shared by every instance and keeps the last value given to initialize; while
   * it is still empty it does not match the quick-sketch title, so the regular layout is used.
   */
  protected static String EXPORT_KEY_TITLE = "";
  LinearLayout ll_attachments;
  Button button_export;
  Button button_cancel;
  private ArrayAdapter<Unit> unitsAdapter;
  DialogInterface.OnDismissListener onDismissListener;
  private Spinner spinnerUnit, spinnerDecimals;
  Unit unitPrevious;
  int positionPrevious;
  TextView txt_measurments;
  LinearLayout checkBoxAreas, checkBoxAngles, checkSelfMeasured;
  TableRow txt_walls, tablewallview, tblRow_wall_line, tblRowDecimalPlaces, tblRowMeasurementUnits,
      tblRowWallWithObjects;

  /**
   * Key for the title
   */
  protected static final String KEY_TITLE = "title";

  boolean notesCheckPrevious = true;
  boolean todoCheckPrevious = true;
  boolean anglesCheckPrevious = true;
  boolean selfMeasuredCheckBox = true;

  /**
   * Static exporter set by initialize; export() does nothing while it is null.
   */
  private static IPdfExporter pdfExporter;
  /**
   * Cached settings object loaded once by getExportSettings, so restore, store and export all read
   * and write the same instance.
   */
  private ExportSettings expSettings;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Views, adapters and listeners are set up only when the storage permission check returns
    // true; otherwise the activity is restarted and every view field stays null.
    Boolean isDone = DeviceUtils.checkStoragePermission(this);
    if (!isDone) {
      restartActivity(this);
    } else {

      // Only the first true flag in the order wall, picture, thermo picks which rows are hidden;
      // with none set, all rows stay visible.
      boolean isWallExport = getIntent().getBooleanExtra("IS_WALL_EXPORT", false);
      boolean isPictureExport = getIntent().getBooleanExtra("IS_PICTURE_EXPORT", false);
      boolean isThermoExport = getIntent().getBooleanExtra("IS_THERMO_EXPORT", false);
      getIntent().getBooleanExtra("IS_AREA_CALCULATOR_EXPORT", false);
      // The quick-sketch title selects its own layout; any other title, including the empty
      // default, uses the standard export dialog.
      if (!EXPORT_KEY_TITLE.equals(getString(R.string.quick_sketch_export))) {
        setContentView(R.layout.activity_dialog_export);
      } else {
        setContentView(R.layout.activity_quick_sketch_dialog_export);
      }
      setupActionBar(false, ConstantsUtils.DEFAULT_HEADER);
      setActionBarMode(16);


      button_export = findViewById(R.id.button_export);
      button_cancel = findViewById(R.id.button_cancel);
      button_export.setOnClickListener(this);
      button_cancel.setOnClickListener(this);
      spinnerUnit = findViewById(R.id.spinner_unit);
      spinnerUnit.setOnItemSelectedListener(this);
      spinnerDecimals = findViewById(R.id.spinner_decimal);
      txt_walls = findViewById(R.id.txt_walls);
      tablewallview = findViewById(R.id.tablewallview);
      tblRow_wall_line = findViewById(R.id.tblRow_wall_line);
      tblRowDecimalPlaces = findViewById(R.id.tblRow_decimal_places);
      tblRowMeasurementUnits = findViewById(R.id.tblRow_unit_measurement);
      tblRowWallWithObjects = findViewById(R.id.tbl_row_wall_with_objects);
      checkBoxAreas = findViewById(R.id.ll_check_areas);
      checkBoxAngles = findViewById(R.id.ll_check_angles);
      checkSelfMeasured = findViewById(R.id.ll_self_measured);
      txt_measurments = findViewById(R.id.txt_measurments);
      if (isWallExport) {
        txt_walls.setVisibility(View.GONE);
        tablewallview.setVisibility(View.GONE);
        tblRowWallWithObjects.setVisibility(View.GONE);
        checkBoxAreas.setVisibility(View.GONE);
        checkBoxAngles.setVisibility(View.GONE);
      } else if (isPictureExport) {
        txt_walls.setVisibility(View.GONE);
        tablewallview.setVisibility(View.GONE);
        tblRowWallWithObjects.setVisibility(View.GONE);
        checkBoxAreas.setVisibility(View.GONE);
        checkBoxAngles.setVisibility(View.GONE);
        checkSelfMeasured.setVisibility(View.GONE);
        txt_measurments.setVisibility(View.GONE);
      } else if (isThermoExport) {
        txt_walls.setVisibility(View.GONE);
        tablewallview.setVisibility(View.GONE);
        tblRow_wall_line.setVisibility(View.GONE);
        // INVISIBLE, unlike the GONE rows around it, still keeps its layout space.
        tblRowWallWithObjects.setVisibility(View.INVISIBLE);
        tblRowMeasurementUnits.setVisibility(View.GONE);
        tblRowDecimalPlaces.setVisibility(View.GONE);
        checkBoxAreas.setVisibility(View.GONE);
        checkBoxAngles.setVisibility(View.GONE);
        checkSelfMeasured.setVisibility(View.GONE);
        txt_measurments.setVisibility(View.GONE);
      }
      List<Unit> volumeUnits = new ArrayList<>();
      // The order returned by Unit.values defines the spinner positions that getPosition and
      // setSelection rely on.
      volumeUnits.addAll(Arrays.asList(Unit.values(getApplicationContext())));

      unitsAdapter =
          new ArrayAdapter<Unit>(this, android.R.layout.simple_spinner_item, volumeUnits);
      unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      spinnerUnit.setAdapter(unitsAdapter);

      ExportSettings exportSettings = getExportSettings();
      if (exportSettings != null) {
        notesCheckPrevious = exportSettings.isExportNotes();
        todoCheckPrevious = exportSettings.isExportTodos();
        anglesCheckPrevious = exportSettings.isExportAngles();

        selfMeasuredCheckBox = exportSettings.isExportOnlySelfMeasured();
        Unit unit = exportSettings.getUnit();
        if (unit != null) {
          // getPosition returns -1 when the saved unit is not in the adapter list, and the
          // selection is then left unchanged.
          int idx = unitsAdapter.getPosition(unit);
          if (idx > -1) {
            spinnerUnit.setSelection(idx);
          }
          unitPrevious = unit;
        }

        int decimalsPosition = exportSettings.getDecimalPlaces();
        // Clamps the saved decimal count to what the saved unit supports; for example, 4 saved
        // places with a unit whose maximum is 2 selects position 2. This is skipped when
        // getUnit() returned null above.
        if (unit != null) {
          decimalsPosition = Math.min(unit.getMaxDecimalPlaces(), decimalsPosition);

          spinnerDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
          spinnerDecimals.setSelection(decimalsPosition);
        }
        positionPrevious = exportSettings.getDecimalPlaces();

      }

    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume and reapplies the values held in the cached settings, so checkbox and
    // spinner edits that were never stored are reset.
    restore();
  }

  /**
   * Set pdf exporter and window title
   *
   * @param exportPdf PDF exporter.
   * @param title     Window title.
   */
  public static void initialize(IPdfExporter exportPdf, String title) {

    // Stored in static fields because the activity is started separately and reads them in
    // onCreate and restore.
    pdfExporter = exportPdf;
    EXPORT_KEY_TITLE = title;

  }

  @Override
  public void onActionBarItemClick(View view) {

    if (view.getId() == R.id.icon_nav_close) {
      finish();
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.button_export:
        // store must come before export, because the exporter receives the same settings object
        // and needs the current choices in it.
        store();
        export();
        dismiss();
        break;
      case R.id.button_cancel:
        dismiss();
        break;
    }
  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // Changing the unit rebuilds the decimals list for the new unit's maximum and keeps the old
    // position where it still fits; for example, position 3 with a new unit whose maximum is 1
    // becomes 1. Calls to setSelection on spinnerUnit in onCreate and restore also lead here.
    if (parent == spinnerUnit) {
      Unit unit = unitsAdapter.getItem(position);
      int decimalsPosition = spinnerDecimals.getSelectedItemPosition();
      decimalsPosition = Math.min(unit.getMaxDecimalPlaces(), decimalsPosition);
      spinnerDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
      spinnerDecimals.setSelection(decimalsPosition);
    }
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {
    // The listener interface requires to override this method.
  }

  /**
   * Builds the entries "0" through maxDecimalPlaces, so each position equals its number of decimal
   * places; a maximum of 2 gives 0, 1 and 2.
   */
  private SpinnerAdapter getDecimalsAdapter(int maxDecimalPlaces) {
    List<String> decimals = new ArrayList<String>();
    for (int placeValue = 0; placeValue <= maxDecimalPlaces; placeValue++) {
      decimals.add(String.valueOf(placeValue));
    }
    ArrayAdapter<String> decimalsAdapter =
        new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, decimals);
    decimalsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    return decimalsAdapter;
  }

  private void export() {
    if (null != pdfExporter) {
      pdfExporter.exportPdf(getExportSettings());
    }
  }

  private boolean getChecked(int viewId) {
    // Returns false when the id is not found in the current layout or is not a CheckBox, so store
    // then saves false for that option.
    View v = findViewById(viewId);
    if (v instanceof CheckBox) {
      CheckBox cb = (CheckBox) findViewById(viewId);
      return cb.isChecked();
    }
    return false;
  }

  private ExportSettings getExportSettings() {
    // Loaded lazily from the settings manager; if that returns null, the next call tries again.
    if (null == expSettings) {
      expSettings = MeasuringMasterApp.getSettingsManager(this).getExportSettings();
    }
    return expSettings;
  }

  private void restore() {
    ExportSettings exportSettings = getExportSettings();
    if (exportSettings != null) {
      Unit unit;
      // Modified export settings take priority; otherwise the unit and decimals come from the
      // general app settings, while the checkboxes always come from the export settings.
      if (exportSettings.isSettingsModified()) {
        unit = exportSettings.getUnit();
      } else {
        unit = appSettings.getUnit();
      }
      if (unit != null) {
        int idx = unitsAdapter.getPosition(unit);
        if (idx > -1) {
          spinnerUnit.setSelection(idx);
        }
      }
      int decimalPlaces;
      if (exportSettings.isSettingsModified()) {
        // Caps the restored value at 4 places; it is clamped again below to the unit maximum,
        // which also sizes the adapter.
        decimalPlaces = Math.min(4, exportSettings.getDecimalPlaces());
      } else {
        // Caps the restored value at 4 places; it is clamped again below to the unit maximum,
        // which also sizes the adapter.
        decimalPlaces = Math.min(4, appSettings.getDecimalPlaces());
      }

      // With no unit, the decimals spinner keeps whatever adapter and selection it already had.
      if (unit != null) {
        decimalPlaces = Math.min(unit.getMaxDecimalPlaces(), decimalPlaces);
        spinnerDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
        spinnerDecimals.setSelection(decimalPlaces);
      }

      setChecked(R.id.check_angles, exportSettings.isExportAngles());
      setChecked(R.id.check_areas, exportSettings.isExportAreas());
      setChecked(R.id.check_notes, exportSettings.isExportNotes());
      setChecked(R.id.check_self_measured, exportSettings.isExportOnlySelfMeasured());
      setChecked(R.id.check_pictures, exportSettings.isExportPictures());
      setChecked(R.id.check_to_dos, exportSettings.isExportTodos());
      setChecked(R.id.check_walls_with_objects, exportSettings.isExportWallsWithObjects());
      // In quick-sketch mode, the pictures, angles, areas and walls-with-objects checkboxes are
      // all disabled and hidden by setdisable, and the wall header and table are removed.
      if (EXPORT_KEY_TITLE.equals(getString(R.string.quick_sketch_export))) {

        setdisable(R.id.check_pictures, false);
        setdisable(R.id.check_angles, exportSettings.isExportAngles());
        setdisable(R.id.check_areas, exportSettings.isExportAreas());
        setdisable(R.id.check_walls_with_objects, false);
        txt_walls.setVisibility(View.GONE);
        tablewallview.setVisibility(View.GONE);
      }

    }
  }

  private void setChecked(int viewId, boolean checked) {
    // A missing or non-CheckBox view is skipped silently, so one settings call can serve several
    // layouts.
    View v = findViewById(viewId);
    if (v instanceof CheckBox) {
      CheckBox cb = (CheckBox) findViewById(viewId);
      cb.setChecked(checked);
    }
  }

  private void setdisable(int viewId, boolean checked) {
    // Disables a view and removes it from the layout, but only when that id is a CheckBox in the
    // current layout.
    View v = findViewById(viewId);
    if (v instanceof CheckBox) {
      v.setEnabled(false);
      v.setVisibility(View.GONE);
    }
  }

  private void store() {
    ExportSettings exportSettings = getExportSettings();
    if (exportSettings != null) {
      // Hidden checkboxes still report their checked state, but checkboxes absent from the layout
      // are saved as false.
      exportSettings.setExportNotes(getChecked(R.id.check_notes));
      exportSettings.setExportAngles(getChecked(R.id.check_angles));
      exportSettings.setExportAreas(getChecked(R.id.check_areas));
      exportSettings.setExportPictures(getChecked(R.id.check_pictures));
      exportSettings.setExportOnlySelfMeasured(getChecked(R.id.check_self_measured));
      exportSettings.setExportTodos(getChecked(R.id.check_to_dos));
      exportSettings.setExportWallsWithObjects(getChecked(R.id.check_walls_with_objects));

      // The position equals the number of places because of how getDecimalsAdapter builds its
      // list; -1 means nothing is selected, and the saved value is then kept.
      int decimalPlaces = spinnerDecimals.getSelectedItemPosition();
      if (decimalPlaces >= 0) {
        exportSettings.setDecimalPlaces(decimalPlaces);
      }
      // A null selection, as with an empty adapter, keeps the previously saved unit.
      Unit unit = (Unit) spinnerUnit.getSelectedItem();
      if (unit != null) {
        exportSettings.setUnit(unit);
      }
      // Saves the changes so that the next restore reads them.
      exportSettings.store();
    }
  }

  @Override
  public void dismiss() {
    // Closes the activity, which is used by both buttons after any export has been started.
    finish();
  }

  @Override
  public void cancel() {
  }

}
