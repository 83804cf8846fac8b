/*
 * Shows the selected project's customer, address and contact data in a dialog fragment, and runs
 * every action started from it: calling, mailing, route navigation, editing, the project picture,
 * the material calculator and PDF export. initializeTextView binds the views and rebuilds the
 * sorted model lists from the project; onCreateView and the edit result both call it. Export goes
 * through chooser dialogs on tablets or activities on phones, which call back into the
 * IPdfExporter methods here. The chooser path hands model IDs to PDFExportService and waits for a
 * PROJECT_PDF_CREATED broadcast, which either opens the PDF locally or uploads it to the folder
 * held in targetFolder, depending on the uploadToProcore flag. Receivers registered in onResume
 * are unregistered in onPause, and both steps sit behind the same storage-permission check.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.ObjectType;
import com.bosch.measuringmaster.model.CalculatorModel;
import com.bosch.measuringmaster.model.MaterialCalculatorAdapterItem;
import com.bosch.measuringmaster.model.NoteModel;
import com.bosch.measuringmaster.model.ObjectModel;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.RoomModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.model.WallModel;
import com.bosch.measuringmaster.project.IProjectManager;
import com.bosch.measuringmaster.service.procore.UploadToVendorProcore;
import com.bosch.measuringmaster.service.project.ImportProjectImageService;
import com.bosch.measuringmaster.service.project.PDFExportService;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.activity.EntryCustomerDataPhone;
import com.bosch.measuringmaster.ui.activity.ExportActivity;
import com.bosch.measuringmaster.ui.activity.MaterialCalculatorActivity;
import com.bosch.measuringmaster.ui.activity.ProjectExportOptionsChooserActivity;
import com.bosch.measuringmaster.ui.activity.RemoveProjectPhotoActivity;
import com.bosch.measuringmaster.ui.activity.RetrieveCustomerData;
import com.bosch.measuringmaster.ui.activity.procore.OAuth2ProcoreActivity;
import com.bosch.measuringmaster.ui.activity.procore.ProcoreTargetFolderActivity;
import com.bosch.measuringmaster.ui.pdf.IPdfExporter;
import com.bosch.measuringmaster.ui.pdf.IPdfRenderer;
import com.bosch.measuringmaster.ui.pdf.impl.PdfRendererFactory;
import com.bosch.measuringmaster.utils.BitmapUtils;
import com.bosch.measuringmaster.utils.ConstantsUtils;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;
import com.bosch.measuringmaster.utils.Procore.AlertDialogueUtil;
import com.bosch.measuringmaster.utils.Procore.ProcoreOAuthUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every bound view, and as the PDF exporter and dismiss listener
 * handed to the three export-related dialog fragments, so those dialogs call back into this
 * instance rather than into the host activity.
 */
public class ProjectDetailsFragment extends DialogFragment implements View.OnClickListener, IPdfExporter, ProjectExportChooserDialogFragment.onPDFDismissListner, ExportDialogFragment.onPDFDismissListner, MaterialCalculatorFragment.onPDFDismissListner {
	private ImageView editButton;
	protected final static String TAG = "ProjectDetailsFragment";
	private TextView textProjectName, textAddressLine1, textAddressLine2, textAddressLine3, textCustomerName, textPhoneNumber, textEmail, textPicture;
	private Button exportChooserButton, materialCalculatorBtn, exportProcoreChooserButton;
	/**
	 * Shared progress dialog. The export paths and the upload show it; both receivers, sendPdf,
	 * handleShareFileCreated and onPause dismiss it, each checking for null first.
	 */
	ProgressDialog mProgressDialog;
	/**
	 * These lists are rebuilt from the whole project and sorted in initializeTextView.
	 * renderPdfNewChooser clears them and refills them with only the chosen models, so after a
	 * chooser export they no longer mirror the full project until the views are initialized again.
	 */
	private ArrayList<WallModel> unAttachedWalls;
	private ArrayList<ThermoModel> thermoModels;
	private ArrayList<PlanModel> sortedPlans;
	private ArrayList<PictureModel> picplans;
	private ArrayList<CalculatorModel> calculatorModels;
	private ArrayList<NoteModel> noteModels, todosModels;
	private ImageView imgProjectPicture, imgCamera, routeButton;
	private Typeface mFont_boschsans_medium;
	/**
	 * Cached project. getCurrentProject reassigns this field on every call, from the manager and
	 * the selected project ID, so any call to that getter also refreshes it.
	 */
	private ProjectModel currentProject;
	private View cutomer_data_view;
	/**
	 * Working image file for the project picture. It is set when the picker opens or a result
	 * arrives, and it is consumed and deleted by saveProjectPicture or by the logo receiver.
	 */
	private File mImageFile;
	/**
	 * Set by removeProjectPicture. setProjectIcon and saveProjectPicture act on it, and only
	 * saveProjectPicture resets it after clearing the stored path.
	 */
	private boolean mImageRemoved = false;
	/**
	 * Path of the last created PDF. onActivityResult reads it again when the viewer returns
	 * cancelled. Because it is static, every instance of this fragment shares the same value.
	 */
	private static String filePath;
	private AlertDialog alertDialogGPS, alertDialogCall;
	/**
	 * The export dialogs are kept in fields so onSaveInstanceState can store their settings or
	 * attach this fragment to them again.
	 */
	ProjectExportChooserDialogFragment projectExportPDFChooserDialog;
	ExportDialogFragment exportPDFChooserDialog;
	/**
	 * Decides what happens when PROJECT_PDF_CREATED arrives: upload when true, local viewing when
	 * false. It becomes true only after a folder has been picked, and both the plain export button
	 * and uploadFileToProcore set it back to false.
	 */
	private boolean uploadToProcore = false;
	/**
	 * Filled from the folder picker result with the company, project and folder IDs and names. It
	 * is passed to the phone chooser activity and to the upload service.
	 */
	private JSONObject targetFolder = new JSONObject();

	public static ProjectDetailsFragment newInstance() {
		return new ProjectDetailsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without storage permission nothing is inflated and null is returned. Every later step
		// that needs the views is skipped; onPause and onResume repeat the same check so receivers
		// are not registered or unregistered.
		if (DeviceUtils.checkStoragePermission(getActivity())) {
			cutomer_data_view = inflater.inflate(R.layout.fragment_project_details, container, false);
			// The project must be loaded before initializeTextView, because that method reads
			// currentProject to load and sort the model lists.
			currentProject = getCurrentProject();
			initializeTextView();
			// The flags written by onSaveInstanceState are replayed here to reopen the dialogs
			// that were visible. A key that was never written reads as false, so a dialog that was
			// closed is not reopened.
			if (savedInstanceState != null) {
				routeDialogOpen = savedInstanceState.getBoolean("GPS_ALERT_OPEN");
				if (routeDialogOpen) {
					openRouteNavigateDialog();
				}
				callDialogOpen = savedInstanceState.getBoolean("CALL_ALERT_OPEN");
				if (callDialogOpen) {
					openCallDialog();
				}
				initializeTextView();
				boolean isPDFDialogOpen = savedInstanceState.getBoolean("PDF_ALERT_OPEN");
				if (isPDFDialogOpen) {
					// Only tablets get the PDF dialog rebuilt; on phones initializePDFExportDialog
					// does nothing.
					initializePDFExportDialog();
				}

			}

			if (getActivity() instanceof Activity) {
				// appSettings is used by the locale switch in exportPdf, by the restore in
				// handleShareFileCreated and uploadFileToProcore, and by the unit formatting in
				// calculateMeasurements. This is its only assignment, so it stays null when the
				// permission check fails.
				appSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getAppSettings();
			}
		}
		return cutomer_data_view;
	}

