package com.bosch.measuringmaster.ui.activity;

import android.content.Intent;
import android.graphics.Point;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.enums.PlanActionMode;
import com.bosch.measuringmaster.model.BasePictureModel;
import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.PictureModel;
import com.bosch.measuringmaster.model.ProjectModel;
import com.bosch.measuringmaster.model.ThermoModel;
import com.bosch.measuringmaster.service.project.ImportPictureSketchService;
import com.bosch.measuringmaster.service.project.ImportPlanSketchService;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.ui.view.BasePictureThermoView;
import com.bosch.measuringmaster.ui.view.Motion;
import com.bosch.measuringmaster.ui.view.PictureDrawView;
import com.bosch.measuringmaster.ui.view.ThermoDrawView;
import com.bosch.measuringmaster.utils.DeviceUtils;
import com.bosch.measuringmaster.utils.FileUtils;

import java.io.File;

/**
 * Basic class for displaying images on the screen.
 *
 */
public class BasePictureActivity extends AbstractBaseActivity {

	/**
	 * These fields are used to switch to the correct activity after rotation (or fragment
	 * display on the same activity for tablets)
	 */
	public static final String KEY_NOTE_ID = "com.bosch.measuringmaster.ui.activity.KEY_NOTE_ID";
	public static final String KEY_PLAN_ID = "com.bosch.measuringmaster.ui.activity.KEY_PLAN_ID";
	public static final String KEY_PROJECT_ID = "com.bosch.measuringmaster.ui.activity.KEY_PROJECT_ID";
	/** static value for the animation menu (in ms) */
	public static final int MENU_ANIMATION_DURATION = 450;
	/**
	 * These fields are used to switch to the correct activity after rotation (or fragment
	 * display on the same activity for tablets)
	 */
	public static final String NOTE_ACTIVITY = "com.bosch.measuringmaster.ui.activity.NOTE_ACTIVITY";
	/** These fields are used to switch to the correct plan name */
	public static final String KEY_PLAN_CREATED = "com.bosch.measuringmaster.ui.activity.KEY_PLAN_CREATED";
	/** These fields are used to switch to the correct picture name */
	public static final String KEY_PICTURE_CREATED = "com.bosch.measuringmaster.ui.activity.activity.KEY_PICTURE_CREATED";

	/**
	 * These fields are used to switch to the correct activity after rotation (or fragment
	 * display on the same activity for tablets)
	 */
	public static final String TODO_ACTIVITY = "com.bosch.measuringmaster.ui.activity.TODO_ACTIVITY";

	/**
	 * Static, so the last size stored is shared by every instance and outlives the activity that
	 * set it.
	 */
	private static int containerHeight;

	private static int containerWidth;

	public ProjectModel currentProject;
	public ImageView draftView;
	ExportSettings exportSettings;
	public PictureDrawView glmPictureDrawView;
	public ImageView glmPicureThermalView;
	public boolean isDraftActivated;
	public Motion mInitialMotion;
	public Motion mMotion;
	public int mTouchSlop;

