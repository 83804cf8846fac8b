/*
 * Shows a PDF export options dialog where the user picks what to include (notes, angles, areas,
 * pictures, to-dos, walls with objects, self-measured only), a measurement unit and a number of
 * decimal places. onCreated wires the views, hides rows according to the export-type flags, fills
 * the unit spinner and calls restore to load the current export settings, or the app settings if
 * the export settings are not marked modified. Changing the unit rebuilds the decimals spinner.
 * The export button writes the choices back through store, hands that same cached settings object
 * to the PDF exporter, notifies the dismiss listener and closes the dialog.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.pdf.IPdfExporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExportDialogFragment extends AbstractDialogFragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    protected final static String KEY_TITLE = "title";
    /**
     * Static, so one value is shared by every instance; each newInstance call overwrites it, and
     * restore compares it with the quick-sketch export string to decide whether to hide extra
     * options.
     */
    protected static String EXPORT_KEY_TITLE = "";
    /**
     * Cached by getExportSettings on first access while an activity is present; store and export
     * both work on this same object.
     */
    private ExportSettings expSettings;
    private AppSettings appSettings;
    private ArrayAdapter<Unit> unitsAdapter;
    private Spinner spinnerUnit;
    private Spinner spinnerDecimals;
    private IPdfExporter pdfExporter;
    private onPDFDismissListner pdfListner;
    /**
     * Export-type flags are read once in onCreated, checked in the order wall, picture, thermo, so
     * they must be set before the view is built and the first true one decides the layout.
     */
    private boolean isWallExport;
    private boolean isPictureExport;
    private boolean isThermoExport;
    private boolean isAreaCalculatorExport;
    TableRow txt_walls, tblerow, tbleRowMeasurmentUnits, tbleRowWallLine, tableRowWallWithObjects,tblRow_unit_decimal;
    TextView txt_measurements;
    CheckBox checkBoxAreas, checkBoxAngles, check_self_measured;

    /**
     * Stores the localized export title and the layout resource in the arguments, and records the
     * key in the shared static field for restore.
     */
    public static ExportDialogFragment newInstance(Context context, String key) {
        ExportDialogFragment dialog = new ExportDialogFragment();

        Bundle args = new Bundle();
        args.putString(KEY_TITLE, context.getString(R.string.export));
        args.putInt("content", R.layout.fragment_dialog_export);
        dialog.setArguments(args);

        EXPORT_KEY_TITLE = key;
        return dialog;
    }

    public boolean isWallExport() {
        return isWallExport;
    }

    public void setWallExport(boolean wallExport) {
        isWallExport = wallExport;
    }

    public boolean isPictureExport() {
        return isPictureExport;
    }

    public void setPictureExport(boolean pictureExport) {
        isPictureExport = pictureExport;
    }

    public boolean isThermoExport() {
        return isThermoExport;
    }

    public void setThermoExport(boolean thermoExport) {
        isThermoExport = thermoExport;
    }

    public void setAreaCalculatorExport(boolean isAreaCalculatorExport) {
        this.isAreaCalculatorExport = isAreaCalculatorExport;
    }

    /**
     * Export runs store before export because the exporter receives the same cached settings
     * object that store has just updated; both buttons report false to the listener before
     * dismissing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_export_pdf:
                store();
                export();
                if (pdfListner != null)
                    pdfListner.onDialogDismiss(false);
                dismiss();
                break;
            case R.id.button_cancel:
                if (pdfListner != null)
                    pdfListner.onDialogDismiss(false);
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (parent == spinnerUnit) {
            Unit newUnit = unitsAdapter.getItem(position);
            // The old selection is read before the adapter is swapped, e.g. with position 3
            // selected and a new unit allowing 2 decimals, i becomes 2 and the new list holds 0,
            // 1, 2.
            int i = Math.min(newUnit.getMaxDecimalPlaces(),  spinnerDecimals.getSelectedItemPosition());
            spinnerDecimals.setAdapter(getDecimalsAdapter(newUnit.getMaxDecimalPlaces()));
            spinnerDecimals.setSelection(i);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    private void export() {
        if (getPdfExporter() != null) {
            getPdfExporter().exportPdf(getExportSettings());
        }
    }

    /**
     * Returns false when the id is missing or not a checkbox; a hidden checkbox still reports its
     * checked state, so store writes back whatever restore loaded into it.
     */
    private boolean getChecked(int id) {
        View view = findViewById(id);
        if (view instanceof CheckBox)
            return ((CheckBox) view).isChecked();
        return false;
    }

    private boolean checkCheckedStatus(int id) {
        View view = findViewById(id);
        if (view instanceof CheckBox)
            return ((CheckBox) view).isChecked();
        return false;
    }

    /**
     * Lists "0" up to the maximum, so each item's position equals its decimal count, which store
     * relies on when it saves the selected position; a maximum of 3 gives four items, and a
     * negative maximum gives an empty list.
     */
    private SpinnerAdapter getDecimalsAdapter(int unit_max_decimal) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; i <= unit_max_decimal; i++) {
            values.add(String.valueOf(i));
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Returns null if nothing is cached yet and the fragment has no activity; restore, store and
     * export then skip their work.
     */
    private ExportSettings getExportSettings() {
        if (expSettings == null && getActivity() != null) {
            expSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getExportSettings();
        }
        return expSettings;
    }

    /**
     * Needs unitsAdapter and both spinners to exist, so it runs at the end of onCreated; if the
     * stored unit is not in the adapter, getPosition returns -1 and the unit spinner keeps its
     * current selection.
     */
    private void restore() {
        ExportSettings expSettings = getExportSettings();

        if (expSettings != null) {
            appSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getAppSettings();

            // Export settings are used only once they are marked modified; otherwise the app-wide
            // unit and decimal places seed the dialog.
            Unit unit = expSettings.isSettingsModified() ? expSettings.getUnit()
                    : appSettings.getUnit();
            if (unit != null) {
                int pos = unitsAdapter.getPosition(unit);
                if (pos > -1)
                    spinnerUnit.setSelection(pos);
            }
            // The decimal count is capped at 4 and at the chosen unit's maximum decimal places
            // before it is used as a spinner position.
            int decimalPlaces = expSettings.isSettingsModified() ? Math.min(
                    4, expSettings.getDecimalPlaces())
                    : Math.min(4, appSettings.getDecimalPlaces());
            // Example: a stored count of 6 becomes 4, and with a unit allowing 3 decimal places
            // the decimals spinner selects position 3; with a null unit neither spinner is changed
            // here.
            if (unit != null) {
                spinnerDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
                spinnerDecimals.setSelection(Math.min(decimalPlaces, unit.getMaxDecimalPlaces()));
            }
            // Checkboxes are filled before any hiding below, so hidden ones still carry the stored
            // values.
            setChecked(R.id.check_angles, expSettings.isExportAngles());
            setChecked(R.id.check_areas, expSettings.isExportAreas());
            setChecked(R.id.check_notes, expSettings.isExportNotes());
            setChecked(R.id.check_self_measured, expSettings.isExportOnlySelfMeasured());
            setChecked(R.id.check_pictures, expSettings.isExportPictures());
            setChecked(R.id.check_to_dos, expSettings.isExportTodos());
            setChecked(R.id.check_walls_with_objects, expSettings.isExportWallsWithObjects());

            // For a quick sketch export the pictures, angles, areas and walls-with-objects
            // checkboxes are all hidden and disabled, together with two wall rows.
            if (getString(R.string.quick_sketch_export).equals(EXPORT_KEY_TITLE)) {
                setdisable(R.id.check_pictures, false);
                setdisable(R.id.check_angles, expSettings.isExportAngles());
                setdisable(R.id.check_areas, expSettings.isExportAreas());
                setdisable(R.id.check_walls_with_objects, false);
                txt_walls.setVisibility(View.GONE);
                tblerow.setVisibility(View.GONE);
            }
        }
    }

    private void setChecked(int id, boolean checked) {
        View view = findViewById(id);
        if (view instanceof CheckBox)
            ((CheckBox) view).setChecked(checked);
    }

    /**
     * Whatever status is passed, a checkbox found under the id is both hidden and disabled; other
     * views are left untouched.
     */
    private void setdisable(int id, boolean status) {
        View view = findViewById(id);
        if (view instanceof CheckBox) {
            view.setVisibility(View.GONE);
            view.setEnabled(false);
        }
    }

    /**
     * Does nothing when settings are unavailable; a decimals position of -1 (no selection) or a
     * null unit keeps the previous value, then the whole object is persisted.
     */
    public void store() {
        ExportSettings expSettings = getExportSettings();

        if (expSettings != null) {
            expSettings.setExportNotes(getChecked(R.id.check_notes));
            expSettings.setExportAngles(getChecked(R.id.check_angles));
            expSettings.setExportAreas(getChecked(R.id.check_areas));
            expSettings.setExportPictures(getChecked(R.id.check_pictures));
            expSettings.setExportOnlySelfMeasured(getChecked(R.id.check_self_measured));
            expSettings.setExportTodos(getChecked(R.id.check_to_dos));
            expSettings.setExportWallsWithObjects(getChecked(R.id.check_walls_with_objects));

            int decimals = spinnerDecimals.getSelectedItemPosition();
            if (decimals >= 0)
                expSettings.setDecimalPlaces(decimals);

            Unit unit = (Unit) spinnerUnit.getSelectedItem();
            if (unit != null)
                expSettings.setUnit(unit);

            expSettings.store();
        }
    }

    /**
     * Wires both buttons and caches the row and checkbox views, then applies visibility for the
     * export type before building the unit list and restoring settings.
     */
    @Override
    void onCreated() {
        findViewById(R.id.button_export_pdf).setOnClickListener(this);
        findViewById(R.id.button_cancel).setOnClickListener(this);

        spinnerUnit = (Spinner) findViewById(R.id.spinner_unit);
        spinnerUnit.setOnItemSelectedListener(this);

        spinnerDecimals = (Spinner) findViewById(R.id.spinner_decimal);
        txt_walls = (TableRow) findViewById(R.id.txt_walls);
        tblerow = (TableRow) findViewById(R.id.tblerow);
        checkBoxAreas = (CheckBox) findViewById(R.id.check_areas);
        checkBoxAngles = (CheckBox) findViewById(R.id.check_angles);
        check_self_measured = (CheckBox) findViewById(R.id.check_self_measured);
        txt_measurements = (TextView) findViewById(R.id.txt_measurements);
        tbleRowMeasurmentUnits = (TableRow) findViewById(R.id.tblRow_unit_measurement);
        tbleRowWallLine = (TableRow) findViewById(R.id.tblRow_wall_line);
        tableRowWallWithObjects = (TableRow) findViewById(R.id.table_row_wall_with_objects);
        tblRow_unit_decimal = (TableRow) findViewById(R.id.tblRow_unit_decimal);
        if (isWallExport()) {
            txt_walls.setVisibility(View.GONE);
            tblerow.setVisibility(View.GONE);
            tableRowWallWithObjects.setVisibility(View.GONE);
            checkBoxAreas.setVisibility(View.GONE);
            checkBoxAngles.setVisibility(View.GONE);
        } else if (isPictureExport) {
            txt_walls.setVisibility(View.GONE);
            tblerow.setVisibility(View.GONE);
            tableRowWallWithObjects.setVisibility(View.GONE);
            checkBoxAreas.setVisibility(View.GONE);
            checkBoxAngles.setVisibility(View.GONE);
            check_self_measured.setVisibility(View.GONE);
            txt_measurements.setVisibility(View.GONE);
        } else if (isThermoExport) {
            txt_walls.setVisibility(View.GONE);
            tblerow.setVisibility(View.GONE);
            tbleRowMeasurmentUnits.setVisibility(View.GONE);
            tbleRowWallLine.setVisibility(View.GONE);
            tblerow.setVisibility(View.GONE);
            tbleRowWallLine.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps this row's space in the layout.
            tableRowWallWithObjects.setVisibility(View.INVISIBLE);
            checkBoxAreas.setVisibility(View.GONE);
            checkBoxAngles.setVisibility(View.GONE);
            check_self_measured.setVisibility(View.GONE);
            txt_measurements.setVisibility(View.GONE);
            tblRow_unit_decimal.setVisibility(View.GONE);
        } else {
            // Default export shows the wall rows and the area and angle checkboxes explicitly.
            txt_walls.setVisibility(View.VISIBLE);
            tblerow.setVisibility(View.VISIBLE);
            tableRowWallWithObjects.setVisibility(View.VISIBLE);
            checkBoxAreas.setVisibility(View.VISIBLE);
            checkBoxAngles.setVisibility(View.VISIBLE);
        }
        // unitsAdapter must be set on the spinner before restore, which looks up the stored unit's
        // position in it.
        List<Unit> units = new ArrayList<Unit>();
        Unit[] unitArray = Unit.values(getActivity());
        units.addAll(Arrays.asList(unitArray));
        unitsAdapter = new ArrayAdapter<Unit>(getActivity(),
                android.R.layout.simple_spinner_item, units);
        unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerUnit.setAdapter(unitsAdapter);

        // The fragment instance survives configuration changes, keeping the exporter, listener and
        // flags given through the setters.
        setRetainInstance(true);
        restore();
    }

    public IPdfExporter getPdfExporter() {
        return pdfExporter;
    }

    public void setPdfExporter(IPdfExporter pdfExporter) {
        this.pdfExporter = pdfExporter;
    }

    public onPDFDismissListner getPdfListner() {
        return pdfListner;
    }

    public void setPdfListner(onPDFDismissListner pdfListner) {
        this.pdfListner = pdfListner;
    }

    /**
     * Implemented by the caller to learn that the dialog closed; this class passes false in both
     * of its calls.
     */
    public interface onPDFDismissListner {
        public void onDialogDismiss(boolean isPdfGeneration);
    }
}