	/**
	 * Repeats the tablet branch of onExportPlan. The dialog gets this fragment as exporter and
	 * dismiss listener and is shown with its class name as tag. isPDFDialogOpen is raised so a
	 * later state save records the open dialog.
	 */
	private void initializePDFExportDialog() {
		boolean isTablet = DeviceUtils.isTablet(getActivity());
		if (isTablet) {
			exportPDFChooserDialog = ExportDialogFragment.newInstance(getActivity(), getString(R.string.project_level_export));
			exportPDFChooserDialog.setPdfExporter(this);
			exportPDFChooserDialog.setPdfListner(this);
			String dialogTagPDF = ExportDialogFragment.class.getName();
			exportPDFChooserDialog.show(getFragmentManager(), dialogTagPDF);
			isPDFDialogOpen = true;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}


	@Override
	public void onPause() {
		if (DeviceUtils.checkStoragePermission(getActivity())) {
			// saveProjectPicture ends by saving the project through the manager, so it is skipped
			// for a missing or deleted project.
			if (getCurrentProject() != null) {
				if (!getCurrentProject().isDeleted()) {
					saveProjectPicture(getCurrentProject());
				}
			}
			if (mProgressDialog != null)
				mProgressDialog.dismiss();
			saveTitleText();
			// Each unregister pairs with a registration in onResume, which runs under the same
			// permission check.
			getActivity().unregisterReceiver(mReceiver);
			getActivity().unregisterReceiver(mReceiverProcoreExport);
		}
		super.onPause();
	}

	/**
	 * On phones only, resets the stored export title to the customer-data string and persists it.
	 * Tablets keep whatever title was set, and nothing happens while detached because
	 * getExportSettings then returns null.
	 */
	private void saveTitleText() {
		boolean isTablet = DeviceUtils.isTablet(getActivity());
		if (!isTablet) {
			ExportSettings exportSettings = getExportSettings();
			if (exportSettings != null) {
				exportSettings.setTitleName(getResources().getString(R.string.customer_data));
				exportSettings.store();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (DeviceUtils.checkStoragePermission(getActivity())) {
			if (cutomer_data_view != null) {
				// Refreshing the picture on resume picks up an image written while the picker,
				// camera or removal activity was in front.
				setProjectIcon(getCurrentProject());
			}
			// One receiver serves three actions. The logo-error action only dismisses the progress
			// dialog, because onReceive has no branch of its own for it.
			registerAppReceiver(this.mReceiver, new IntentFilter("TEMPLATE_LOGO__CREATE_ERROR"));
			registerAppReceiver(this.mReceiver, new IntentFilter("TEMPLATE_LOGO_CREATE_OK"));
			registerAppReceiver(this.mReceiver, new IntentFilter("PROJECT_PDF_CREATED"));
			registerAppReceiver(this.mReceiverProcoreExport, new IntentFilter("PROCORE_UPLOAD_RESULT"));
		}
	}

	/**
	 * From API 33 the RECEIVER_NOT_EXPORTED flag keeps the receiver private to the app. Older
	 * versions instead require senders to hold the app's permission constant, and run the receiver
	 * on the main thread because no handler is given.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(receiver, filter, ConstantsUtils.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION, null);
		}
	}

	ExportSettings exportSettings;

	/**
	 * Fetched lazily from the settings manager and cached in the field. It returns null while the
	 * fragment is detached, and callers check for that.
	 */
	private ExportSettings getExportSettings() {
		if (exportSettings == null && getActivity() != null) {
			exportSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getExportSettings();
		}
		return exportSettings;
	}


	/**
	 * Every broadcast first dismisses the progress dialog. The logo-OK action decodes project.jpeg
	 * from the data root, shows it, marks the project modified, hands the file to the project
	 * manager and deletes it. PROJECT_PDF_CREATED restores sensor orientation and routes the
	 * intent to upload or to local viewing by uploadToProcore.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if ("TEMPLATE_LOGO_CREATE_OK".equals(intent.getAction())) {
				IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
				mImageFile = new File(FileUtils.getRootDataDir(), "project.jpeg");
				Bitmap bitmap = BitmapFactory.decodeFile(mImageFile.getPath());
				// A file that fails to decode leaves the picture, the camera icon and the hint
				// text unchanged.
				if (bitmap != null) {
					imgProjectPicture.setImageBitmap(bitmap);
					imgCamera.setVisibility(View.GONE);
					currentProject.setModified(true);
					projectManager.setProjectImage(currentProject, mImageFile, false);
					BitmapUtils.deleteImageFiles(mImageFile);
					textPicture.setVisibility(View.GONE);
				}
			} else if ("PROJECT_PDF_CREATED".equals(intent.getAction())) {
				// Releases the orientation lock applied when the export started.
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				if (intent != null) {
					if (uploadToProcore == true) {
						uploadFileToProcore(intent);
					} else {
						handleShareFileCreated(intent);
					}
				}
			}
		}
	};

	/**
	 * Shows the result title and message from the intent extras in one alert. It then shows a
	 * second alert whose message starts with the document name, built from the project name the
	 * same way uploadFileToProcore builds it. This receiver is registered only for
	 * PROCORE_UPLOAD_RESULT, so the toast branch runs only for any other action that reaches it.
	 */
	private final BroadcastReceiver mReceiverProcoreExport = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			if ("PROCORE_UPLOAD_RESULT".equals(intent.getAction())) {
				if (intent != null) {
					String mResult = intent.getStringExtra("PROCORE_UPLOAD_RESULT");
					String mResultMsg = intent.getStringExtra("PROCORE_UPLOAD_RESULT_MESSAGE");
					AlertDialogueUtil.displayAlertDialogue(getActivity(), mResult, mResultMsg);
					AlertDialogueUtil.displayAlertDialogue(getActivity(), mResult, "Document titled " + currentProject.getName().replace(' ', '_') + "_Picture" + mResultMsg);
				}
			} else {
				Toast.makeText(getActivity(), R.string.export_to_procore_error, Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Opens the created PDF in a viewer when some activity handles application/pdf, using request
	 * code 10 so that a cancelled viewer falls back to sharing in onActivityResult. With no viewer
	 * it shows a toast and shares the file directly. Afterwards it restores any language switched
	 * by exportPdf and removes the sticky broadcast.
	 */
	void handleShareFileCreated(Intent intent) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (intent != null) {
			filePath = intent.getStringExtra("PDF_FILE_PATH");
			try {
				if (filePath != null) {
					File file = new File(filePath);
					// A path whose file does not exist produces no message; only a missing path
					// shows the creation-error toast.
					if (file.exists()) {
						Intent actionView = new Intent(Intent.ACTION_VIEW);
						actionView.setType("application/pdf");
						// The probe intent has a type but no data, so the query only asks whether
						// any installed app views PDFs at all.
						List<ResolveInfo> onDeviceApps = getActivity().getPackageManager().queryIntentActivities(actionView, PackageManager.MATCH_DEFAULT_ONLY);
						int onDeviceAppSize = onDeviceApps.size();
						if (onDeviceAppSize > 0) {
							Uri uri = FileUtils.getFileURI(file);
							// From API 24 the viewer receives read access to the URI from
							// FileUtils.getFileURI through this grant flag.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
								actionView.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							}
							actionView.setDataAndType(uri, "application/pdf");
							startActivityForResult(actionView, 10);
						} else {
							Toast.makeText(getActivity(), R.string.pdf_preview_not_present, Toast.LENGTH_LONG).show();
							exportPdfViaMail(filePath, currentProject.getName());
						}
					}
				} else {
					Toast.makeText(getActivity(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
				}
				// Pairs with the switch to English in exportPdf. The Locale is rebuilt from
				// setLocaleKey, and the settings get back the language key saved in setLocale.
				// Neither field is cleared afterwards, so later exports also pass this check.
				if (setLocale != null) {
					Configuration config = new Configuration();
					Locale locale = new Locale(setLocaleKey);
					Locale.setDefault(locale);
					config.locale = locale;
					appSettings.setLanguageKey(setLocale);
					getResources().updateConfiguration(config, null);
				}
				// Removing the sticky broadcast stops a later registration of mReceiver from
				// receiving this PDF event a second time.
				getActivity().removeStickyBroadcast(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Shares one PDF through ACTION_SEND_MULTIPLE, with the project name as subject and a
	 * one-element URI list as the stream extra. The activity is started without a chooser or a
	 * resolve check, so a missing handler surfaces as ActivityNotFoundException to the caller.
	 */
	protected void exportPdfViaMail(String filePath, String projectName) {

		File file = new File(filePath);
		ArrayList<Uri> files = new ArrayList<Uri>();

		files.add(FileUtils.getFileURI(file));

		Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, projectName);
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shareIntent.putExtra(Intent.EXTRA_STREAM, files);
		shareIntent.setType("text/html");
		startActivity(shareIntent);
	}

	/**
	 * Raised when the user taps the route or phone views, and restored from saved state.
	 * onSaveInstanceState writes them only while their dialog is actually showing.
	 */
	private boolean routeDialogOpen = false;
	private boolean callDialogOpen = false;

	/**
	 * Joins the non-blank street, number, zip, city and country with single spaces. For example,
	 * street "Main St", number "5", city "Springfield" and the rest blank give "Main St 5
	 * Springfield ". A blank street leaves a leading space instead. The address is shown for
	 * confirmation and, on OK, sent as a navigation query.
	 */
	private void openRouteNavigateDialog() {
		String address;
		if (!currentProject.getStreet().trim().isEmpty()) {
			address = currentProject.getStreet().trim() + " ";
		} else {
			address = " ";
		}
		if (!currentProject.getStreetNo().trim().isEmpty()) {
			address = address.concat(currentProject.getStreetNo().trim() + " ");
		}
		if (!currentProject.getZipCode().trim().isEmpty()) {
			address = address.concat(currentProject.getZipCode().trim() + " ");
		}
		if (!currentProject.getCity().trim().isEmpty()) {
			address = address.concat(currentProject.getCity().trim() + " ");
		}
		if (!currentProject.getCountry().trim().isEmpty()) {
			address = address.concat(currentProject.getCountry().trim());
		}

		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
		builder.setMessage(getResources().getString(R.string.navigation_to) + " \"" + address + "\" " + getResources().getString(R.string.will_be_started));
		builder.setTitle(R.string.maps_header);
		builder.setCancelable(true);

		final String addressToNavigate = address;
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The address is appended to the navigation query as it is. When no activity
				// resolves the intent, a toast is shown instead of starting one.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + addressToNavigate));
				if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
					startActivity(intent);
				} else {
					Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_maps_app), Toast.LENGTH_SHORT).show();
				}
			}
		});

		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		alertDialogGPS = builder.create();
		alertDialogGPS.show();
	}

	/**
	 * Reads the number as currently displayed, not from the model, and does nothing when the view
	 * is unbound or empty. The number becomes the dialog's centred bold title. The call button
	 * opens the dialer through ACTION_DIAL with the tel prefix from resources, so no call is
	 * placed without the user.
	 */
	private void openCallDialog() {
		if (textPhoneNumber != null) {
			if (textPhoneNumber.getText().length() > 0) {
				String number = textPhoneNumber.getText().toString();
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				TextView myMsg = new TextView(getActivity());
				myMsg.setText(number);
				myMsg.setGravity(Gravity.CENTER);
				myMsg.setPadding(35, 35, 35, 35);
				myMsg.setTextSize(19);
				myMsg.setTypeface(null, Typeface.BOLD);
				builder.setCustomTitle(myMsg);
				builder.setCancelable(true);
				builder.setPositiveButton(R.string.alert_option_call,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								Intent callIntent = new Intent(Intent.ACTION_DIAL);
								callIntent.setData(Uri.parse(getResources().getString(R.string.tel) + number));
								if (callIntent.resolveActivity(getActivity().getPackageManager()) != null) {
									startActivity(callIntent);
								} else {
									Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_call_app), Toast.LENGTH_SHORT).show();
								}
							}
						});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				alertDialogCall = builder.create();
				alertDialogCall.show();
			}
		}
	}

	/**
	 * Uses ACTION_SENDTO with a mailto URI so only mail apps match, wrapped in a chooser. An empty
	 * address does nothing, and a missing mail app gives a toast.
	 */
	private void openEmailClient() {
		String email;
		email = textEmail.getText().toString();
		if (email != null) {
			if (email.length() > 0) {
				Uri uri = Uri.parse("mailto:" + email);
				Intent actionSend = new Intent(Intent.ACTION_SENDTO);
				actionSend.setData(uri);
				if (actionSend.resolveActivity(getActivity().getPackageManager()) != null) {
					startActivity(Intent.createChooser(actionSend, getResources().getString(R.string.email_header)));
				} else {
					Toast.makeText(getActivity().getApplicationContext(), getResources().getString(R.string.no_email_app), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * On tablets, EditCustomerDataTablet is shown as a non-cancelable dialog whose target is this
	 * fragment with request 120, after any earlier "dialog" fragment is removed in the same
	 * transaction. On phones, EntryCustomerDataPhone is started for result with request 120.
	 * onActivityResult refreshes when the result code is 120, not the request code.
	 */
	private void editCustomerData() {
		boolean isTablet = DeviceUtils.isTablet(getActivity());
		if (isTablet) {
			FragmentManager fm = getFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			final DialogFragment dialog = EditCustomerDataTablet.newInstance(getActivity(), getResources().getString(R.string.edit_project));
			dialog.setTargetFragment(ProjectDetailsFragment.this, 120);
			dialog.show(ft, "dialog");
			dialog.setCancelable(false);
		} else {
			Intent intent = new Intent(getActivity(), EntryCustomerDataPhone.class);
			intent.putExtra("Calling Activity", 120);
			startActivityForResult(intent, 120);
		}

	}

	/**
	 * On tablets the calculator dialog is built with the project ID and replaces any earlier
	 * "material_calculator_dialog", then is wired back to this fragment as exporter and listener.
	 * On phones the activity gets the project ID as an extra, and nothing starts when the project
	 * or its ID is null.
	 */
	private void goToMaterialCalculator() {
		boolean isTablet = DeviceUtils.isTablet(getActivity());
		if (isTablet) {
			FragmentManager fm = getFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag("material_calculator_dialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			DialogFragment dialog = MaterialCalculatorFragment.newInstance(getActivity(), getResources().getString(R.string.material_calculator), currentProject.getIdentifier());
			dialog.show(ft, "material_calculator_dialog");
			dialog.setCancelable(false);
			MaterialCalculatorFragment materialCalculatorFragment = (MaterialCalculatorFragment) dialog;
			materialCalculatorFragment.setPdfExporter(this);
			materialCalculatorFragment.setPdfListner(this);
		} else {
			if ((getCurrentProject() != null) && (getCurrentProject().getIdentifier() != null)) {
				Intent intent = new Intent(getActivity(), MaterialCalculatorActivity.class);
				intent.putExtra("com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID", getCurrentProject().getIdentifier());
				startActivity(intent);
			}
		}


	}


	/**
	 * Prepares project.jpeg in the data root as the camera output URI and opens the picker. The
	 * title reads "add" when no stored picture decodes and "change" otherwise, and a decoded
	 * bitmap also adds the remove option. An OutOfMemoryError while decoding a large picture is
	 * logged, and then the picker is not shown.
	 */
	private void addProjectPicture() {
		File outdir = FileUtils.getRootDataDir();
		if (outdir.exists() != true) {
			// mkdir creates only the last directory level, so this relies on the parent of the
			// data root existing.
			outdir.mkdir();
		}
		mImageFile = new File(outdir, "project.jpeg");
		mOutputuri = FileUtils.getFileURI(mImageFile);
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(currentProject.getPathToPicture());
			if (bitmap == null) {
				openImportImageIntent(R.string.add_photo_alert_title, bitmap);
			} else {
				openImportImageIntent(R.string.change_photo_alert_title, bitmap);
			}
		} catch (OutOfMemoryError e) {
			Log.e("AddProjectPicture", " OutOfMemoryError ", e);
		}
	}

	/**
	 * The dialog flags are saved only for dialogs showing at that moment, while the PDF flag is
	 * always saved. The visible PDF chooser stores its settings. An existing project chooser has
	 * this fragment attached again as exporter and listener; when none exists, a fresh unshown one
	 * is created.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (alertDialogGPS != null) {
			if (alertDialogGPS.isShowing()) {
				outState.putBoolean("GPS_ALERT_OPEN", routeDialogOpen);
			}
		}
		if (alertDialogCall != null) {
			if (alertDialogCall.isShowing()) {
				outState.putBoolean("CALL_ALERT_OPEN", callDialogOpen);
			}
		}
		System.out.println("On Saved Instance...." + isPDFDialogOpen);
		outState.putBoolean("PDF_ALERT_OPEN", isPDFDialogOpen);
		if (exportPDFChooserDialog != null) {
			if (exportPDFChooserDialog.isVisible()) {
				exportPDFChooserDialog.store();
			}
		}
		if (projectExportPDFChooserDialog == null) {
			projectExportPDFChooserDialog = ProjectExportChooserDialogFragment.newInstance(getActivity(), getResources().getString(R.string.edit_project));
		} else {
			projectExportPDFChooserDialog.setPdfExporter(this);
			projectExportPDFChooserDialog.setPdfListner(this);
			projectExportPDFChooserDialog.setCancelable(false);
		}


	}

	/**
	 * When the working file exists, its path is stored on the model, the image is handed to the
	 * project manager and the file is deleted. Otherwise a pending removal clears the path, tells
	 * the manager to drop the image and resets the flag. currentProject is saved at the end;
	 * onPause passes getCurrentProject(), which has just refreshed that field, so both name the
	 * same project.
	 */
	protected void saveProjectPicture(ProjectModel projectModel) {
		IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
		if (mImageFile != null && mImageFile.exists()) {
			String path = mImageFile.getPath().toString().trim();
			projectModel.setPathToPicture(path);
			projectManager.setProjectImage(projectModel, mImageFile, false);
			BitmapUtils.deleteImageFiles(mImageFile);
		} else {
			if (isImageRemoved()) {
				setImageRemoved(false);
				projectModel.setPathToPicture(null);
				projectManager.setProjectImage(projectModel, mImageFile, true);
				BitmapUtils.deleteImageFiles(mImageFile);
			}
		}
		projectManager.saveProject(currentProject);
	}

	/**
	 * The import runs in ImportProjectImageService. mReceiver listens for the logo-created action
	 * and then reads project.jpeg from the data root.
	 */
	private void importProjectImage(String filePath) {
		Intent importPhotoIntent = new Intent(getActivity(), ImportProjectImageService.class);
		importPhotoIntent.putExtra("PICTURE_PATH", filePath);
		getActivity().startService(importPhotoIntent);
	}

	/**
	 * Deletes the working file and marks the removal, which reaches the model at the next
	 * setProjectIcon or saveProjectPicture. With no working file, nothing is deleted and the flag
	 * stays unset.
	 */
	protected void removeProjectPicture() {
		try {
			if (mImageFile != null) {
				BitmapUtils.deleteImageFiles(mImageFile);
				setImageRemoved(true);
			}
		} catch (NullPointerException e) {
			Log.e("RemoveProjectPicture", "NullPointerException ", e);
		}
	}


	public boolean isImageRemoved() {
		return mImageRemoved;
	}

	public void setImageRemoved(boolean imageRemoved) {
		mImageRemoved = imageRemoved;
	}

	/**
	 * Looks up the selected project ID in the manager on every call and overwrites currentProject.
	 * The result can be null, which callers check before use.
	 */
	public ProjectModel getCurrentProject() {
		IProjectManager projectManager = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity());
		currentProject = projectManager.getProjectById(MeasuringMasterApp.getSelectedprojID());
		return currentProject;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * A pending removal first deletes the stored file and clears the path; the flag itself stays
	 * set here. A null path then shows a blank background, with a different colour on tablets, and
	 * the camera icon. Otherwise the picture is decoded at the image view's layout size, and a
	 * failed decode leaves the view unchanged.
	 */
	private void setProjectIcon(ProjectModel projectModel) {
		if (isImageRemoved()) {
			BitmapUtils.deleteImageFiles(new File(projectModel.getPathToPicture()));
			projectModel.setPathToPicture(null);
			this.textPicture.setVisibility(View.VISIBLE);
		}
		if (projectModel != null) {
			if (projectModel.getPathToPicture() == null) {
				boolean isTablet = DeviceUtils.isTablet(getActivity());
				if (isTablet) {
					this.imgProjectPicture.setImageResource(R.color.custom_white_background);
				} else {
					this.imgProjectPicture.setImageResource(R.color.white);
				}
				this.imgCamera.setVisibility(View.VISIBLE);
				this.imgCamera.setImageResource(R.drawable.ic_card_camera);
			} else {
				Bitmap bitmap = BitmapUtils.decodeFile(projectModel.getPathToPicture().toString(), this.imgProjectPicture.getLayoutParams().width, this.imgProjectPicture.getLayoutParams().height);
				if (bitmap != null) {
					this.imgProjectPicture.setImageBitmap(bitmap);
					this.imgCamera.setVisibility(View.GONE);
					textPicture.setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		// Both the picture and the camera icon open the picker. The plain export chooser resets
		// uploadToProcore first, so an earlier upload choice does not redirect the next PDF. The
		// call and route flags are raised after the dialogs open, so a state save can restore
		// them.
		switch (v.getId()) {
			case R.id.btn_edit_project:
				editCustomerData();
				break;
			case R.id.text_customer_phone_number:
				openCallDialog();
				callDialogOpen = true;
				break;
			case R.id.text_customer_email_address:
				openEmailClient();
				break;
			case R.id.img_camera:
				addProjectPicture();
				break;
			case R.id.btn_get_route:
				openRouteNavigateDialog();
				routeDialogOpen = true;
				break;
			case R.id.btn_export_project:
				onExportPlan();
				break;
			case R.id.btn_export_chooser:
				uploadToProcore = false;
				onExportChooser(uploadToProcore);
				break;
			case R.id.btn_export_procore_chooser:
				onExportPlanToProcore();
				break;
			case R.id.btn_Material_Calculator:
				goToMaterialCalculator();
				break;
			case R.id.img_project_picture:
				addProjectPicture();
				break;
		}
	}

	/**
	 * Renders through renderPdf on a worker thread while a progress dialog runs and the
	 * orientation is locked. On API 18+ the lock uses LOCKED; older versions use the sensor
	 * variant of the current landscape or portrait. This stops a rotation from recreating the
	 * activity during the export. Back on the UI thread it unlocks and shares the file, or
	 * dismisses the dialog and shows a toast on failure.
	 */
	@Override
	public void exportPdf(ExportSettings exportSettings) {
		final IPdfRenderer mPdfRenderer = PdfRendererFactory.createPdfRenderer(getActivity());
		mProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.exporting_to_pdf), true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		} else {
			int rotation = getResources().getConfiguration().orientation;
			if (rotation == Configuration.ORIENTATION_LANDSCAPE) {
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean noError = renderPdf(mPdfRenderer, exportSettings);
				// Result handling is skipped when the fragment has detached while rendering.
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getActivity().setRequestedOrientation(
									ActivityInfo.SCREEN_ORIENTATION_SENSOR);
							if (noError) {
								// sendPdf dismisses the shared progress dialog itself once the
								// share chooser has started.
								boolean sent = sendPdf(getActivity(), mPdfRenderer);
								if (!sent) {
									Toast.makeText(getActivity(), getString(R.string.failed_to_send_pdf), Toast.LENGTH_LONG).show();
								}
							} else {
								mProgressDialog.dismiss();
								Toast.makeText(getActivity(), getString(R.string.failed_to_create_pdf), Toast.LENGTH_LONG).show();
							}
						}
					});
				}
			}
		});
		thread.start();
	}

	/**
	 * Renders only the material calculator page on a worker thread. Like exportPdf, the result
	 * callback is skipped if the fragment has detached in the meantime.
	 */
	@Override
	public void exportPdfMaterial(ExportSettings exportSettings) {
		final IPdfRenderer mPdfRenderer = PdfRendererFactory.createPdfRenderer(getActivity());
		// This local dialog hides the field, so it is dismissed directly on the UI thread instead
		// of through sendPdf.
		final ProgressDialog mProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.exporting_to_pdf), true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		} else {
			int rotation = getResources().getConfiguration().orientation;
			if (rotation == Configuration.ORIENTATION_LANDSCAPE) {
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Requests only the material calculator page, passing no selection lists.
				final boolean noError = renderPdfMaterial(mPdfRenderer, exportSettings, null, null, null, false);
				final Activity activity = getActivity();
				if (activity != null) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressDialog.dismiss();
						getActivity().setRequestedOrientation(
								ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						if (noError) {
							boolean sent = sendPdf(getActivity(), mPdfRenderer);
							if (!sent) {
								Toast.makeText(getActivity(), getString(R.string.failed_to_send_pdf), Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(getActivity(), getString(R.string.failed_to_create_pdf), Toast.LENGTH_LONG).show();
						}
					}
				});
				}
			}
		});
		thread.start();
	}

	private void onExportPlan() {
		// Without a project there is nothing to export, so no dialog or activity opens.
		if (currentProject == null) { return; }
		boolean isTablet = DeviceUtils.isTablet(getActivity());
		if (isTablet) {
			exportPDFChooserDialog = ExportDialogFragment.newInstance(getActivity(), getString(R.string.project_level_export));
			exportPDFChooserDialog.setPdfExporter(this);
			exportPDFChooserDialog.setPdfListner(this);
			String dialogTagPDF = ExportDialogFragment.class.getName();
			exportPDFChooserDialog.show(getFragmentManager(), dialogTagPDF);
			isPDFDialogOpen = true;
		} else {
			// On phones, initialize is called on a new ExportActivity object with this fragment
			// and the title. Only the class then goes into the intent that starts the activity.
			ExportActivity exportActivityObject = new ExportActivity();
			exportActivityObject.initialize(ProjectDetailsFragment.this, getString(R.string.project_level_export));
			startNextActivity(exportActivityObject.getClass());
		}
	}

	/**
	 * value is the upload flag and only the phone activity receives it. On tablets the dialog gets
	 * no flag, and the receiver decides through uploadToProcore instead. Any earlier
	 * "exportDialog" fragment is removed in the same transaction, which is added to the back
	 * stack.
	 */
	private void onExportChooser(Boolean value) {
		if (currentProject == null) { return; }
		boolean isTablet = DeviceUtils.isTablet(getActivity());
		if (isTablet) {
			FragmentManager fm = getFragmentManager();
			final FragmentTransaction ft = fm.beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag("exportDialog");
			if (prev != null) {
				ft.remove(prev);
			}
			ft.addToBackStack(null);
			projectExportPDFChooserDialog = ProjectExportChooserDialogFragment.newInstance(getActivity(), getResources().getString(R.string.edit_project));
			projectExportPDFChooserDialog.setPdfExporter(this);
			projectExportPDFChooserDialog.setPdfListner(this);
			projectExportPDFChooserDialog.setCancelable(false);
			projectExportPDFChooserDialog.show(ft, "exportDialog");
		} else {
			ProjectExportOptionsChooserActivity projectExportOptionsChooserActivityObject = new ProjectExportOptionsChooserActivity();
			projectExportOptionsChooserActivityObject.initialize(ProjectDetailsFragment.this, getString(R.string.project_level_export), value, targetFolder);
			startNextActivity(projectExportOptionsChooserActivityObject.getClass());
		}
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target to the front and finishes
	 * any activities above it.
	 */
	public void startNextActivity(Class<?> target) {
		Intent intent = new Intent(getActivity(), target);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}


	/**
	 * Page order is project page, plans with walls, picture plans, unattached walls, then thermo
	 * measurements. A failed page stops all later pages. The result is false when a page fails or
	 * an exception is caught.
	 */
	@Override
	public boolean renderPdf(IPdfRenderer pdfRenderer, ExportSettings exportSettings) {
		boolean noError = false;
		try {
			noError = pdfRenderer.addProjectPage(currentProject);
			for (PlanModel planModel : sortedPlans) {
				// A null plan is skipped and leaves noError as it was; a plan without walls adds
				// no page.
				if (noError && planModel != null) {
					if (planModel.hasWalls()) {
						noError = pdfRenderer.addPlanPage(planModel, exportSettings, 200.0f);
					}
				}
			}
			for (PictureModel pictureModel : picplans) {
				if (noError && pictureModel != null) {
					noError = pdfRenderer.addPictureplan(pictureModel, exportSettings, 200.0f);
				}
			}
			for (WallModel mWallModel : unAttachedWalls) {
				if (noError && mWallModel != null) {
					noError = pdfRenderer.addUnAttachedWall(mWallModel, exportSettings, 200.0f, true);
				}
			}
			for (ThermoModel thermomodel : thermoModels) {
				if (noError && thermomodel != null) {
					noError = pdfRenderer.addThermoModel(thermomodel, exportSettings, 200.0f);
				}
			}
			for (CalculatorModel mCalculatorModel : calculatorModels) {
			}


			// close runs whenever no exception was thrown, even after a failed page; an exception
			// skips it.
			pdfRenderer.close();
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError ", e);
			e.printStackTrace();
		} catch (NullPointerException e) {
			Log.e(TAG, " NullPointerException ");
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "Exception ", e);
		}

		return noError;
	}


	@Override
	public boolean sendPdf(Activity activity, IPdfRenderer pdfRenderer) {
		try {
			Uri uri = FileUtils.getFileURI(pdfRenderer.getPdfFile());
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, currentProject.getName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.setType("application/pdf");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			if (intent.resolveActivity(activity.getPackageManager()) != null) {
				activity.startActivity(Intent.createChooser(intent, activity.getResources().getString(R.string.email_header)));
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				return true;
			} else {
				Toast.makeText(activity.getApplicationContext(), getResources().getString(R.string.no_email_app), Toast.LENGTH_SHORT).show();
				return true;
			}
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "ActivityNotFoundException ", e);
			return false;
		}

	}

	/**
	 * Binds all views and click listeners and rebuilds the seven model lists from the project,
	 * first loading any collection the project reports as empty. It sorts every list by its
	 * natural order. It then fills the name, two address lines, country and contact fields and
	 * sets the button states. A second call replaces the lists with fresh copies.
	 */
	private void initializeTextView() {
		mFont_boschsans_medium = Typeface.createFromAsset(getActivity().getAssets(), "fonts/boschsans_medium.ttf");
		imgProjectPicture = (ImageView) cutomer_data_view.findViewById(R.id.img_project_picture);
		imgCamera = (ImageView) cutomer_data_view.findViewById(R.id.img_camera);
		routeButton = (ImageView) cutomer_data_view.findViewById(R.id.btn_get_route);
		imgProjectPicture.setOnClickListener(this);
		imgCamera.setOnClickListener(this);
		routeButton.setOnClickListener(this);
		textAddressLine1 = (TextView) cutomer_data_view.findViewById(R.id.text_customer_address_line1);
		textAddressLine1.setTypeface(mFont_boschsans_medium);
		textAddressLine2 = (TextView) cutomer_data_view.findViewById(R.id.text_customer_address_line2);
		textAddressLine2.setTypeface(mFont_boschsans_medium);
		textAddressLine3 = (TextView) cutomer_data_view.findViewById(R.id.text_customer_address_line3);
		textAddressLine3.setTypeface(mFont_boschsans_medium);
		textCustomerName = (TextView) cutomer_data_view.findViewById(R.id.text_customer_name);
		textCustomerName.setTypeface(mFont_boschsans_medium);
		textPhoneNumber = (TextView) cutomer_data_view.findViewById(R.id.text_customer_phone_number);
		textPhoneNumber.setTypeface(mFont_boschsans_medium);
		textPhoneNumber.setOnClickListener(this);
		textEmail = (TextView) cutomer_data_view.findViewById(R.id.text_customer_email_address);
		textEmail.setTypeface(mFont_boschsans_medium);
		textEmail.setOnClickListener(this);
		textPicture = (TextView) cutomer_data_view.findViewById(R.id.textPicture);
		textProjectName = (TextView) cutomer_data_view.findViewById(R.id.textProjectName);
		textProjectName.setTypeface(mFont_boschsans_medium);
		editButton = (ImageView) cutomer_data_view.findViewById(R.id.btn_edit_project);
		editButton.setOnClickListener(this);
		exportChooserButton = (Button) cutomer_data_view.findViewById(R.id.btn_export_chooser);
		exportChooserButton.setOnClickListener(this);
		cutomer_data_view.findViewById(R.id.btn_export_project).setOnClickListener(this);
		exportProcoreChooserButton = (Button) cutomer_data_view.findViewById(R.id.btn_export_procore_chooser);
		exportProcoreChooserButton.setOnClickListener(this);
		materialCalculatorBtn = (Button) cutomer_data_view.findViewById(R.id.btn_Material_Calculator);
		materialCalculatorBtn.setOnClickListener(this);
		sortedPlans = new ArrayList<>();
		picplans = new ArrayList<>();
		unAttachedWalls = new ArrayList<>();
		thermoModels = new ArrayList<>();
		calculatorModels = new ArrayList<>();
		noteModels = new ArrayList<>();
		todosModels = new ArrayList<>();
		// Each load runs only for a collection the project reports as empty, so data already
		// loaded is not read again.
		if (currentProject != null) {
			if (!currentProject.hasPlans()) {
				IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
				projectManager.loadProjectPlans(currentProject, 200.0f);
			}
			if (!currentProject.hasWalls()) {
				IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
				projectManager.loadProjectWalls(currentProject, 200.0f);
			}
			if (!currentProject.hasPictureList()) {
				IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
				projectManager.loadProjectPicture(currentProject, 200.0f);
			}
			if (!currentProject.hasThermoMeasuring()) {
				IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
				projectManager.loadProjectThermo(currentProject, 200.0f);
			}
			if (!currentProject.hasCalculators()) {
				IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
				projectManager.loadProjectCalculators(currentProject, 200.0f);
			}
			if (!currentProject.hasNote()) {
				IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
				projectManager.loadProjectNote(currentProject, 200.0f);
			}
			if (!currentProject.hasTodo()) {
				IProjectManager projectManager = MeasuringMasterApp.getProjectManager(getActivity());
				projectManager.loadProjectTodo(currentProject, 200.0f);
			}
			thermoModels.addAll(currentProject.getThermoList());
			sortedPlans.addAll(currentProject.getPlans());
			picplans.addAll(currentProject.getPictures());
			unAttachedWalls.addAll(currentProject.getWalls());
			calculatorModels.addAll(currentProject.getCalculator());
			noteModels.addAll(currentProject.getNote());
			todosModels.addAll(currentProject.getTodo());
			Collections.sort(thermoModels);
			Collections.sort(sortedPlans);
			Collections.sort(picplans);
			Collections.sort(unAttachedWalls);
			Collections.sort(calculatorModels);
			Collections.sort(noteModels);
			Collections.sort(todosModels);

		}
		// This getter call refreshes currentProject again before the text fields are filled.
		if (getCurrentProject() != null) {
			textProjectName.setText(currentProject.getName());
			// With street "Main St" and number "5" the line is "Main St 5"; with only a number it
			// is "5"; with only a street it is "Main St " with a trailing space. The second line
			// combines zip and city in the same way.
			String line1 = "";
			if (!currentProject.getStreet().trim().isEmpty()) {
				line1 = currentProject.getStreet() + " ";
				if (!currentProject.getStreetNo().trim().isEmpty()) {
					line1 = line1.concat(currentProject.getStreetNo());
				}
			} else {
				if (!currentProject.getStreetNo().trim().isEmpty()) {
					line1 = currentProject.getStreetNo();
				}
			}
			textAddressLine1.setText(line1);
			String line2 = "";
			if (!currentProject.getZipCode().trim().isEmpty()) {
				line2 = currentProject.getZipCode() + " ";
				if (!currentProject.getCity().trim().isEmpty()) {
					line2 = line2.concat(currentProject.getCity());
				}
			} else {
				if (!currentProject.getCity().trim().isEmpty()) {
					line2 = currentProject.getCity();
				}
			}
			textAddressLine2.setText(line2);
			String line3;
			line3 = currentProject.getCountry();
			textAddressLine3.setText(line3);

			// The route button is disabled and dimmed when all three address lines are blank, so
			// the navigation dialog cannot open with an empty address.
			if (textAddressLine1.getText().toString().trim().isEmpty() && textAddressLine2.getText().toString().trim().isEmpty() && textAddressLine3.getText().toString().trim().isEmpty()) {
				routeButton.setEnabled(false);
				routeButton.setAlpha(0.4f);
			} else {
				routeButton.setEnabled(true);
				routeButton.setAlpha(1);
			}

			boolean istablet = DeviceUtils.isTablet(getActivity().getApplicationContext());
			if (istablet) {
				boolean isLanscape = DeviceUtils.isLandscape(getActivity().getApplicationContext());
				if (isLanscape) {
					// On landscape tablets whose screen_size resource is 7, the customer name view
					// is widened to 17 ems.
					int screensize = getActivity().getApplicationContext().getResources().getInteger(R.integer.screen_size);
					if (screensize == 7) {
						textCustomerName.setEms(17);
					}
				}
			}


			textCustomerName.setText(currentProject.getCustomerName());
			textPhoneNumber.setText(currentProject.getPhone());
			textEmail.setText(currentProject.getEmail());
			checkforExportButton();

		}
	}


	private void checkforExportButton() {
		if (currentProject.getPlans().size() > 0 || currentProject.getPictures().size() > 0 || currentProject.getThermoList().size() > 0 || currentProject.getWalls().size() > 0 || currentProject.getCalculator().size() > 0 || currentProject.getNote().size() > 0 || getCurrentProject().getTodo().size() > 0) {
			exportChooserButton.setEnabled(true);
			exportProcoreChooserButton.setEnabled(true);
		} else {
			exportChooserButton.setEnabled(false);
			exportProcoreChooserButton.setEnabled(false);
		}
		Boolean isMaterialCalculatorButtonEnable = false;

		// The loop stops at the first qualifying plan; null entries leave the current result
		// unchanged.
		for (PlanModel p : sortedPlans) {
			if (p != null) {
				if (!p.isQuickSketch() && p.getAllDetectedRooms().size() > 0) {
					isMaterialCalculatorButtonEnable = true;
					break;
				} else {
					isMaterialCalculatorButtonEnable = false;
				}
			}
		}
		if (currentProject.getWalls().size() > 0) {
			isMaterialCalculatorButtonEnable = true;
		}
		if (isMaterialCalculatorButtonEnable) {
			materialCalculatorBtn.setEnabled(true);
		} else {
			materialCalculatorBtn.setEnabled(false);
		}
	}

	/**
	 * Camera output URI for project.jpeg, set in addProjectPicture before the picker opens.
	 */
	private Uri mOutputuri;

	/**
	 * Builds a chooser around a JPEG gallery pick, with extra initial entries. The remove-photo
	 * activity comes first when a picture exists, then one explicit capture intent per camera app,
	 * each writing to mOutputuri. The result returns with request code 100.
	 */
	protected void openImportImageIntent(int titleId, Bitmap bitmap) {
		List<Intent> cameraIntents = new ArrayList<Intent>();
		String mPackageName;
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		List<ResolveInfo> listCam = getActivity().getPackageManager().queryIntentActivities(captureIntent, 0);
		if (bitmap != null) {
			Intent i = new Intent(getActivity(), RemoveProjectPhotoActivity.class);
			cameraIntents.add(i);
		}
		for (ResolveInfo res : listCam) {
			mPackageName = res.activityInfo.packageName;
			final Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName((res.activityInfo.packageName), res.activityInfo.name));
			intent.setPackage(mPackageName);
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputuri);
			cameraIntents.add(intent);
		}

		final Intent galleryIntent;
		// Below API 19 the gallery uses GET_CONTENT; from 19 it uses PICK on the external images
		// URI. Both ask for image/jpeg.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
			galleryIntent.setType("image/jpeg");
		} else {
			galleryIntent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			galleryIntent.setType("image/jpeg");
		}
		final Intent chooserIntent = Intent.createChooser(galleryIntent, getString(titleId));
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
		startActivityForResult(chooserIntent, 100);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && resultCode == Activity.RESULT_OK && getCurrentProject() != null) {
			final boolean isCamera;
			if (data != null) {
				final String action = data.getAction();
				// A capture action gives true; any other action counts as camera only when it is
				// "inline-data". With no action, a data URI means gallery. No data at all, or no
				// intent, means camera, because a capture that wrote to EXTRA_OUTPUT can return
				// nothing.
				if (action != null) {
					isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE) ? action.equals(
							MediaStore.ACTION_IMAGE_CAPTURE) : action.equals("inline-data");
				} else {
					if (data.getData() != null) {
						isCamera = false;
					} else {
						isCamera = true;
					}
				}

			} else {
				isCamera = true;
			}

			if (isCamera) {
				// The camera wrote to project.jpeg in the data root. If mImageFile is null, for
				// example after the fragment was recreated, the same path is rebuilt before the
				// import.
				if (mImageFile == null) {
					File outdir = new File(FileUtils.getRootDataDir().toString());
					if (outdir.exists() != true) {
						outdir.mkdir();
					}
					mImageFile = new File(outdir, "project.jpeg");
				}
				if (mImageFile != null) {
					importProjectImage(mImageFile.toString());
				}
			} else {
				// FileUtils turns the gallery result into a file named project.jpeg. A null result
				// leads to the import-problem toast below.
				mImageFile = FileUtils.chooseImageFromGallery(getActivity(), data, "project.jpeg");
				if (mImageFile != null) {
					importProjectImage(mImageFile.toString());
				}
			}
			if (mImageFile == null) {
				Toast.makeText(getActivity(), getResources().getString(R.string.import_picture_problem), Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 10 && resultCode == Activity.RESULT_CANCELED) {
			if (filePath != null) {
				exportPdfViaMail(filePath, currentProject.getName());
			} else {
				Toast.makeText(getActivity(), getActivity().getString(R.string.pdf_create_error), Toast.LENGTH_SHORT).show();
			}

		} else {
			// Any other result checks the static flag set by RemoveProjectPhotoActivity. The flag
			// is cleared before the removal so it acts only once.
			if (RemoveProjectPhotoActivity.sRemoveImage) {
				RemoveProjectPhotoActivity.sRemoveImage = false;
				removeProjectPicture();
				currentProject.setModified(true);
			}
		}
		// 120 comes back from the edit screens. Reloading the project and the views, then
		// refreshing the navigation drawer, and on tablets the action bar and the customer list,
		// makes the edited data visible everywhere.
		if (resultCode == 120) {
			currentProject = getCurrentProject();
			initializeTextView();
			NavigationDrawerFragment mNavigationDrawerFragment = (NavigationDrawerFragment) getFragmentManager().findFragmentById(R.id.navigation_drawer);

			if (mNavigationDrawerFragment != null) {
				mNavigationDrawerFragment.refreshDrawerList();
			}
			boolean isTablet = DeviceUtils.isTablet(getActivity());
			if (isTablet) {
				((RetrieveCustomerData) getActivity()).setUpActionBar();
				CustomerSelection mMasterSelectionFragment = (CustomerSelection) getFragmentManager().findFragmentById(R.id.fragment_customer_selection);
				if (mMasterSelectionFragment != null) {
					mMasterSelectionFragment.refreshDrawerList();
				}
			}
		}
		// 130 finishes the host activity; tablets also trigger back navigation.
		if (resultCode == 130) {
			getActivity().finish();
			boolean isTablet = DeviceUtils.isTablet(getActivity());
			if (isTablet) {
				getActivity().onBackPressed();
			}
		}

		if (requestCode == 300) {
			// A successful login leads straight to the folder picker, so the user does not press
			// export again.
			if (resultCode == Activity.RESULT_OK) {
				Log.d("ProjectExportOptionsChooserActivity", "Returned from OAuth2ProcoreActivity - Activity.RESULT_OK");
				selectProcoreTargetFolder();
			}
			if (resultCode == Activity.RESULT_CANCELED) {
				Log.d("ProjectExportOptionsChooserActivity", "Returned from OAuth2ProcoreActivity - Activity.RESULT_CANCELED");
			}
		}

		if (requestCode == 301) {
			if (resultCode == Activity.RESULT_OK) {
				Log.d("ProjectExportOptionsChooserActivity", "Returned from ProcoreTargetFolderActivity - Activity.RESULT_OK");
				// Each pick overwrites the earlier folder fields. The flag is set before
				// onExportChooser, so the coming PDF broadcast is routed to the upload. A
				// JSONException leaves targetFolder partly filled and starts no export.
				try {
					targetFolder.put("companyId", data.getStringExtra("companyId"));
					targetFolder.put("companyName", data.getStringExtra("companyName"));
					targetFolder.put("projectId", data.getStringExtra("projectId"));
					targetFolder.put("projectName", data.getStringExtra("projectName"));
					targetFolder.put("folderId", data.getStringExtra("folderId"));
					targetFolder.put("folderName", data.getStringExtra("folderName"));
					uploadToProcore = true;
					onExportChooser(uploadToProcore);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (resultCode == Activity.RESULT_CANCELED) {
				Log.d("ProjectExportOptionsChooserActivity", "Returned from ProcoreTargetFolderActivity - Activity.RESULT_CANCELED");
			}
		}
	}


	@Override
	public void onDialogDismiss(boolean isPDFDialogOpen) {
		this.isPDFDialogOpen = isPDFDialogOpen;
	}

	boolean isPDFDialogOpen = false;
	/**
	 * setLocale holds the language key that was in effect before an export switched to English.
	 * setLocaleKey holds the export string from which the restore builds a Locale.
	 */
	String setLocale, setLocaleKey;

	@Override
	public boolean renderPdfMaterial(IPdfRenderer pdfRenderer, ExportSettings exportSettings, ArrayList<String> selectedAreas, ArrayList<String> selectedName, ArrayList<String> selectedHeaders, boolean checked) {
		boolean noError = false;
		try {
			noError = pdfRenderer.addMaterialcalculator(exportSettings, 200.0f, null, null, null, false);
			pdfRenderer.close();
			noError = true;
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError ", e);
		} catch (NullPointerException e) {
			Log.e(TAG, " NullPointerException ");
			e.printStackTrace();
		}
		return noError;
	}

	/**
	 * Entry point from the chooser dialogs. For Thai, Arabic, Farsi and Korean locales it switches
	 * the resources and the stored language to English for the duration of the export. It
	 * remembers the previous language in setLocale and the export key in setLocaleKey;
	 * handleShareFileCreated or uploadFileToProcore restores them once the PDF broadcast
	 * arrives. Rendering then runs on the UI thread via the service hand-off.
	 */
	@Override
	public void exportPdf(Activity activity, ExportSettings exportSettings, ArrayList<String> sortedPlans, ArrayList<String> sortedQuickSketch, ArrayList<String> sortedWalls, ArrayList<String> sortedThermos, ArrayList<String> sortedPictures, ArrayList<String> areaCalculatorItems, ArrayList<String> selectedImages, Boolean materialCalculator, Boolean notescheck, Boolean todocheck, ArrayList<String> sortedNotes, ArrayList<String> sortedTodos, ArrayList<String> sortedMeasurements) {
		final boolean isTablet = DeviceUtils.isTablet(activity);
		if (activity != null) {
			// The progress dialog appears before the locale switch, so its text uses the user's
			// language.
			mProgressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.exporting_to_pdf), true);
			Configuration config = new Configuration();
			// The active locale is compared as a string with each export language resource. Only
			// these four switch; any other locale exports unchanged.
			if (appSettings.getLocale().toString().equals(activity.getResources().getString(R.string.lang_thai_export))) {
				setLocaleKey = getResources().getString(R.string.lang_thai_export);
				setLocale = appSettings.getLanguageKey();
				Locale localeThai = new Locale("en");
				Locale.setDefault(localeThai);
				config.locale = localeThai;
				appSettings.setLanguageKey(getResources().getString(R.string.default_language));
				activity.getResources().updateConfiguration(config, null);
			} else if (appSettings.getLocale().toString().equals(activity.getResources().getString(R.string.lang_arabic_export))) {
				setLocaleKey = getResources().getString(R.string.lang_arabic_export);
				setLocale = appSettings.getLanguageKey();
				Locale localeThai = new Locale("en");
				Locale.setDefault(localeThai);
				config.locale = localeThai;
				appSettings.setLanguageKey(getResources().getString(R.string.default_language));
				activity.getResources().updateConfiguration(config, null);
			} else if (appSettings.getLocale().toString().equals(activity.getResources().getString(R.string.lang_farsi_export))) {
				setLocaleKey = getResources().getString(R.string.lang_farsi_export);
				setLocale = appSettings.getLanguageKey();
				Locale localeThai = new Locale("en");
				Locale.setDefault(localeThai);
				config.locale = localeThai;
				appSettings.setLanguageKey(getResources().getString(R.string.default_language));
				activity.getResources().updateConfiguration(config, null);
			} else if (appSettings.getLocale().toString().equals(activity.getResources().getString(R.string.lang_ko))) {
				setLocaleKey = getResources().getString(R.string.lang_ko);
				setLocale = appSettings.getLanguageKey();
				Locale localeKO = new Locale("en");
				Locale.setDefault(localeKO);
				config.locale = localeKO;
				appSettings.setLanguageKey(getResources().getString(R.string.default_language));
				activity.getResources().updateConfiguration(config, null);
			}

			final IPdfRenderer mPdfRenderer = PdfRendererFactory.createPdfRenderer(activity);
			// If the dialog was dismissed in the meantime, it is shown again for the export.
			if (mProgressDialog != null) {
				if (!mProgressDialog.isShowing()) {
					mProgressDialog = ProgressDialog.show(activity, "", activity.getResources().getString(R.string.exporting_to_pdf), true);
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				activity.setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			} else {
				int rotation = activity.getResources().getConfiguration().orientation;
				if (rotation == Configuration.ORIENTATION_LANDSCAPE) {
					activity.setRequestedOrientation(
							ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					activity.setRequestedOrientation(
							ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
			}

			// The returned flag is used only locally. The progress dialog and the orientation lock
			// are released by mReceiver when PROJECT_PDF_CREATED arrives.
			final boolean noError = renderPdfNewChooser(activity, mPdfRenderer, exportSettings, sortedPlans, sortedQuickSketch, sortedWalls, sortedThermos, sortedPictures, areaCalculatorItems, selectedImages, materialCalculator, notescheck, todocheck, sortedNotes, sortedTodos, sortedMeasurements);

		}
	}

	/**
	 * Adds the project page to the local renderer and keeps the plan and wall ID lists for the
	 * material counts. It refills the model lists from the chosen IDs in their given order and
	 * runs the material calculation if requested. It then starts PDFExportService with every ID
	 * list and the current language, closes the local renderer and returns true unless an
	 * exception was caught.
	 */
	public boolean renderPdfNewChooser(Activity activity, IPdfRenderer pdfRenderer, ExportSettings exportSettings, ArrayList<String> sortedPlans, ArrayList<String> sortedQuickSketch, ArrayList<String> sortedWalls, ArrayList<String> sortedThermos, ArrayList<String> sortedPictures, ArrayList<String> areaCalculatorItems, ArrayList<String> selectedImages, Boolean materialCalculator, Boolean notescheck, Boolean todocheck, ArrayList<String> sortedNotes, ArrayList<String> sortedTodos, ArrayList<String> sortedMeasurements) {
		boolean noError = false;
		try {
			Intent myIntent;
			noError = pdfRenderer.addProjectPage(currentProject);
			// The ID lists are kept by reference for calculateMeasurements. An empty selection
			// leaves the previous reference in place.
			if (sortedPlans.size() > 0) {
				this.selectedPlanIds = sortedPlans;
			}

			if (sortedWalls.size() > 0) {
				this.selectedWallIds = sortedWalls;
			}
			this.sortedPlans.clear();
			picplans.clear();
			unAttachedWalls.clear();
			thermoModels.clear();
			calculatorModels.clear();
			noteModels.clear();
			todosModels.clear();
			// Quick sketches are added after the regular plans in the same list. An ID with no
			// match adds a null entry, which the later loops skip.
			for (String id : sortedPlans) {
				PlanModel planModel = currentProject.getPlanById(id);
				this.sortedPlans.add(planModel);
			}

			for (String id : sortedQuickSketch) {
				PlanModel planModel = currentProject.getPlanById(id);
				this.sortedPlans.add(planModel);
			}

			for (String id : sortedPictures) {
				PictureModel model = currentProject.getPictureModelById(id);
				picplans.add(model);
			}

			for (String id : sortedWalls) {
				WallModel wallModel = currentProject.getWallById(id);
				unAttachedWalls.add(wallModel);
			}


			for (String id : areaCalculatorItems) {
				CalculatorModel calculatorModel = currentProject.getCalculatorById(id);
				calculatorModels.add(calculatorModel);
			}
			for (String id : sortedThermos) {
				ThermoModel thermoModel = currentProject.getThermoById(id);
				thermoModels.add(thermoModel);
			}
			for (String id : sortedNotes) {
				NoteModel noteModel = currentProject.getNoteById(id);
				noteModels.add(noteModel);
			}
			for (String id : sortedTodos) {
				NoteModel todoModel = currentProject.getTodoById(id);
				noteModels.add(todoModel);
			}

			// The calculation runs before the service intent is built and is reset right after the
			// service starts, so its counters begin at zero for each export.
			if (materialCalculator == true) {
				calculateMeasurements(getActivity(), this.sortedPlans, unAttachedWalls, exportSettings);

			}
			final Activity mActivity = activity;
			myIntent = new Intent(mActivity, PDFExportService.class);
			myIntent.putExtra("ProjectID", this.currentProject.getIdentifier());
			myIntent.putExtra("SortedPlans", sortedPlans);
			myIntent.putExtra("SortedQuickSketch", sortedQuickSketch);
			myIntent.putExtra("SORTED_WALLS", sortedWalls);
			myIntent.putExtra("SortedPictures", sortedPictures);
			myIntent.putExtra("SortedThermos", sortedThermos);
			myIntent.putExtra("SortedThermalImages", selectedImages);
			myIntent.putExtra("MaterialCalculator", materialCalculator);
			myIntent.putExtra("AreaCalculator", areaCalculatorItems);
			// SELECTED_AREAS and SELECTED_NAMES carry the plan and wall ID lists, not the labels
			// that calculateMeasurements builds.
			myIntent.putExtra("SELECTED_AREAS", sortedPlans);
			myIntent.putExtra("SELECTED_NAMES", sortedWalls);
			myIntent.putExtra("notescheck", notescheck);
			myIntent.putExtra("todocheck", todocheck);
			myIntent.putExtra("sortedNotes", sortedNotes);
			myIntent.putExtra("sortedTodos", sortedTodos);
			myIntent.putExtra("sortedMeasurements", sortedMeasurements);
			myIntent.putExtra("isProjectLevelExport", true);

			// The service gets the language of appSettings' locale as read at this point.
			myIntent.putExtra("language", appSettings.getLocale().getLanguage());
			activity.startService(myIntent);


			if (materialCalculator == true) {
				resetMaterialCalculation();
			}
			pdfRenderer.close();
			noError = true;
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "OutOfMemoryError ", e);
		} catch (NullPointerException e) {
			Log.e(TAG, " NullPointerException ");
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "Exception ", e);
		}
		return noError;
	}


	ArrayList<String> selectedPlanIds;
	ArrayList<String> selectedWallIds;

	/**
	 * Clears the stored ID lists and the three string lists, and zeroes the totals and the
	 * unattached-wall counters. Those counters only ever grow inside calculateMeasurements. This
	 * must run after calculateMeasurements, which creates the three string lists cleared here.
	 */
	private void resetMaterialCalculation() {
		if (selectedPlanIds != null) {
			selectedPlanIds.clear();
		}
		if (selectedWallIds != null) {
			selectedWallIds.clear();
		}
		selectedAreas.clear();
		selectedName.clear();
		selectedHeaders.clear();
		totalPlanArea = 0.00;
		totalWallArea = 0.00;
		unattachedWallDoorCount = 0;
		unattachedWallEnergyCount = 0;
		unattachedWallWindowCount = 0;
	}


	/**
	 * Rows from the last material calculation, in the order set by calculateMeasurements.
	 */
	List<MaterialCalculatorAdapterItem> items;
	/**
	 * Working totals and item values shared by calculateMeasurements and computeWallArea.
	 * computeWallArea overwrites doorArea and windowArea on every call.
	 */
	Double planArea = 0.00, wallArea = 0.00, totalPlanArea = 0.00, totalWallArea = 0.00, doorArea = 0.00, windowArea = 0.00, energyArea = 0.00, totalwallArechecked = 0.00, totalPlanAreachecked = 0.00, doorAreaChecked = 0.00, windowAreaChecked = 0.00, enengyAreaChecked = 0.00;
	private int unattachedWallDoorCount = 0;
	private int unattachedWallWindowCount = 0;
	private int unattachedWallEnergyCount = 0;
	private int planObjectsCount = 0;
	/**
	 * Filled at the end of calculateMeasurements from the rows; resetMaterialCalculation clears
	 * them.
	 */
	ArrayList<String> selectedAreas, selectedName, selectedHeaders;
	String planAreaLabel, wallAreaLabel, totalPlanAreaLabel, totalWallAreaLabel;
	AppSettings appSettings;

	/**
	 * Builds the material summary rows for the plans and walls picked for export. The row order is
	 * fixed: floor total, unattached-wall total, then per-plan rows, then per-wall rows (or one
	 * blank row when both lists are empty), then sockets, windows, doors and stairs. The loop at
	 * the end relies on this order. It reads selectedPlanIds, which is filled in
	 * renderPdfNewChooser, so that must run first; with no plans selected it stays null and the
	 * plan loop is skipped.
	 */
	private void calculateMeasurements(Activity activity, ArrayList<PlanModel> sortedplans, ArrayList<WallModel> unattachedwalls, ExportSettings exportSettings) {
		Activity mActivity = MeasuringMasterApp.getActivity();
		items = new ArrayList<MaterialCalculatorAdapterItem>();
		if (sortedplans != null && sortedplans.size() > 0) {
			totalPlanArea = 0.00;
			for (PlanModel p : sortedplans) {
				if (p != null) {
					// Quick sketches are left out of the floor total. For each room, the width
					// times wall thickness of every door in the plan is added, then the room's
					// surface. Two rooms of 10 and 12 with one door 0.9 wide in a wall 0.2 thick
					// give 10 + 0.18 + 12 + 0.18 = 22.36, because the door term repeats for each
					// room.
					if (!p.isQuickSketch()) { //filter quick sketches
						planArea = 0.00;
						for (RoomModel r : p.getAllDetectedRooms()) {

							for (WallModel w : p.getAllWalls()) {
								for (ObjectModel m : w.getAllObjects()) {
									if ((m.getObjectType().equals(ObjectType.Door))) {
										planArea = planArea + m.getSize().getWidth() * (w.getWallThickness());
									}
								}
							}

							planArea = planArea + r.getSurface();

							// Feet and inches are formatted with the third argument false, other
							// units with true. When the unit is the taiwanese foot, its label is
							// then replaced by a fixed symbol; otherwise a superscript two is
							// appended.
							if ((exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_ft))) || (exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_in)))) {
								planAreaLabel = appSettings.getFormattedUnitValue(planArea * exportSettings.getUnit().getFactor(), true, false, exportSettings);
								if ((exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot)))) {
									planAreaLabel = planAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");

								} else {
									planAreaLabel = planAreaLabel + "\u00B2";
								}
							} else {
								planAreaLabel = appSettings.getFormattedUnitValue(planArea * exportSettings.getUnit().getFactor(), true, true, exportSettings);
								if ((exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot)))) {
									planAreaLabel = planAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");

								} else {
									planAreaLabel = planAreaLabel + "\u00B2";
								}
							}
						}
						// totalPlanArea is reset only when plans are given; otherwise it keeps its
						// last value until resetMaterialCalculation zeroes it.
						totalPlanArea = totalPlanArea + planArea;
					}
				}
			}
		}

		// The total is multiplied by the unit factor before formatting, like the per-plan values.
		if ((exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_ft))) || (exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_in)))) {
			totalPlanAreaLabel = appSettings.getFormattedUnitValue(totalPlanArea * exportSettings.getUnit().getFactor(), true, false, exportSettings);
		} else {
			totalPlanAreaLabel = appSettings.getFormattedUnitValue(totalPlanArea * exportSettings.getUnit().getFactor(), true, true, exportSettings);
		}
		if ((exportSettings.getUnit().getShortName(null).equals(mActivity.getResources().getString(R.string.unit_taiwanese_foot)))) {
			totalPlanAreaLabel = totalPlanAreaLabel.replace(mActivity.getResources().getString(R.string.unit_taiwanese_foot), "坪");

		} else {
			totalPlanAreaLabel = totalPlanAreaLabel + "\u00B2";
		}
		// Row 0 is the floor total; row 1 follows with the unattached-wall total.
		MaterialCalculatorAdapterItem item = new MaterialCalculatorAdapterItem();
		item.setName(mActivity.getResources().getString(R.string.floor));
		item.setIdentifier("");
		item.setMaterialArea(totalPlanAreaLabel);
		item.setPreviewImage(null);
		item.setSectionSeperator(false);
		item.setIsPlan(true);
		item.setSelected(false);
		items.add(item);

		// computeWallArea returns the gross area minus openings. The per-wall label made here is
		// overwritten for each wall, and only the running sum is kept for the total row.
		if (unattachedwalls != null && unattachedwalls.size() > 0) {
			totalWallArea = 0.00;
			wallArea = 0.00;
			for (WallModel w : unattachedwalls) {
				if (w != null) {
					wallArea = computeWallArea(w);
					if ((exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_ft))) || (exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_in)))) {
						wallAreaLabel = appSettings.getFormattedUnitValue(wallArea * exportSettings.getUnit().getFactor(), true, false, exportSettings);
						if ((exportSettings.getUnit().getShortName(null).equals(mActivity.getResources().getString(R.string.unit_taiwanese_foot)))) {
							wallAreaLabel = wallAreaLabel.replace(mActivity.getResources().getString(R.string.unit_taiwanese_foot), "坪");
						} else {
							wallAreaLabel = wallAreaLabel + "\u00B2";
						}
					} else {
						wallAreaLabel = appSettings.getFormattedUnitValue(wallArea * exportSettings.getUnit().getFactor(), true, true, exportSettings);
						if ((exportSettings.getUnit().getShortName(null).equals(mActivity.getResources().getString(R.string.unit_taiwanese_foot)))) {
							wallAreaLabel = wallAreaLabel.replace(mActivity.getResources().getString(R.string.unit_taiwanese_foot), "坪");
						} else {
							wallAreaLabel = wallAreaLabel + "\u00B2";
						}
					}
					totalWallArea = totalWallArea + wallArea;
				}
			}
		}
		if ((exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_ft))) || (exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_in)))) {
			totalWallAreaLabel = appSettings.getFormattedUnitValue(totalWallArea * exportSettings.getUnit().getFactor(), true, false, exportSettings);
		} else {
			totalWallAreaLabel = appSettings.getFormattedUnitValue(totalWallArea * exportSettings.getUnit().getFactor(), true, true, exportSettings);
		}
		if ((exportSettings.getUnit().getShortName(null).equals(mActivity.getResources().getString(R.string.unit_taiwanese_foot)))) {
			totalWallAreaLabel = totalWallAreaLabel.replace(mActivity.getResources().getString(R.string.unit_taiwanese_foot), "坪");
		} else {
			totalWallAreaLabel = totalWallAreaLabel + "\u00B2";
		}

		MaterialCalculatorAdapterItem wallitem = new MaterialCalculatorAdapterItem();
		wallitem.setName(mActivity.getResources().getString(R.string.unattached_walls));
		wallitem.setIdentifier("");
		wallitem.setMaterialArea(totalWallAreaLabel);
		wallitem.setPreviewImage(null);
		wallitem.setSectionSeperator(false);
		wallitem.setIsPlan(true);
		wallitem.setSelected(false);
		items.add(wallitem);
		// After the two total rows come one row per plan and one per wall, or a single blank row
		// when both lists are empty.
		if ((sortedplans.size() > 0) || (unattachedwalls.size() > 0)) {
			if (sortedplans.size() > 0) {
				for (int i = 0; i < sortedplans.size(); i++) {
					if (sortedplans.get(i) != null) {
						if (!sortedplans.get(i).isQuickSketch()) { //filter quick sketches
							MaterialCalculatorAdapterItem planitem = new MaterialCalculatorAdapterItem();
							planitem.setName(sortedplans.get(i).getName());
							planArea = 0.00;
							// A plan without detected rooms still gets a row, showing 0 formatted
							// in the export unit.
							if (sortedplans.get(i).getAllDetectedRooms().size() > 0) {
								// Here the surface is added before the door terms, but the sum for
								// a plan equals the one that went into the floor total.
								for (RoomModel r : sortedplans.get(i).getAllDetectedRooms()) {
									planArea = planArea + r.getSurface();
									for (WallModel w : sortedplans.get(i).getAllWalls()) {
										for (ObjectModel m : w.getAllObjects()) {
											if ((m.getObjectType().equals(ObjectType.Door))) {
												planArea = planArea + m.getSize().getWidth() * (w.getWallThickness());
											}
										}
									}
									if ((exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_ft))) || (exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_in)))) {
										planAreaLabel = appSettings.getFormattedUnitValue(planArea * exportSettings.getUnit().getFactor(), true, false, exportSettings);
										if ((exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot)))) {
											planAreaLabel = planAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
										} else {
											planAreaLabel = planAreaLabel + "\u00B2";
										}
									} else {
										planAreaLabel = appSettings.getFormattedUnitValue(planArea * exportSettings.getUnit().getFactor(), true, true, exportSettings);
										if ((exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_taiwanese_foot)))) {
											planAreaLabel = planAreaLabel.replace(getResources().getString(R.string.unit_taiwanese_foot), "坪");
										} else {
											planAreaLabel = planAreaLabel + "\u00B2";
										}
									}
								}
								planitem.setMaterialArea(planAreaLabel);
							} else {
								if ((exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_ft))) || (exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_in)))) {
									planAreaLabel = appSettings.getFormattedUnitValue(planArea * exportSettings.getUnit().getFactor(), true, false, exportSettings);
									if ((exportSettings.getUnit().getShortName(null).equals(mActivity.getResources().getString(R.string.unit_taiwanese_foot)))) {
										planAreaLabel = planAreaLabel.replace(mActivity.getResources().getString(R.string.unit_taiwanese_foot), "坪");
									} else {
										planAreaLabel = planAreaLabel + "\u00B2";
									}
								} else {
									planAreaLabel = appSettings.getFormattedUnitValue(planArea * exportSettings.getUnit().getFactor(), true, true, exportSettings);
									if ((exportSettings.getUnit().getShortName(null).equals(mActivity.getResources().getString(R.string.unit_taiwanese_foot)))) {
										planAreaLabel = planAreaLabel.replace(mActivity.getResources().getString(R.string.unit_taiwanese_foot), "坪");
									} else {
										planAreaLabel = planAreaLabel + "\u00B2";
									}
								}
								planitem.setMaterialArea(planAreaLabel);
							}
							planitem.setIdentifier(sortedplans.get(i).getIdentifier());
							planitem.setPreviewImage(sortedplans.get(i).getThumbImage());
							planitem.setSectionSeperator(false);
							planitem.setIsPlan(true);
							planitem.setSelected(false);
							items.add(planitem);
						}
					}
				}
			}

			if (unattachedwalls.size() > 0) {
				wallArea = 0.00;
				// Each wall row calls computeWallArea again, so the row values add up to the total
				// row.
				for (int i = 0; i < unattachedwalls.size(); i++) {
					if (unattachedwalls.get(i) != null) {
						MaterialCalculatorAdapterItem unattachedwallitem = new MaterialCalculatorAdapterItem();
						unattachedwallitem.setName(unattachedwalls.get(i).getName());
						unattachedwallitem.setIdentifier(unattachedwalls.get(i).getIdentifier());
						unattachedwallitem.setPreviewImage(unattachedwalls.get(i).getThumbImage());
						wallArea = computeWallArea(unattachedwalls.get(i));
						if ((exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_ft))) || (exportSettings.getUnit().getShortName(null).equals(getResources().getString(R.string.unit_in)))) {
							wallAreaLabel = appSettings.getFormattedUnitValue(wallArea * exportSettings.getUnit().getFactor(), true, false, exportSettings);
							if ((exportSettings.getUnit().getShortName(null).equals(mActivity.getResources().getString(R.string.unit_taiwanese_foot)))) {
								wallAreaLabel = wallAreaLabel.replace(mActivity.getResources().getString(R.string.unit_taiwanese_foot), "坪");
							} else {
								wallAreaLabel = wallAreaLabel + "\u00B2";
							}

						} else {
							wallAreaLabel = appSettings.getFormattedUnitValue(wallArea * exportSettings.getUnit().getFactor(), true, true, exportSettings);
							if ((exportSettings.getUnit().getShortName(null).equals(mActivity.getResources().getString(R.string.unit_taiwanese_foot)))) {
								wallAreaLabel = wallAreaLabel.replace(mActivity.getResources().getString(R.string.unit_taiwanese_foot), "坪");
							} else {
								wallAreaLabel = wallAreaLabel + "\u00B2";
							}
						}
						unattachedwallitem.setMaterialArea(wallAreaLabel);
						unattachedwallitem.setSectionSeperator(false);
						unattachedwallitem.setIsPlan(false);
						unattachedwallitem.setSelected(false);
						items.add(unattachedwallitem);
					}
				}
			}
		} else if ((sortedplans.size() == 0) && (unattachedwalls.size() == 0)) {
			MaterialCalculatorAdapterItem itemElectricalSockets = new MaterialCalculatorAdapterItem();
			itemElectricalSockets.setName("");
			itemElectricalSockets.setIdentifier("");
			itemElectricalSockets.setMaterialArea("");
			itemElectricalSockets.setPreviewImage(null);
			itemElectricalSockets.setIsPlan(false);
			itemElectricalSockets.setSectionSeperator(false);
			itemElectricalSockets.setSelected(false);
			items.add(itemElectricalSockets);
		}

		// planObjectsCount is overwritten for each plan that is found, so the stairs row shows the
		// number of plan objects of the last selected plan that exists.
		if (selectedPlanIds != null) {
		for (String id : selectedPlanIds) {
			PlanModel planModel = currentProject.getPlanById(id);
			if (planModel != null) {
				planObjectsCount = planModel.getAllPlanObjects().size();
				for (WallModel w : planModel.getAllWalls()) {
					if (w != null) {
						for (ObjectModel m : w.getAllObjects()) {
							if ((m.getObjectType().equals(ObjectType.Door))) {
							}
							if ((m.getObjectType().equals(ObjectType.Window))) {
							}
							if ((m.getObjectType().equals(ObjectType.Energy))) {
							}
						}
					}
				}
			}
		}
		}

		// Counts the door, window and energy objects on the selected unattached walls. The counts
		// add to earlier values until resetMaterialCalculation zeroes them.
		if (selectedWallIds != null) {
			for (String id : selectedWallIds) {
				WallModel wallModel = currentProject.getWallById(id);
				if (wallModel != null) {
					for (ObjectModel m : wallModel.getAllObjects()) {
						if ((m.getObjectType().equals(ObjectType.Door))) {
							unattachedWallDoorCount = unattachedWallDoorCount + 1;
						}
						if ((m.getObjectType().equals(ObjectType.Window))) {
							unattachedWallWindowCount = unattachedWallWindowCount + 1;
						}
						if ((m.getObjectType().equals(ObjectType.Energy))) {
							unattachedWallEnergyCount = unattachedWallEnergyCount + 1;
						}
					}
				}
			}
		}

		// The sockets row shows the energy-object count, followed by the window and door rows.
		// Each value ends with the x postfix string; for example, 3 energy objects give "3" plus
		// that postfix.
		MaterialCalculatorAdapterItem itemElectricalSockets = new MaterialCalculatorAdapterItem();
		itemElectricalSockets.setName(mActivity.getResources().getString(R.string.sockets));
		itemElectricalSockets.setIdentifier("");
		itemElectricalSockets.setMaterialArea(String.valueOf(unattachedWallEnergyCount) + mActivity.getResources().getString(R.string.x_postfix));
		itemElectricalSockets.setPreviewImage(null);
		itemElectricalSockets.setSectionSeperator(false);
		itemElectricalSockets.setIsPlan(false);
		itemElectricalSockets.setSelected(false);
		items.add(itemElectricalSockets);

		MaterialCalculatorAdapterItem itemWindow = new MaterialCalculatorAdapterItem();
		itemWindow.setName(mActivity.getResources().getString(R.string.window));
		itemWindow.setIdentifier("");
		itemWindow.setMaterialArea(String.valueOf(unattachedWallWindowCount) + mActivity.getResources().getString(R.string.x_postfix));
		itemWindow.setPreviewImage(null);
		itemWindow.setSectionSeperator(false);
		itemWindow.setIsPlan(false);
		itemWindow.setSelected(false);
		items.add(itemWindow);

		MaterialCalculatorAdapterItem itemDoor = new MaterialCalculatorAdapterItem();
		itemDoor.setName(mActivity.getResources().getString(R.string.door));
		itemDoor.setIdentifier("");
		itemDoor.setMaterialArea(String.valueOf(unattachedWallDoorCount) + mActivity.getResources().getString(R.string.x_postfix));
		itemDoor.setPreviewImage(null);
		itemDoor.setSectionSeperator(false);
		itemDoor.setIsPlan(false);
		itemDoor.setSelected(false);
		items.add(itemDoor);

		MaterialCalculatorAdapterItem itemStairs = new MaterialCalculatorAdapterItem();
		itemStairs.setName(mActivity.getResources().getString(R.string.stairs));
		itemStairs.setIdentifier(null);
		itemStairs.setMaterialArea(String.valueOf(planObjectsCount) + mActivity.getResources().getString(R.string.x_postfix));
		itemStairs.setPreviewImage(null);
		itemStairs.setSectionSeperator(false);
		itemStairs.setIsPlan(false);
		itemStairs.setSelected(false);
		items.add(itemStairs);

		selectedAreas = new ArrayList<String>();
		selectedName = new ArrayList<String>();
		selectedHeaders = new ArrayList<String>();
		// For every row, three header values are added, and at indexes 1 and 2 the plan total and
		// the wall total come first. With no plans and no walls there are 7 rows, so the list gets
		// 7 × 3 + 2 = 23 entries.
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				if (i == 1) {
					totalPlanAreachecked = totalPlanArea;
					selectedHeaders.add(String.valueOf(totalPlanAreachecked));
				}
				if (i == 2) {
					totalwallArechecked = totalWallArea;
					selectedHeaders.add(String.valueOf(totalwallArechecked));
				}
				selectedAreas.add(items.get(i).getMaterialArea());
				selectedName.add(items.get(i).getName());

				enengyAreaChecked = energyArea;
				selectedHeaders.add(String.valueOf(doorAreaChecked));

				doorAreaChecked = doorArea;
				selectedHeaders.add(String.valueOf(enengyAreaChecked));

				windowAreaChecked = windowArea;
				selectedHeaders.add(String.valueOf(windowAreaChecked));
			}
		}

	}

	/**
	 * Adds two rectangles, length1 × height1 plus length2 × height2, using 2450.0 for any measure
	 * that is not positive, then subtracts width × height for each door and window. Lengths 3000
	 * and 0 with heights 0 and 2000 give 3000 × 2450 + 2450 × 2000 = 12,250,000. One door of 900 ×
	 * 2000 then leaves 10,450,000.
	 */
	private double computeWallArea(WallModel unattachedwalls) {
		windowArea = 0.00;
		doorArea = 0.00;
		double height1 = unattachedwalls.getMeasureHeight1();
		if (height1 <= 0.0) {
			height1 = 2450.0;
		}

		double height2 = unattachedwalls.getMeasureHeight2();
		if (height2 <= 0.0) {
			height2 = 2450.0;
		}
		double length = unattachedwalls.getMeasureLength1();
		if (length <= 0.0) {
			length = 2450.0;
		}
		double totalArea = length * height1;
		length = unattachedwalls.getMeasureLength2();
		if (length <= 0.0) {
			length = 2450.0;
		}
		totalArea = totalArea + length * height2;

		for (ObjectModel m : unattachedwalls.getAllObjects()) {
			if ((m.getObjectType().equals(ObjectType.Door))) {
				doorArea = m.getWidth() * (m.getHeight());
				totalArea = totalArea - doorArea;
			}
			if ((m.getObjectType().equals(ObjectType.Window))) {
				windowArea = m.getWidth() * (m.getHeight());
				totalArea = totalArea - windowArea;
			}
		}
		return totalArea;
	}

	/**
	 * Asks ProcoreOAuthUtil for the stored authentication state. The login and refresh-token
	 * states both start the OAuth activity, and a successful return leads to the folder picker.
	 * The authenticated state opens the folder picker directly. Any other value does nothing.
	 */
	private void onExportPlanToProcore() {
		String mAuthenticationCheck = ProcoreOAuthUtil.getPrcoreAuthenticationState(getActivity());
		if (mAuthenticationCheck.equals("procore_auth_login")) {   //Procore login required
			startOAuth2ProcoreActivity();
		} else if (mAuthenticationCheck.equals("procore_auth_refresh_token")) { //Procore token needs renewal - re-login
			startOAuth2ProcoreActivity();
		} else if (mAuthenticationCheck.equals("procore_auth_authenticated")) { //Procore user authenticated and ready to export
			selectProcoreTargetFolder();
		}
	}

	private void startOAuth2ProcoreActivity() {
		// Request code 300 routes the result to the login branch of onActivityResult.
		Intent authPrcoreIntent = new Intent(getActivity(), OAuth2ProcoreActivity.class);
		authPrcoreIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(authPrcoreIntent, 300);
	}

	private void selectProcoreTargetFolder() {
		// Request code 301 routes the result to the branch that fills targetFolder and starts the
		// export chooser with the upload flag set.
		Intent targetFolderIntent = new Intent(getActivity(), ProcoreTargetFolderActivity.class);
		targetFolderIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(targetFolderIntent, 301);
	}

	/**
	 * Sends the created PDF to the folder stored in targetFolder. The document name is the project
	 * name with spaces replaced by underscores plus "_Picture", e.g. "My Flat" becomes
	 * "My_Flat_Picture". The flag is reset whether or not the file exists.
	 */
	public void uploadFileToProcore(Intent intent) {
		// The dialog opens before any check, so each branch that starts no upload dismisses it
		// itself.
		mProgressDialog = ProgressDialog.show(getActivity(), "", "Uploading to Procore", true);
		if (intent != null) {
			filePath = intent.getStringExtra("PDF_FILE_PATH");
			try {
				if (filePath != null) {
					File file = new File(filePath);
					if (file.exists()) {
						String pictureName = currentProject.getName().replace(' ', '_') + "_Picture";
						// The upload runs in UploadToVendorProcore. mReceiverProcoreExport
						// dismisses the dialog and shows the outcome when PROCORE_UPLOAD_RESULT
						// arrives.
						UploadToVendorProcore.startActionUpload(getActivity(), pictureName, filePath, "", "PDF", targetFolder);
						uploadToProcore = false;
					} else {
						// A path whose file does not exist ends quietly, with no message.
						mProgressDialog.dismiss();
						uploadToProcore = false;
					}
				} else {
					mProgressDialog.dismiss();
					uploadToProcore = false;
					Toast.makeText(getActivity(), R.string.pdf_create_error, Toast.LENGTH_SHORT).show();
				}
				// Restores the language in the same way as handleShareFileCreated, so an upload
				// also ends the English-only export.
				if (setLocale != null) {
					Configuration config = new Configuration();
					Locale locale = new Locale(setLocaleKey);
					Locale.setDefault(locale);
					config.locale = locale;
					appSettings.setLanguageKey(setLocale);
					getResources().updateConfiguration(config, null);
				}
				getActivity().removeStickyBroadcast(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "ActivityNotFoundException ", e);
				e.printStackTrace();
			}
		}
	}

}