	/**
	 * Detector of scale gestures.
	 */
	public ScaleGestureDetector scaleDetector;
	public ThermoDrawView thermoDrawView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_base_picture);

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	/*
	 * This method for setting initial scale and translation.For scaling and translation of an ImageView or
	 * FrameLayout in android, you must do it via the following methods: setTranslationX() :- Set the translation of X
	 * axis(Horizantal) setTranslationY() :- Set the translation of Y axis(Vertical) setScaleX() :- Set the X-axis scale
	 * setPivotX() :- Set the center of X-axis around which the scaling occurs setPivotY() :- Set the center of Y-axis
	 * around which the scaling occurs setScaleY() :- Set the Y-axis scale
	 */
	public void setViewTranslation(final float scale, final float dx, final float dy,
			final BasePictureThermoView pictureDrawView, final ImageView backgroundImage, final ImageView backroundPlan,
			final CGPoint draftOffset, final float scaleset, final BasePictureModel model) {

		// The translation is clamped to between -maxDiff and 0 on each axis. With a max x of 200,
		// dx = 50 becomes 0, dx = -300 becomes -200, and dx = -120 is kept.
		CGPoint maxDiff = pictureDrawView.getMaxSize(scale);
		float transX = dx;
		float transY = dy;

		transX = -Math.max(0, Math.min(maxDiff.x, -transX));
		transY = -Math.max(0, Math.min(maxDiff.y, -transY));

		// The draft scale is multiplied by the view scale, so at scale 2 with scaleset 1.5 the
		// image is drawn 3 times larger.
		final float s = scale * scaleset;
		float x = draftOffset.x + transX;
		float y = draftOffset.y + transY;

		backgroundImage.setTranslationX(x);
		backgroundImage.setTranslationY(y);
		// The pivot is the negated draft offset, so scaling is centred on the point the offset
		// moved to the view origin.
		backgroundImage.setPivotX(-draftOffset.x);
		backgroundImage.setPivotY(-draftOffset.y);
		backgroundImage.setScaleX(s);
		backgroundImage.setScaleY(s);

		if (backroundPlan != null) {
			backroundPlan.setTranslationX(x);
			backroundPlan.setTranslationY(y);
			// The plan pivot comes from the model, not from draftOffset, so model must not be null
			// whenever backroundPlan is not null.
			backroundPlan.setPivotX(-model.getDraftOffset().x);
			backroundPlan.setPivotY(-model.getDraftOffset().y);
			backroundPlan.setScaleX(s);
			backroundPlan.setScaleY(s);
		}

	}

	/**
	 * opens camera to take photo
	 * 
	 * @return image file.
	 */
	public File createBackgroundImage() {
		File planImageDir = new File(FileUtils.getDataDir().toString());
		if (!planImageDir.exists()) {
			planImageDir.mkdir();
		}
		// The capture always goes to the same file name, so each new photo replaces the one
		// before.
		File planImageFile = new File(planImageDir, "plan.jpeg");
		openImportImageIntent(FileUtils.getFileURI(planImageFile), R.string.add_picture_alert_title, true, null);
		return planImageFile;
	}

	public void removeBackgroundImage(final ImageView draftView) {

		draftView.setVisibility(View.GONE);
		// Resource id 0 clears the drawable so the bitmap is no longer held by the view.
		draftView.setImageResource(0);
	}

	public void setBackgroundImage(final PictureModel model, final BasePictureThermoView view,
			final ImageView backgroundImage, final ImageView backroundPlan, final BasePictureModel pictureModel) {

		backgroundImage.setVisibility(View.VISIBLE);

		pictureModel.displayDraftImage(backgroundImage);

		if (view instanceof ThermoDrawView) {

			((ThermoDrawView) view).setTranslation(pictureModel.getDraftScale(), 0, 0);

			// Both branches reset the pan to 0,0 and use the draft scale both as the view scale
			// and as scaleset, so the image ends up scaled by the square of the draft scale.
			setViewTranslation(pictureModel.getDraftScale(), 0, 0, view, backgroundImage, backroundPlan,
					pictureModel.getDraftOffset(), pictureModel.getDraftScale(), model);
		} else {

			((PictureDrawView) view).setTranslation(pictureModel.getDraftScale(), 0, 0);

			setViewTranslation(pictureModel.getDraftScale(), 0, 0, view, backgroundImage, backroundPlan,
					pictureModel.getDraftOffset(), pictureModel.getDraftScale(), model);
		}

		// Measured sizes are 0 before the first layout pass, so the model keeps its previous size
		// until the view has been measured.
		if (backgroundImage.getMeasuredHeight() > 0) {
			pictureModel.setDraftViewHeight(backgroundImage.getMeasuredHeight());
		}

		if (backgroundImage.getMeasuredWidth() > 0) {
			pictureModel.setDraftViewWidth(backgroundImage.getMeasuredWidth());
		}
	}

	public void createPictureSketch(int orientationAngle, BasePictureModel model, String pictureImage) {

		Intent planSketchService;
		boolean typeCheck = false;

		// check for type thermal or gallery image.
		if (model instanceof ThermoModel) {
			typeCheck = true;
		}

		// store the image orientation angle in the model.
		if (typeCheck) {
			((ThermoModel) model).setCreateRotationAngle(orientationAngle);
		} else {
			((PictureModel) model).setCreateRotationAngle(orientationAngle);
		}

		// check if draft is phone/tablet.
		if (DeviceUtils.isTablet(this)) {

			// check for draft orientation and image orientation.
			if ((DeviceUtils.isLandscape(this) && (orientationAngle == 0 || orientationAngle == 2))
					|| (!DeviceUtils.isLandscape(this) && (orientationAngle == 1 || orientationAngle == 3))) {

				/*
				 * draft landscape: scanned image landscape or draft portrait: scanned image portrait
				 */
				// calling asyncTask to create image at filesystem.
				planSketchService = new Intent(this, ImportPlanSketchService.class);
				planSketchService.putExtra("PICTURE_PATH", pictureImage);
				startService(planSketchService);

				// set model state for next time creations.
				if (typeCheck) {
					((ThermoModel) model).setTaborientationCheck(true);
				} else {
					((PictureModel) model).setTaborientationCheck(true);
				}
			} else if ((DeviceUtils.isLandscape(this) && (orientationAngle == 1 || orientationAngle == 3))
					|| (!DeviceUtils.isLandscape(this) && (orientationAngle == 0 || orientationAngle == 2))) {

				/*
				 * draft portrait: scanned image landscape or draft landscape: scanned image portrait
				 */
				// calling asyncTask to create image at filesystem.
				planSketchService = new Intent(this, ImportPictureSketchService.class);
				planSketchService.putExtra("PICTURE_PATH", pictureImage);
				startService(planSketchService);

				// set model state for next time creations.
				if (typeCheck) {
					((ThermoModel) model).setTaborientationCheck(false);
				} else {
					((PictureModel) model).setTaborientationCheck(false);
				}

			}
		} else {

			// calling asyncTask to create image at filesystem for draft phone.
			planSketchService = new Intent(this, ImportPlanSketchService.class);
			planSketchService.putExtra("PICTURE_PATH", pictureImage);
			startService(planSketchService);

		}

	}

	/*
	 * This method for setting translation after taking a photo.When we taking a photo via camera, if drawing mode is
	 * select then we will prepare the motion value from draw view and set the translation again for both view.
	 */
	public void updateTranslation(float scale, BasePictureThermoView view, ImageView backgroundImage,
			ImageView backroundPlan, CGPoint draftOffset, float scaleset, PictureModel model) {

		// Thermo views never get the plan background, so null is passed for both the plan and the
		// model.
		if (view instanceof ThermoDrawView) {

			ThermoDrawView thermoDrawView = (ThermoDrawView) view;

			setViewTranslation(scale, thermoDrawView.getTranslationDx(), thermoDrawView.getTranslationDy(), view,
					backgroundImage, null, draftOffset, scaleset, null);

		} else {

			PictureDrawView pictureDrawView = (PictureDrawView) view;

			setViewTranslation(scale, pictureDrawView.getTranslationDx(), pictureDrawView.getTranslationDy(), view,
					backgroundImage, backroundPlan, draftOffset, scaleset, model);
		}
	}

	/**
	 * stores the EXIF orientation and landscape state of the captured image in the model
	 * 
	 * @param file
	 * @param model
	 */
	public void saveCapturedImageRotation(String file, BasePictureModel model) {

		File photo = new File(file);
		ExifInterface exif;
		File f;
		int orientation;
		int photoWidth;
		int photoHeight;

		try {
			f = new File(photo.getAbsolutePath());
			exif = new ExifInterface(f.getAbsolutePath());

			// Width and height fall back to 1 when the tags are missing, so a photo without size
			// tags is never marked landscape.
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			photoWidth = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 1);
			photoHeight = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 1);

			// store image orientation.
			model.setCapturedImageOrientationAngle(orientation);

			// set TRUE if photo is captured in landscape
			if (photoWidth > photoHeight) {

				// default case
				model.setImageOrientationTypeLandscape(true);

				// A wide image tagged as rotated by 90 degrees is shown upright as portrait. Other
				// rotation values, such as 270, still count as landscape.
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					model.setImageOrientationTypeLandscape(false);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * get current project from project manager.
	 * 
	 * @return current project object.
	 */

	public ProjectModel getCurrentProject() {
		currentProject = MeasuringMasterApp.getProjectManager(MeasuringMasterApp.getActivity())
				.getProjectById(MeasuringMasterApp.getSelectedprojID());
		return currentProject;
	}

	/**
	 * This method is to enable/disable the action mode in thermo model
	 * 
	 * @param thermoView
	 * @param notMoving
	 * @param moving
	 * @param set
	 */
	public void draftActivationChanged(BasePictureThermoView thermoView, PlanActionMode notMoving, PlanActionMode moving,
			boolean set) {

		// set chooses the non-moving mode and also disables touch interception; otherwise the
		// moving mode is used and interception is enabled again.
		if (set) {

			if (thermoView instanceof ThermoDrawView) {
				((ThermoDrawView) thermoView).setActionMode(notMoving);
			} else {
				((PictureDrawView) thermoView).setActionMode(notMoving);
			}
		} else {

			if (thermoView instanceof ThermoDrawView) {
				((ThermoDrawView) thermoView).setActionMode(moving);
			} else {
				((PictureDrawView) thermoView).setActionMode(moving);
			}
		}

		if (thermoView instanceof ThermoDrawView) {
			((ThermoDrawView) thermoView).setInterceptTouchDisabled(set);
		} else {
			((PictureDrawView) thermoView).setInterceptTouchDisabled(set);
		}

	}

	/**
	 * getting and setting size and scale of image to display image on full screen for draft tablet and all sizes of
	 * mobile device.
	 * 
	 * @param model
	 * @param alpha
	 */
	public void setPlaceHolderForBgImage(BasePictureModel model, float alpha) {

		model.setDraftVisibility(alpha);
		model.setDraftScale(1.0f);
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		Point size = new Point();

		// get screen size.
		display.getRealSize(size);
		setContainerWidth(size.x);
		setContainerHeight(size.y);

		// check for screen size tablet or mobile.
		Point todisplay = DeviceUtils.getNavigationBarSize(getApplicationContext());
		// A nonzero size on both axes is treated as a phone with a navigation bar. Inside this
		// branch todisplay.y is never 0, so the offset stays 0.
		if (todisplay.x != 0 && todisplay.y != 0) {

			// get height of navigation bar from the device , only for mobiles.
			int navigationBarHeight = DeviceUtils.getNavigationBarHeight(getApplicationContext(), true);
			float offset = 0.0f;
			if (todisplay.y == 0) {
				offset = -navigationBarHeight / 2;
			}

			// set the offset of draft control bar at runtime.
			model.setDraftOffset(0, offset);
		} else {
			model.setDraftOffset(0, 0);
		}

	}

	/**
	 * method to save Title text for smartphone
	 * 
	 * @param txt
	 */
	public void saveTitleText(String txt) {
		boolean flag = DeviceUtils.isTablet(getApplicationContext());
		// check for phone devices only
		if (!flag) {
			ExportSettings exportSettings = getExportSettings();
			if (exportSettings != null) {
				exportSettings.setTitleName(txt);
				exportSettings.store();
			}
		}
	}

	/**
	 * get the export setting.
	 * 
	 * @return object of export setting.
	 */
	public ExportSettings getExportSettings() {
		// Fetched once and then cached for the life of the activity.
		if (exportSettings == null) {
			exportSettings = MeasuringMasterApp.getSettingsManager(this).getExportSettings();
		}
		return exportSettings;
	}

	/**
	 * method to scale the shape in Thermal image.
	 * 
	 * @return float
	 */
	public float scaleTheShape(float lengthOfShape, float isScaleToShow, double dialogWidth,
			BasePictureThermoView basePictureThermoView, float measurementValue) {
		// The scale is set to the ratio of length to width, but only when the length is below
		// measurementValue times the width, and never below 1. With a length of 300, a width of
		// 100 and a measurement value of 5, the scale becomes 3.
		if (lengthOfShape < measurementValue * dialogWidth) {
			isScaleToShow = lengthOfShape / ((float) dialogWidth);
			if (isScaleToShow < 1.0f) {
				isScaleToShow = 1.0f;
			}
		}
		if (basePictureThermoView instanceof ThermoDrawView) {
			((ThermoDrawView) basePictureThermoView).setTranslation(isScaleToShow,
					((ThermoDrawView) basePictureThermoView).getTranslationDx(),
					((ThermoDrawView) basePictureThermoView).getTranslationDy());
		} else {
			((PictureDrawView) basePictureThermoView).setTranslation(isScaleToShow,
					((PictureDrawView) basePictureThermoView).getTranslationDx(),
					((PictureDrawView) basePictureThermoView).getTranslationDy());
		}
		return isScaleToShow;
	}

	/**
	 * get container width.
	 * 
	 * @return containerWidth
	 */
	public static int getContainerWidth() {
		return containerWidth;
	}

	/**
	 * set container width.
	 * 
	 * @param width
	 */
	public void setContainerWidth(final int width) {
		containerWidth = width;
	}

	/**
	 * get container height.
	 * 
	 * @return containerHeight
	 */
	public static int getContainerHeight() {
		return containerHeight;
	}

	/**
	 * set container height.
	 * 
	 * @param height
	 */
	public void setContainerHeight(final int height) {
		containerHeight = height;
	}

}
