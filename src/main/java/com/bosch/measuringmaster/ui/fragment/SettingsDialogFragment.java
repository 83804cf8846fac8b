package com.bosch.measuringmaster.ui.fragment;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.AppLanguage;
import com.bosch.measuringmaster.enums.AppLanguageNA;
import com.bosch.measuringmaster.enums.Unit;
import com.bosch.measuringmaster.service.project.ExportLogoService;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ApplicationSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.activity.CancelProjectPhotoActivity;
import com.bosch.measuringmaster.ui.activity.MainActivity;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.JsonUtils;
import com.bosch.measuringmaster.utils.MeasurementUnits;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Both settings screens are served by this class: all listener interfaces are implemented here,
 * and each callback tells the screens apart by view id or by comparing the adapter view with the
 * spinner fields.
 */
public class SettingsDialogFragment extends AbstractDialogFragment implements OnClickListener, TextWatcher, OnItemSelectedListener,
		OnTouchListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Bundle key for getting the dialog title from the fragment arguments
	 */
	protected final static String KEY_TITLE = "title";
	/**
	 * Bundle key for storing/retrieving the used language
	 */
	protected static final String KEY_SELECTED_LANGUAGE_SETTINGS = "languageSettings";

	/**
	 * Bundle key for storing/retrieving the measurement unit
	 */
	protected static final String KEY_MEASUEREMENT_UNIT_SETTINGS = "measurementUnitSettings";

	/**
	 * Bundle key for storing/retrieving digits settings
	 */
	protected static final String KEY_DECIMAL_DIGITS_SETTINGS = "decimalDigitsSettings";

	View dialog;

	Boolean cameraOpen;

	private TableRow tblRowShowTempLabl;

	private TableRow tableRowGtc;

	private TableLayout tableSettingsLayout;

	private LinearLayout dialogContentExportSettings;

	/**
	 * Layout of Edit Settings screen
	 */
	private RelativeLayout rlSettingsLayout;

	/**
	 * Layout of Export Settings Screen
	 */
	RelativeLayout exportGlobalButton;

	private ImageView showUploadLogo;

	private ArrayAdapter<Unit> unitsAdapter;

	private Spinner spinnerLanguage;

	private Spinner spinnerMeaurementUnit;

	private Spinner spinnerDecimals;

	private Spinner spinnerExportSettingsMeaurementUnit;

	private Spinner spinnerExportSettingsDecimals;

	private Switch switchSnapToAngle;

	private Switch switchTemperatureUnit;

	private Switch switchShowThermoTemperatureLabels;

	private Switch switchSaveThermalImagesLabel;

	private Switch switchChangeUsageDataLabel;

	private EditText editWallThickness;

	private View unitSpacer;

	private TextView unitHint;

	private TableRow tableRowTemperature;

	CheckBox selfMeasured;

	Button uploadLogo;

	Button saveButton;

	/**
	 * Backup temp.jpeg of Templogo.jpeg, made before the chooser opens; onActivityResult copies it
	 * back when the pick does not succeed, and deletes it once a new picture is taken for import.
	 */
	File tempFile;

	private final List<AppLanguage> languages = new ArrayList<AppLanguage>();

	/**
	 * Filled and sorted in onCreated and used as the language spinner's backing list, so a spinner
	 * position is an index into this list.
	 */
	private final List<AppLanguageNA> languagesna = new ArrayList<AppLanguageNA>();

	CheckBox notesCheckbox;

	CheckBox todoCheckbox;

	CheckBox anglesCheckbox;

	CheckBox useOwnLogo;

	private AppSettings appSettings;

	private ExportSettings expSettings;

	private AppLanguage originalLanguage;

	/**
	 * Language read from AppSettings in restore; store compares the spinner selection against it
	 * to decide whether MainActivity must be restarted.
	 */
	private AppLanguageNA originalLanguagena;

	/**
	 * Same object that getExportSettings returns, fetched once in onCreated; the export checkbox
	 * click listeners write their local flags into it and store it straight away.
	 */
	ExportSettings localSettings;

	/**
	 * Exact text last written into the wall thickness field; while the field still shows this
	 * text, getWallThicknessInMilimeter reuses wallThickness instead of parsing the text.
	 */
	private String wallThicknessStr;

	/**
	 * Wall thickness in millimetres, independent of the unit the field is showing.
	 */
	private float wallThickness;

	/**
	 * Unit in which wallThicknessStr was formatted; edited text is converted back to millimetres
	 * with this unit's factor.
	 */
	private Unit wallThicknessUnit;

	/**
	 * Upper clamp, in millimetres, applied by getWallThicknessInMilimeter.
	 */
	public final int WALL_THICKNESS_MAX_MM = 1000; // 1m

	/**
	 * Lower clamp, in millimetres; values below it are raised to 10.
	 */
	public final int WALL_THICKNESS_MIN_MM = 10; // 1cm

	/**
	 * True from the moment the image chooser is launched until onActivityResult runs.
	 */
	boolean cameraFlag = false;

	protected Context mContext;
	
	/**
	 * Picture file handed to the logo import; the LOGO_IMPORT_OK handler sets it to null, so the
	 * next camera result builds a fresh default path.
	 */
	protected File mImageFile;

	/**
	 * Mirrors of the export checkboxes; restore and storeExportSettings copy them into
	 * ExportSettings.
	 */
	Boolean notescheck = false;
	Boolean todocheck = false;
	Boolean anglesCheck = false;
	Boolean measuredAngles = false;
	Boolean useOwnLogoCheck = false;
	/**
	 * Export unit last picked on the export screen; kept in instance state so that recreation can
	 * save it as the local export unit.
	 */
	private Unit selectedUnit;
	/**
	 * Export decimal position last picked, saved and restored alongside selectedUnit.
	 */
	private int selectedDecimalPosition;
	/**
	 * Target Uri passed as EXTRA_OUTPUT to each camera activity in the chooser.
	 */
	private Uri outputuri;

	/**
	 * Status flag to determine, if this dialog must be shown as dialog for export
	 * settings
	 */
	boolean isExportSettings = false;

	/**
	 * Holds the status of the flag whether the intent from photo button click event
	 * called or not
	 */
	private boolean isNewPicIntentCalled;

	/**
	 * Creates a new settings dialog-fragment instance
	 * 
	 * @param context the context used to resolve the title
	 * @return the created instance
	 */
	public static SettingsDialogFragment newInstance(Context context) {
		// The title and the content layout id go into the arguments, and the instance starts
		// marked as a settings screen.
		SettingsDialogFragment f = new SettingsDialogFragment();

		Bundle args = new Bundle();
		args.putString(KEY_TITLE, context.getResources().getString(R.string.settings));
		args.putInt("content", R.layout.fragment_dialog_settings);
		// getDecimalsAdapter builds its adapter from mContext, so it has to be set before restore
		// runs; onAttach may replace it with the activity's base context.
		f.mContext = context;
		f.setIsSettingsScreen(true);
		f.setArguments(args);
		return f;
	}

	public boolean isExportSettings() {
		return isExportSettings;
	}

	public void setIsExportSettings(boolean isExportSettings) {
		this.isExportSettings = isExportSettings;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// nothing
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// nothing
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Runs on every edit, including text set by setWallThicknessForUnit, so the spacer keeps
		// mirroring the field and the hint shows the unit selected in the unit spinner.
		setWallThicknessUnitHint(getUnit());
	}

	/**
	 * Handles clicks on the dialog buttons.
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// If the field had focus, clearing it fires the focus listener, which hides the keyboard
		// before the dialog is dismissed or the chooser opens.
		editWallThickness.clearFocus();
		switch ((v.getId())) {
		// Saves the export settings, flags the change on AppSettings, then replaces this dialog
		// with a fresh instance showing the app settings screen.
		case R.id.button_export_global_save:
			storeExportSettings();
			appSettings.setExportSettingsChanged(true);
			dismiss();
			SettingsDialogFragment df = newInstance(getActivity());
			final String DIALOG_FRAGMENT_TAG = SettingsDialogFragment.class.getName();
			df.setExportSettingsScreen(false);
			df.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
			break;

		case R.id.button_cancel:
			dismiss();
			break;

		case R.id.export_global_logo_upload:
			// Before the chooser opens, an existing Templogo.jpeg in the root data directory is
			// copied to temp.jpeg, so that an unsuccessful pick can put the earlier picture back.
			File root = FileUtils.getRootDataDir();

			File newdir = null;
			File outputFile;
			String fileName = "Templogo.jpeg";
			if (root.exists()) {
				newdir = new File(root, fileName);
			} else {
				// If Root Data Directory doesn't exist, create DataDir anyway
				root.mkdir();
				newdir = new File(root, fileName);
			}
			// tempFile is assigned even when there is nothing to back up; later code checks
			// tempFile.exists() before relying on it.
			tempFile = new File(root, "temp.jpeg");
			if (newdir.exists()) {
				try {
					tempFile.createNewFile();
					FileUtils.copyFile(newdir, tempFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			outputFile = newdir;
			// Templogo.jpeg is the file the camera apps are told to write into.
			openImportImageIntent(Uri.fromFile(outputFile), R.string.import_logo);
			break;

		case R.id.settings_button_save:
			// store can restart MainActivity and finish the host activity when the language was
			// changed.
			store();
			dismiss();
			break;

		default:
			break;
		}
	}

	public void openImportImageIntent(Uri cameraOutputFileUri, int titleId) {
		// Builds a chooser whose main target is a JPEG picker. Its extra targets are
		// CancelProjectPhotoActivity plus one explicit intent for each activity that answers
		// ACTION_IMAGE_CAPTURE, and every camera intent carries cameraOutputFileUri as
		// EXTRA_OUTPUT.
		cameraFlag = true;
		outputuri = cameraOutputFileUri;
		final List<Intent> cameraIntents = new ArrayList<Intent>();
		final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		final PackageManager packageManager = getActivity().getPackageManager();
		final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);

		// Camera
		cameraIntents.add(new Intent(getActivity(), CancelProjectPhotoActivity.class));
		// Each resolved camera activity gets its own explicit copy of the capture intent, with its
		// package and component set, so that it shows up as a separate entry in the chooser.
		for (ResolveInfo res : listCam) {
			final String packageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
			intent.setPackage(packageName);
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, this.outputuri);
			cameraIntents.add(intent);
		}

		// Filesystem.
		final Intent galleryIntent;
		// Below API 19 the picker uses ACTION_GET_CONTENT; from API 19 on it uses ACTION_PICK on
		// the external images collection. Both are limited to image/jpeg.
		if (Build.VERSION.SDK_INT < 19) {
			galleryIntent = new Intent();
			galleryIntent.setType("image/jpeg");
			galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		} else {
			galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			galleryIntent.setType("image/jpeg");
		}
		// Chooser of filesystem options.
		final Intent chooserIntent = Intent.createChooser(galleryIntent, getString(titleId));

		// Add the camera options.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] {}));
		// Saved in onSaveInstanceState, so that if the fragment is recreated while the chooser is
		// open, onActivityCreated can recover the picture from temp.jpeg.
		isNewPicIntentCalled = true;
		// Request code 100 is the one onActivityResult checks for a successful pick.
		startActivityForResult(chooserIntent, 100);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Works out whether a result came from the camera. Null data counts as the camera, and so
		// does data that has neither an action nor a Uri, or whose action equals
		// ACTION_IMAGE_CAPTURE. Any other data is handled as a gallery pick.
		cameraFlag = false;
		cameraOpen = false;
		final boolean isCamera;
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			isNewPicIntentCalled = false;
			if (data == null) {
				isCamera = true;
			} else {
				final String action = data.getAction();
				if (action == null) {
					isCamera = (data.getData() != null) ? false : true;
				} else {
					isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
				}
			}

			if (isCamera) {

				// For a camera result, an existing mImageFile is kept; otherwise it defaults to
				// Templogo.jpeg under getDataDir, and that directory is created if it is missing.
				if (mImageFile == null) {
					File root = FileUtils.getDataDir();
					File dir = new File(root.toString());
					if (!dir.exists())
						dir.mkdir();
					mImageFile = new File(dir, "Templogo.jpeg");
				}

			} else {
				// For a gallery pick, FileUtils.chooseImageFromGallery gets the result intent and
				// the name Templogo.jpeg; a null return skips the import below.
				mImageFile = FileUtils.chooseImageFromGallery(getActivity(), data, "Templogo.jpeg");
			}
			// Only a non-empty path is imported, and the backup is deleted first because the new
			// picture replaces it.
			if (mImageFile != null && mImageFile.toString() != null && mImageFile.toString().length() > 0) {
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
				importLogo(mImageFile.toString());
			}
		} else {
			// Reached for any result that is not request 100 with RESULT_OK. When a backup exists,
			// it is copied back to Templogo.jpeg in the root data directory, imported again and
			// then deleted.
			if (tempFile != null && tempFile.exists()) {
				File root = FileUtils.getRootDataDir();

				File newdir = null;

				String fileName = "Templogo.jpeg";
				if (root.exists()) {
					newdir = new File(root, fileName);
				} else {
					// If Root Data Directory doesn't exist, create DataDir anyway
					root.mkdir();
					newdir = new File(root, fileName);
				}
				try {
					FileUtils.copyFile(tempFile, newdir);
					importLogo(newdir.toString());
					tempFile.delete();
					isNewPicIntentCalled = false;
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Starts ExportLogoService with the picture path under the extra PICTURE_PATH; mReceiver
	 * listens for the LOGO_IMPORT_OK and LOGO_IMPORT_ERROR results.
	 */
	private void importLogo(final String pictureUri) {
		Intent intent = new Intent(getActivity(), ExportLogoService.class);
		intent.putExtra("PICTURE_PATH", pictureUri);
		getActivity().startService(intent);
	}

	/**
	 * @see android.widget.AdapterView.OnItemSelectedListener#onItemSelected(android.widget.AdapterView,
	 *      android.view.View, int, long)
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if (parent == spinnerMeaurementUnit) {
			// The current thickness is read in millimetres before setWallThicknessForUnit switches
			// wallThicknessUnit, because edited text must still be converted with the old unit.
			// The fraction units ftfractin and fractin disable the decimals spinner.
			float wt = getWallThicknessInMilimeter();
			Unit selectedUnit = unitsAdapter.getItem(pos);
			if (selectedUnit != null
					&& (selectedUnit.equals(Unit.ftfractin) || selectedUnit.equals(Unit.fractin))) {
				spinnerDecimals.setEnabled(false);
			} else {
				spinnerDecimals.setEnabled(true);
			}
			setWallThicknessForUnit(wt, selectedUnit);
			// The decimal selection is clamped before the adapter is replaced. For example,
			// position 3 with a unit whose maximum is 2 gives the items 0 to 2 and selects 2.
			int selectedPlaces = Math.min(selectedUnit.getMaxDecimalPlaces(),
					spinnerDecimals.getSelectedItemPosition());
			spinnerDecimals.setAdapter(getDecimalsAdapter(selectedUnit.getMaxDecimalPlaces()));
			spinnerDecimals.setSelection(selectedPlaces);
		} else if (parent == spinnerDecimals) {
			// A change of decimals reformats the wall thickness field in the unit currently
			// selected.
			setWallThicknessForUnit(getWallThicknessInMilimeter(), getUnit());
		} else if (parent == spinnerExportSettingsMeaurementUnit) {
			// Export unit change: the same thickness and decimals handling as above, but for the
			// export decimals spinner, and the unit is kept in selectedUnit for instance state.
			float wt = getWallThicknessInMilimeter();
			Unit selectedUnit = unitsAdapter.getItem(pos);
			if (selectedUnit != null
					&& (selectedUnit.equals(Unit.ftfractin) || selectedUnit.equals(Unit.fractin))) {
				spinnerDecimals.setEnabled(false);
			} else {
				spinnerDecimals.setEnabled(true);
			}
			setWallThicknessForUnit(wt, selectedUnit);
			int selectedPlaces = Math.min(selectedUnit.getMaxDecimalPlaces(),
					spinnerExportSettingsDecimals.getSelectedItemPosition());
			spinnerExportSettingsDecimals.setAdapter(getDecimalsAdapter(selectedUnit.getMaxDecimalPlaces()));
			spinnerExportSettingsDecimals.setSelection(selectedPlaces);
			this.selectedUnit = selectedUnit;
		} else if (parent == spinnerExportSettingsDecimals) {
			setWallThicknessForUnit(getWallThicknessInMilimeter(), getUnit());
			// The export decimal position is also kept for instance state.
			selectedDecimalPosition = spinnerExportSettingsDecimals.getSelectedItemPosition();
		}
	}

	/**
	 * @see android.widget.AdapterView.OnItemSelectedListener#onNothingSelected(android.widget.AdapterView)
	 */
	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// With no selection, the hint falls back to millimetres.
		setWallThicknessUnitHint(Unit.mm);
	}

	/**
	 * @see android.app.DialogFragment#show(android.app.FragmentManager,
	 *      java.lang.String)
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
	}

	/**
	 * @return the decimal place setting of this dialog.
	 */
	private int getDecimalPlaces() {
		// The position equals the number of places, because getDecimalsAdapter lists the items "0"
		// up to the maximum in order.
		return spinnerDecimals.getSelectedItemPosition();
	}

	/**
	 * @param maxPlaces max allowed decimal places
	 * @return the adapter for the decimals spinner
	 */
	private SpinnerAdapter getDecimalsAdapter(int maxPlaces) {
		// Builds the labels "0" up to maxPlaces inclusive, so maxPlaces 3 gives four items.
		List<String> decLst = new ArrayList<String>();
		for (int i = 0; i <= maxPlaces; i++) {
			decLst.add(String.valueOf(i));
		}

		ArrayAdapter<String> decimals = new ArrayAdapter<String>(mContext, R.layout.simple_spinner_item_modified,
				decLst);
		decimals.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		return decimals;
	}

	/**
	 * @return the unit setting of this dialog.
	 */
	private Unit getUnit() {
		// getSelectedItemPosition returns -1 when nothing is selected; in that case the unit is
		// parsed from the default of ApplicationSettings.UNIT_KEY.
		int selPos = spinnerMeaurementUnit.getSelectedItemPosition();

		if (selPos >= 0) {
			return unitsAdapter.getItem(selPos);
		} else {
			return Unit.parseName(ApplicationSettings.UNIT_KEY.getStringDefault());
		}
	}

	/**
	 * @return the wall thickness in mm
	 */
	private float getWallThicknessInMilimeter() {
		float wt;
		String strWT = editWallThickness.getText().toString();
		// Starts from the stored millimetre value, so an unedited field returns exactly what was
		// set and no formatting round-off creeps in.
		wt = this.wallThickness; // default

		// user input is changed?
		if (!strWT.equals(this.wallThicknessStr)) {
			// Edited text is parsed and divided by the factor of the unit it was shown in. With
			// factor f, the text 25 becomes 25/f millimetres.
			wt = JsonUtils.getFloat(strWT); // new value
			wt = (float) (wt / AppSettings.getUnitFactor(wallThicknessUnit != null ? wallThicknessUnit : getUnit()));
		}
		// Values outside 10 to 1000 mm are clamped, so 5 becomes 10 and 1500 becomes 1000.
		if (wt > WALL_THICKNESS_MAX_MM || wt < WALL_THICKNESS_MIN_MM) {
			wt = Math.max(WALL_THICKNESS_MIN_MM, Math.min(wt, WALL_THICKNESS_MAX_MM));
			// The clamped value is written back to the field; this also resets wallThicknessStr,
			// so the next read reuses the clamped number.
			setWallThicknessForUnit(wt, getUnit());
			return wt;
		}
		return wt;
	}

	/**
	 * This function retrieves and restores the values of the settings or Export
	 * Settings when edit Settings are modified.
	 */
	private void restore() {
		// Fills the app settings screen from AppSettings. The export screen is filled from
		// ExportSettings, either from its global values or, when isLocalExportSettings is set,
		// from the local values written by the checkbox listeners and by recreation.
		if (!this.isExportSettingsScreen()) {
			if (appSettings != null) {
				// The spinner moves only when the saved language key maps to an entry in
				// languagesna.
				originalLanguagena = AppLanguageNA.fromString(appSettings.getLanguageKey());
				if (originalLanguagena != null) {
					int langIndex = languagesna.indexOf(originalLanguagena);
					if (langIndex > -1) {
						spinnerLanguage.setSelection(langIndex);
					}
				}

				Unit unit = appSettings.getUnit();
				if (unit != null) {
					int unitIndex = unitsAdapter.getPosition(unit);
					if (unitIndex > -1) {
						spinnerMeaurementUnit.setSelection(unitIndex);
					}
				}

				// The stored millimetre thickness is shown in the saved unit, which also records
				// that unit for converting later edits.
				setWallThicknessForUnit(appSettings.getWallThickness(), unit);

				// Saved decimal places are capped at the unit's maximum, so a saved 4 with a
				// maximum of 2 selects position 2.
				int synPlaces = Math.min(unit.getMaxDecimalPlaces(), appSettings.getDecimalPlaces());
				spinnerDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
				spinnerDecimals.setSelection(synPlaces);

				switchSnapToAngle.setChecked(appSettings.isSnapToAngle());

				switchTemperatureUnit.setChecked(appSettings.isSwapTemperatureUnit());

				switchShowThermoTemperatureLabels.setChecked(appSettings.isShowThermoTemperatureLabels());

				switchSaveThermalImagesLabel.setChecked(appSettings.isShowGtcLabel());
				switchChangeUsageDataLabel.setChecked(appSettings.isChangeUsageDatalabel());

			}
		} else {
			// Global export mode: each checkbox and its mirror flag take the stored global value.
			ExportSettings eSt = getExportSettings();
			if (eSt != null) {
				if (!eSt.isLocalExportSettings()) {
					if (notesCheckbox != null) {
						if (eSt.isExportNotes()) {
							notesCheckbox.setChecked(true);
							notescheck = true;
						} else {
							notesCheckbox.setChecked(false);
							notescheck = false;
						}
					}

					if (todoCheckbox != null) {
						if (eSt.isExportTodos()) {
							todoCheckbox.setChecked(true);
							todocheck = true;
						} else {
							todoCheckbox.setChecked(false);
							todocheck = false;
						}
					}

					if (selfMeasured != null) {
						if (eSt.isExportOnlySelfMeasured()) {
							selfMeasured.setChecked(true);
							measuredAngles = true;
						} else {
							selfMeasured.setChecked(false);
							measuredAngles = false;
						}
					}

					if (anglesCheckbox != null) {
						if (eSt.isExportAngles()) {
							anglesCheckbox.setChecked(true);
							anglesCheck = true;
						} else {
							anglesCheckbox.setChecked(false);
							anglesCheck = false;
						}
					}

					// Own logo can only appear checked while logo.jpeg exists in the data
					// directory.
					File root = FileUtils.getDataDir();

					File dir = new File(root.toString());
					File newdir = new File(dir, "logo.jpeg");
					if (useOwnLogo != null) {
						if (eSt.isExportUseOwnLogo() && newdir.exists()) {
							useOwnLogo.setChecked(true);
							useOwnLogoCheck = true;
						} else {
							useOwnLogo.setChecked(false);
							useOwnLogoCheck = false;
						}
					}
					// The checkbox states are written back into the ExportSettings object without
					// calling store, so an own-logo flag whose file is missing becomes false in
					// memory.
					eSt.setExportNotes(notescheck);
					eSt.setExportTodos(todocheck);
					eSt.setExportAngles(anglesCheck);
					eSt.setExportOnlySelfMeasured(measuredAngles);
					eSt.setExportUseOwnLogo(useOwnLogoCheck);

					// Once export settings have been saved, the export unit comes from them;
					// before that it follows the app unit.
					Unit unit = null;
					if (eSt.isSettingsModified()) {
						unit = eSt.getUnit();
					} else {
						unit = appSettings.getUnit();
					}

					if (unit != null) {
						int unitIndex = unitsAdapter.getPosition(unit);
						if (unitIndex > -1) {
							spinnerExportSettingsMeaurementUnit.setSelection(unitIndex);
						}
					}

					// Example: a stored value of 6 becomes 4 here, and a unit maximum of 3 then
					// selects position 3.
					int synPlaces = 0;
					if (eSt.isSettingsModified()) {
						// Capped at 4 decimal places here, and at the unit's maximum below.
						synPlaces = Math.min(4, eSt.getDecimalPlaces());
					} else {
						synPlaces = Math.min(4, appSettings.getDecimalPlaces());
					}
					if (unit != null) {
						synPlaces = Math.min(unit.getMaxDecimalPlaces(), synPlaces);
						spinnerExportSettingsDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
						spinnerExportSettingsDecimals.setSelection(synPlaces);
					}
				} else {
					// Local mode: the checkboxes show the local flags that their click listeners
					// stored.
					if (notesCheckbox != null) {
						notesCheckbox.setChecked(eSt.isLocalSettingsNotes());
					}
					if (todoCheckbox != null) {
						todoCheckbox.setChecked(eSt.isLocalSettingsTodos());
					}
					if (selfMeasured != null) {
						selfMeasured.setChecked(eSt.isLocalSettingsSelfMeasured());
					}
					if (anglesCheckbox != null) {
						anglesCheckbox.setChecked(eSt.isLocalSettingsAngles());
					}
					// When export settings were modified, the local unit wins whenever it differs
					// from the saved export unit, including when it is null.
					Unit unit = null;
					if (eSt.isSettingsModified()) {
						unit = eSt.getUnit();
						if (unit == null || !unit.equals(eSt.getLocalSettingsUnit())) {
							unit = eSt.getLocalSettingsUnit();
						}
					} else {
						unit = appSettings.getUnit();
					}
					if (unit != null) {
						int unitIndex = unitsAdapter.getPosition(unit);
						if (unitIndex > -1) {
							spinnerExportSettingsMeaurementUnit.setSelection(unitIndex);
						}
					}

					int synPlaces = 0;
					// A local value of -1 means no local decimals are set; min(4, -1) stays -1, so
					// the fallback to the export or app value still triggers.
					int per = Math.min(4, eSt.getLocalSettingsDecimalPlaces());

					if (per == -1) {
						if (eSt.isSettingsModified()) {
							per = Math.min(4, eSt.getDecimalPlaces());
						} else {
							per = Math.min(4, appSettings.getDecimalPlaces());
						}
					}
					synPlaces = per;
					if (unit != null) {
						synPlaces = Math.min(unit.getMaxDecimalPlaces(), synPlaces);
						spinnerExportSettingsDecimals.setAdapter(getDecimalsAdapter(unit.getMaxDecimalPlaces()));
						spinnerExportSettingsDecimals.setSelection(synPlaces);
					}
				}
			}
		}
	}

	/**
	 * This function stores the values of Export Settings
	 */
	private void storeExportSettings() {
		// Copies every export checkbox, the export decimals and the export unit into
		// ExportSettings, marks them modified and persists them. A decimal position of -1, meaning
		// nothing is selected, is not stored.
		ExportSettings eSt = getExportSettings();
		if (eSt != null) {
			notescheck = notesCheckbox.isChecked();
			todocheck = todoCheckbox.isChecked();
			anglesCheck = anglesCheckbox.isChecked();
			measuredAngles = selfMeasured.isChecked();
			useOwnLogoCheck = useOwnLogo.isChecked();
			eSt.setExportNotes(notescheck);
			eSt.setExportTodos(todocheck);
			eSt.setExportAngles(anglesCheck);
			eSt.setExportOnlySelfMeasured(measuredAngles);
			eSt.setExportUseOwnLogo(useOwnLogoCheck);
			int dec = spinnerExportSettingsDecimals.getSelectedItemPosition();
			if (dec >= 0) {
				eSt.setDecimalPlaces(dec);
			}

			Unit unit = (Unit) spinnerExportSettingsMeaurementUnit.getSelectedItem();
			if (unit != null) {
				eSt.setUnit(unit);
			}
			eSt.setSettingsModified(true);
			// Clearing the local flag makes restore read the global values the next time the
			// export screen opens.
			eSt.setLocalExportSettings(false);
			eSt.store();
		}
	}

	/**
	 * This function returns the export settings, loading them on first use.
	 * 
	 * @return the export settings, or null if they could not be loaded
	 */
	private ExportSettings getExportSettings() {

		// Fetched lazily from the settings manager and cached; it stays null while the fragment
		// has no activity.
		if (expSettings == null && getActivity() != null) {
			expSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getExportSettings();
		}
		return expSettings;
	}

	/**
	 * This function sets the value of wall thickness and wall thickness units in
	 * the popup window.
	 * 
	 * @param thickness the wall thickness in mm
	 * @param unit the unit used for display
	 */
	private void setWallThicknessForUnit(float thickness, Unit unit) {
		// The millimetre value and the display unit are recorded before the text is set, because
		// setting the text triggers afterTextChanged.
		wallThickness = thickness;
		wallThicknessUnit = unit;
		wallThicknessStr = AppSettings.getFormattedUnitValue(Locale.getDefault(), wallThickness, unit, 5, false);
		editWallThickness.setText(wallThicknessStr);
		// setText fires afterTextChanged, which sets the hint from the spinner's unit; calling it
		// again here makes the unit passed in win.
		setWallThicknessUnitHint(unit);
	}

	private void setWallThicknessUnitHint(Unit unit) {
		// unitSpacer has to be a TextView, since it receives the field text prefixed with two
		// spaces; the hint shows the unit's enum constant name.
		unitHint.setVisibility(View.VISIBLE);
		((TextView) unitSpacer).setText("  " + editWallThickness.getText());
		unitHint.setText(unit.name());
	}

	/**
	 * This function saves and stores the selected values to the app settings.
	 */
	private void store() {
		if (appSettings != null) {
			// Saves the decimals, unit, thickness and switches first, then the language, and then
			// may restart the activity.
			appSettings.setDecimalPlaces(getDecimalPlaces());

			Unit unit = (Unit) spinnerMeaurementUnit.getSelectedItem();
			if (unit != null) {
				appSettings.setUnit(unit);
			}

			// getWallThicknessInMilimeter also clamps the value into range before it is saved.
			appSettings.setWallThickness(getWallThicknessInMilimeter()); // always
																			// store
																			// the
																			// value
																			// in
																			// mm

			appSettings.setSnapToAngle(switchSnapToAngle.isChecked());

			appSettings.setTemperatureUnit(switchTemperatureUnit.isChecked());

			appSettings.setShowThermoTemperatureLabels(switchShowThermoTemperatureLabels.isChecked());

			appSettings.setGtclabel(switchSaveThermalImagesLabel.isChecked());
			appSettings.setChangeUsageDatalabel(switchChangeUsageDataLabel.isChecked());

			String lang;

			// Either branch saves the name of the selected AppLanguageNA constant as the language
			// key.
			if (spinnerLanguage.getSelectedItemPosition() == languagesna.size() - 1) {
				lang = languagesna.get(languagesna.size() - 1).name();
			} else {
				lang = ((AppLanguageNA) spinnerLanguage.getSelectedItem()).name();
			}

			if (lang != null) {
				appSettings.setLanguageKey(lang);
			} else {
				appSettings.setLanguageKey(getResources().getString(R.string.default_language));
			}
			// restart activity when language is changed
			if (!spinnerLanguage.getSelectedItem().equals(originalLanguagena)) {

				// When the selection differs from the language restore read, MainActivity is
				// started with CLEAR_TOP and the host activity is finished.
				restartActivity(getActivity());
				getActivity().finish();
			}
			// With a Japanese default locale, the temperature unit setting is forced to false
			// after the switch value was saved.
			if (Locale.getDefault().getLanguage().equals("ja")) {
				appSettings.setTemperatureUnit(false);
			}
		}
	}

	@Override
	void onCreated() {

		// Finds the views and attaches listeners, builds the language and unit adapters, chooses
		// which screen is visible, loads the logo preview and registers mReceiver. restore runs
		// later in onActivityCreated, so the adapters set up here must already exist.
		Window dlgw = getDialog().getWindow();
		// requestFeature has to be called before the window's content is added, so it comes first.
		dlgw.requestFeature(Window.FEATURE_NO_TITLE);
		dlgw.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		appSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getAppSettings();

		spinnerLanguage = (Spinner) findViewById(R.id.spinner_language);
		spinnerLanguage.setOnItemSelectedListener(this);
		spinnerLanguage.setOnTouchListener(this);

		spinnerMeaurementUnit = (Spinner) findViewById(R.id.spinner_unit);
		spinnerMeaurementUnit.setOnItemSelectedListener(this);
		spinnerMeaurementUnit.setOnTouchListener(this);

		spinnerDecimals = (Spinner) findViewById(R.id.spinner_decimal);
		spinnerDecimals.setOnItemSelectedListener(this);
		spinnerDecimals.setOnTouchListener(this);

		editWallThickness = (EditText) findViewById(R.id.edittext_wall_thickness);
		editWallThickness.addTextChangedListener(this);
		unitSpacer = findViewById(R.id.spacer_wall_thickness);
		unitHint = (TextView) findViewById(R.id.hint_wall_thickness);

		switchSnapToAngle = (Switch) findViewById(R.id.switch_angle);
		switchSnapToAngle.setOnClickListener(this);
		switchSnapToAngle.setOnCheckedChangeListener(this);

		// Leaving the wall thickness field hides the soft keyboard.
		editWallThickness.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				switch (v.getId()) {
				case R.id.edittext_wall_thickness:
					boolean hasNotFocus = !hasFocus;
					if (hasNotFocus) {
						closeKeyboard(v);
					}
					break;
				default:
					break;
				}

			}
		});

		switchTemperatureUnit = (Switch) findViewById(R.id.switch_temperature_unit);
		// The switch labels come from MeasurementUnits: index 1 when on and index 0 when off.
		switchTemperatureUnit.setTextOn(MeasurementUnits.getUnit(1));
		switchTemperatureUnit.setTextOff(MeasurementUnits.getUnit(0));
		switchTemperatureUnit.setOnClickListener(this);
		switchTemperatureUnit.setOnCheckedChangeListener(this);

		switchShowThermoTemperatureLabels = (Switch) findViewById(R.id.show_temperature_lable_switch);
		switchShowThermoTemperatureLabels.setOnClickListener(this);
		switchShowThermoTemperatureLabels.setOnCheckedChangeListener(this);

		switchSaveThermalImagesLabel = (Switch) findViewById(R.id.switch_gtc);
		switchSaveThermalImagesLabel.setOnClickListener(this);
		switchSaveThermalImagesLabel.setOnCheckedChangeListener(this);

		switchChangeUsageDataLabel = (Switch) findViewById(R.id.switch_change_usage_data);
		switchChangeUsageDataLabel.setOnClickListener(this);
		switchChangeUsageDataLabel.setOnCheckedChangeListener(this);

		findViewById(R.id.settings_button_save).setOnClickListener(this);
		findViewById(R.id.button_cancel).setOnClickListener(this);

		tableRowTemperature = (TableRow) findViewById(R.id.temperature_row);
		tblRowShowTempLabl = (TableRow) findViewById(R.id.tblRowShowLabels);
		tableRowGtc = (TableRow) findViewById(R.id.gtc_row);
		showUploadLogo = (ImageView) findViewById(R.id.own_logo_use);

		// Each language gets the activity and the app locale before sorting, and the sorted order
		// becomes the spinner order that restore and store index into.
		for (AppLanguageNA language : AppLanguageNA.values()) {
			languagesna.add(language.setContext(getActivity(), appSettings.getLocale()));
		}
		Collections.sort(languagesna);

		ArrayAdapter<AppLanguageNA> langAdapter = new ArrayAdapter<AppLanguageNA>(getActivity(),
				R.layout.simple_spinner_item_modified, languagesna);
		langAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLanguage.setAdapter(langAdapter);

		if (Locale.getDefault().getLanguage().equals("ja")) {
			tableRowTemperature.setVisibility(View.GONE);
		}

		// These three rows are hidden for every locale; store still reads and saves their
		// switches.
		tableRowTemperature.setVisibility(View.GONE);
		tblRowShowTempLabl.setVisibility(View.GONE);
		tableRowGtc.setVisibility(View.GONE);

		/**
		 * Reference to Edit Settings Screen Table layout
		 */
		tableSettingsLayout = (TableLayout) findViewById(R.id.tableSettingsLayout);

		/**
		 * Reference to Edit Settings Screen Relative layout
		 */
		rlSettingsLayout = (RelativeLayout) findViewById(R.id.rlSettingsLayout);

		/**
		 * Reference to Export Settings Screen Linear layout
		 */
		dialogContentExportSettings = (LinearLayout) findViewById(R.id.dialog_content_export_settings);

		// The export widgets are looked up inside the export container, which exists on both
		// screens, so the fields are set whichever screen is shown.
		notesCheckbox = (CheckBox) dialogContentExportSettings.findViewById(R.id.export_global_notes_checkbox);
		todoCheckbox = (CheckBox) dialogContentExportSettings.findViewById(R.id.export_global_todo_checkbox);
		anglesCheckbox = (CheckBox) dialogContentExportSettings.findViewById(R.id.export_global_angles_checkbox);
		selfMeasured = (CheckBox) dialogContentExportSettings.findViewById(R.id.export_global_self_measured_checkbox);
		saveButton = (Button) dialogContentExportSettings.findViewById(R.id.button_export_global_save);
		saveButton.setOnClickListener(this);
		uploadLogo = (Button) dialogContentExportSettings.findViewById(R.id.export_global_logo_upload);
		uploadLogo.setOnClickListener(this);
		useOwnLogo = (CheckBox) dialogContentExportSettings.findViewById(R.id.use_logo);
		localSettings = getExportSettings();
		// Each checkbox click stores its local flag at once, independent of the save button, and
		// restore shows those flags when isLocalExportSettings is true.
		notesCheckbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				localSettings.setLocalSettingsNotes(notesCheckbox.isChecked());
				localSettings.store();
			}
		});

		todoCheckbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				localSettings.setLocalSettingsTodos(todoCheckbox.isChecked());
				localSettings.store();
			}
		});

		anglesCheckbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				localSettings.setLocalSettingsAngles(anglesCheckbox.isChecked());
				localSettings.store();
			}
		});

		selfMeasured.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				localSettings.setLocalSettingsSelfMeasured(selfMeasured.isChecked());
				localSettings.store();
			}
		});

		/**
		 * Reference to Export global settings Relative Layout
		 */
		exportGlobalButton = (RelativeLayout) findViewById(R.id.export_global_settings_layout);
		// Opening export settings dismisses this dialog and shows a new instance in export mode.
		exportGlobalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingsDialogFragment.this.dismiss();
				SettingsDialogFragment df = newInstance(getActivity());
				final String DIALOG_FRAGMENT_TAG = SettingsDialogFragment.class.getName();
				df.setExportSettingsScreen(true);
				df.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
				setIsExportSettings(true);
			}
		});

		// change the adapter of units
		List<Unit> unitsList = new ArrayList<Unit>();
		// The same unitsAdapter backs both unit spinners, so unit positions match on both screens.
		unitsList.addAll(Arrays.asList(Unit.values(getActivity())));
		unitsAdapter = new ArrayAdapter<Unit>(getActivity(), R.layout.simple_spinner_item_modified, unitsList);
		unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerMeaurementUnit.setAdapter(unitsAdapter);

		/**
		 * Reference to Export Settings unit spinner
		 */
		spinnerExportSettingsMeaurementUnit = (Spinner) dialogContentExportSettings
				.findViewById(R.id.spinner_unit_settings);
		spinnerExportSettingsMeaurementUnit.setOnItemSelectedListener(this);
		spinnerExportSettingsMeaurementUnit.setAdapter(unitsAdapter);

		spinnerExportSettingsDecimals = (Spinner) dialogContentExportSettings.findViewById(R.id.spinner_decimal_settings);
		spinnerExportSettingsDecimals.setOnItemSelectedListener(this);

		/**
		 * Rect, which is used to get the height and width of the available screen on
		 * the default display for setting the size the size of the Export Settings
		 * popup window
		 */
		Rect displayRectangle = new Rect();
		// The visible display frame is measured so the export screen can be sized from it.
		Window window = getDialog().getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

		// The export screen is sized to 90 percent of the visible width and height, for example a
		// frame of 1000 by 800 gives 900 by 720.
		if (isExportSettingsScreen()) {
			tableSettingsLayout.setVisibility(View.GONE);
			rlSettingsLayout.setVisibility(View.GONE);
			dialogContentExportSettings.setVisibility(View.VISIBLE);

			/**
			 * Sets the size of Export Settings popup window as 90% of available screen
			 * width and height
			 */
			getDialog().getWindow().setLayout((int) (displayRectangle.width() * 0.90f),
					(int) (displayRectangle.height() * 0.90f));
		} else {
			tableSettingsLayout.setVisibility(View.VISIBLE);
			rlSettingsLayout.setVisibility(View.VISIBLE);
			dialogContentExportSettings.setVisibility(View.GONE);
		}

		File root = FileUtils.getDataDir();

		File dir = new File(root.toString());
		File logofile = new File(dir, "logo.jpeg");

		// The preview is shown and own logo is enabled only when logo.jpeg exists; otherwise own
		// logo is unchecked and disabled.
		if (logofile.exists()) {
			showUploadLogo.setVisibility(View.VISIBLE);
			showUploadLogo.setImageDrawable(null);
			showUploadLogo.setImageURI(Uri.fromFile(logofile));
			useOwnLogo.setEnabled(true);
		} else {
			useOwnLogo.setChecked(false);
			useOwnLogo.setEnabled(false);
			useOwnLogoCheck = false;
			showUploadLogo.setVisibility(View.GONE);
		}
		// mReceiver listens for both import results; onDestroy unregisters it.
		DeviceUtils.registerAppReceiver(getActivity(), mReceiver, new IntentFilter("LOGO_IMPORT_ERROR"));
		DeviceUtils.registerAppReceiver(getActivity(), mReceiver, new IntentFilter("LOGO_IMPORT_OK"));
	}

	@Override
	public void onDestroy() {
		// mReceiver is unregistered only when DeviceUtils.checkStoragePermission passes.
		if(DeviceUtils.checkStoragePermission(getActivity())){
			getActivity().unregisterReceiver(mReceiver);
		}	
		super.onDestroy();
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On LOGO_IMPORT_OK, logo.jpeg in the root data directory is decoded only to check
			// that it is readable, and the backup is deleted. The preview and own logo are updated
			// only when the decode succeeded.
			if ("LOGO_IMPORT_OK".equals(intent.getAction())) {
	     		mImageFile = new File(FileUtils.getRootDataDir(), "logo.jpeg");
 	    		Bitmap bitmap = BitmapFactory.decodeFile(mImageFile.getPath());   
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
				if (bitmap != null) {
					if(mImageFile!= null && mImageFile.exists()){
						showUploadLogo.setVisibility(View.VISIBLE);
						showUploadLogo.setImageDrawable(null);
						showUploadLogo.setImageURI(Uri.fromFile(mImageFile));
						showUploadLogo.refreshDrawableState();
						useOwnLogo.setEnabled(true);
					}else{
						useOwnLogo.setChecked(false);
						useOwnLogo.setEnabled(false);
						useOwnLogoCheck = false;
						showUploadLogo.setVisibility(View.GONE);			
					}

				}
				// Cleared so that the next camera result in onActivityResult builds its default
				// path again.
				mImageFile = null;
			} else if ("LOGO_IMPORT_ERROR".equals(intent.getAction())){
				// On LOGO_IMPORT_ERROR, a short toast reports the problem.
				Toast.makeText(getActivity(), context.getResources().getString(R.string.import_picture_problem),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * This function closes keyboard when user clicks on any selection(spinners,
	 * switch) in Settings Screen.It also closes when the user clicks away from the
	 * Wall thickness field.
	 * 
	 * @param v the view whose window token is used
	 */
	private void closeKeyboard(View v) {
		// Hides the soft keyboard for the window that holds v.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public void restartActivity(Activity act) {
		// Starts MainActivity with CLEAR_TOP and no animation, with a fade set as the pending
		// transition; store finishes the host activity afterwards.
		Intent intent = new Intent(act, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		startActivity(intent);
	}

	/**
	 * @see android.app.DialogFragment#onAttach(android.app.Activity)
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Only when the storage permission check passes is the screen marked as settings and
		// mContext replaced by the activity's base context.
		if (DeviceUtils.checkStoragePermission(getActivity())) {
			setIsSettingsScreen(true);
			mContext = activity.getBaseContext();
		}
	}

	/**
	 * @see android.app.DialogFragment#onSaveInstanceState(android.os.
	 *      Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the language name, the unit label, the decimal position, the screen mode and the
		// export unit and decimals. The picture flag is written only when true and read back with
		// a default of false.
		super.onSaveInstanceState(outState);
		if (spinnerLanguage != null)
			outState.putString(KEY_SELECTED_LANGUAGE_SETTINGS,
					((AppLanguageNA) spinnerLanguage.getSelectedItem()).name());
		if (spinnerMeaurementUnit != null) {
			outState.putString(KEY_MEASUEREMENT_UNIT_SETTINGS, spinnerMeaurementUnit.getSelectedItem().toString());
		}
		if (spinnerDecimals != null) {
			outState.putInt(KEY_DECIMAL_DIGITS_SETTINGS, spinnerDecimals.getSelectedItemPosition());
		}
		if (isNewPicIntentCalled) {
			outState.putBoolean("IS_PIC_LOGO_IMPORT_CALLED", isNewPicIntentCalled);
		}

		outState.putBoolean("IS_EXPORT_SETTINGS_SCREEN", isExportSettingsScreen());
		outState.putSerializable("SELECTED_UNIT", selectedUnit);
		outState.putInt("SELECTED_DECIMAL", selectedDecimalPosition);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// restore runs first, and the saved state then overrides its spinner selections.
		if (DeviceUtils.checkStoragePermission(getActivity())) {
			restore();
			if (savedInstanceState != null) {

				if (savedInstanceState.getString(KEY_SELECTED_LANGUAGE_SETTINGS) != null) {
					int langIndex;
					langIndex = languages.indexOf(savedInstanceState.getString(KEY_SELECTED_LANGUAGE_SETTINGS));
					if (langIndex > -1) {
						spinnerLanguage.setSelection(langIndex);
					}
				}

				if (savedInstanceState.getString(KEY_MEASUEREMENT_UNIT_SETTINGS) != null) {
					int unitIndex;
					unitIndex = unitsAdapter
							.getPosition(Unit.parseName(savedInstanceState.getString(KEY_MEASUEREMENT_UNIT_SETTINGS)));
					if (unitIndex > -1) {
						spinnerMeaurementUnit.setSelection(unitIndex);
					}
				}

				if (savedInstanceState.getInt(KEY_DECIMAL_DIGITS_SETTINGS) > -1) {
					// Reapplies the saved decimal position on the app settings decimals spinner.
					spinnerDecimals.setSelection(savedInstanceState.getInt(KEY_DECIMAL_DIGITS_SETTINGS));
				}

				// The saved screen mode decides the rest of the recovery below.
				isExportSettingsScreen = savedInstanceState.getBoolean("IS_EXPORT_SETTINGS_SCREEN");
				
				selectedUnit = (Unit) savedInstanceState.getSerializable("SELECTED_UNIT");
				selectedDecimalPosition = savedInstanceState.getInt("SELECTED_DECIMAL");
				
				// A logo import was running when the fragment was recreated. temp.jpeg is copied
				// to Templogo.jpeg only if that file is missing, then it is imported and the
				// backup deleted.
				if (savedInstanceState.getBoolean("IS_PIC_LOGO_IMPORT_CALLED", false)) {
					File root = FileUtils.getRootDataDir();

					tempFile = new File(root, "temp.jpeg");

					if (tempFile != null && tempFile.exists()) {
						File newdir = null;

						String fileName = "Templogo.jpeg";
						if (root.exists()) {
							newdir = new File(root, fileName);
						} else {
							// If Root Data Directory doesn't exist, create DataDir anyway
							root.mkdir();
							newdir = new File(root, fileName);
						}
						
						try {
							if (!newdir.exists()) {
								FileUtils.copyFile(tempFile, newdir);
							}
							importLogo(newdir.toString());
							tempFile.delete();
							isNewPicIntentCalled = false;
							
						} catch (IOException e) {
							e.printStackTrace();
						}

					}

				}
				// When recreated on the export screen, this instance is dismissed and the unit and
				// decimals picked before recreation are stored as local export settings. A new
				// export instance is then shown, and its restore reads them back through the local
				// branch.
				if(isExportSettingsScreen){
					this.dismiss();
					localSettings.setLocalExportSettings(true);
					localSettings.setLocalSettingsUnit(selectedUnit);
					localSettings.setLocalSettingsDecimalPlaces(selectedDecimalPosition);
					localSettings.store();
					SettingsDialogFragment df = newInstance(getActivity());
					final String DIALOG_FRAGMENT_TAG = SettingsDialogFragment.class.getName();
					df.setExportSettingsScreen(true);
					df.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Touching any spinner on the app settings screen hides the keyboard, and returning false
		// lets the spinner still open.
		switch (v.getId()) {
		case R.id.spinner_unit:
		case R.id.spinner_language:
		case R.id.spinner_decimal:
			closeKeyboard(v);
			break;
		}
		return false;
	}

	/**
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton,
	 *      boolean)
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// All five switches only hide the keyboard here; their values are read in store.
		switch (buttonView.getId()) {

		case R.id.show_temperature_lable_switch:
		case R.id.switch_angle:
		case R.id.switch_gtc:
		case R.id.switch_temperature_unit:
		case R.id.switch_change_usage_data:
			closeKeyboard(buttonView);
			break;
		default:
			break;
		}

	}

}
