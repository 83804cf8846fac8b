/*
 * Shows a popup for the plan's background draft image, where the user can import it from the
 * gallery, delete it, toggle a move mode and set its opacity with a slider. User actions update
 * local state (draftAlpha, activate) and change which buttons are visible. They are then forwarded
 * to a single OnDraftImageListener; the popup itself does not draw the draft. setPlan must be
 * called before the click and slider handlers run, because those handlers mark the bound plan
 * modified. Slider positions and opacity convert through alphaToValue and valueToAlpha, which are
 * inverses apart from rounding.
 */
package com.bosch.measuringmaster.ui.popup;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.ui.activity.AbstractBaseActivity;
import com.bosch.measuringmaster.ui.view.PlanBaseView;
import com.bosch.measuringmaster.utils.FileNameUtil;
import com.bosch.measuringmaster.utils.Range;

public class PlanDraftPopup extends FrameLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
		AbstractBaseActivity.ImageImporter {

	private LinearLayout frameLayoutMain;
	private TextView titleView;
	private OnDraftImageListener listener;
	private PlanBaseView planView;
	private PlanModel plan;
	private SeekBar draftSlider;
	/**
	 * Current draft opacity as last set through setDraftVisibility or the slider; it stays 0 until
	 * a plan supplies one.
	 */
	private float draftAlpha;
	private View iconClose, buttonImport, iconDelete, buttonSave, buttonMove;
	/**
	 * True while move mode is on, when Save is shown instead of Move.
	 */
	private boolean activate;

	public void setOrientation(int orientation) {
		frameLayoutMain.setOrientation(orientation);
	}

	/**
	 * Computes the slider position from the draft opacity value.
	 */
	private static int alphaToValue(float alpha) {
		// Shifts the opacity by 95 after scaling it to hundredths, so 0.8 gives round(80 + 95) =
		// 175; valueToAlpha reverses this.
		return Math.round(alpha * 100.0f + 95.0f);
	}

	public PlanDraftPopup(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public PlanDraftPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PlanDraftPopup(Context context) {
		super(context);
		init(context);
	}

	public int getCenterX() {
		return 100;
	}

	public float getDraftVisibility() {
		return draftAlpha;
	}

	@Override
	public void importFileFromContentUri(Intent data) {
		// Gallery results arrive here after importImage, and the URI takes the same path as any
		// new draft image.
		Uri uri = FileNameUtil.getUri(data);
		setDraftImage(uri);
	}

	@Override
	public void importFileFromPath(Uri uri) {
		// nothing to do
	}

	@Override
	public void invalidate() {
		super.invalidate();
		// Besides redrawing itself, the popup redraws the plan view when one is set and refreshes
		// the title with the plan name.
		if (planView != null) {
			planView.invalidate();
		}
		if (plan != null) {
			titleView.setText(plan.getName());
		}
	}

	public boolean isVisible() {
		return getVisibility() == View.VISIBLE;
	}

	@Override
	public void onClick(View v) {
		if (v == iconClose) {
			// Closing hides the popup and ends move mode, then releases the orientation lock
			// placed by importImage.
			showPopup(false, false);
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (v == buttonImport) {
			importImage();
		} else if (v == iconDelete) {
			// Deleting ends move mode and passes a null URI, which notifies the listener with no
			// image and resets the controls to the import state.
			setActivate(false);
			setDraftImage((Uri) null);
			plan.setModified(true);
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else if (v == buttonMove) {
			setActivate(true);
			plan.setModified(true);
		} else if (v == buttonSave) {
			setActivate(false);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Progress set in code, as by setDraftVisibility, is ignored, so restoring a plan's
		// opacity neither notifies twice nor marks the plan modified. Example: dragging to 150
		// yields (150 - 95)/100 = 0.55.
		if (!fromUser) {
			return;
		}
		float alpha = valueToAlpha(progress);
		if (alpha != draftAlpha) {
			draftAlpha = alpha;
			onDraftVisibilityChanged(alpha);
			plan.setModified(true);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public void setActivate(boolean activate) {
		// Acts only on a real change, so repeated calls neither toggle buttons nor notify the
		// listener.
		if (activate != this.activate) {
			this.activate = activate;
			if (this.activate) {
				buttonMove.setVisibility(View.GONE);
				buttonSave.setVisibility(View.VISIBLE);
			} else {
				buttonMove.setVisibility(View.VISIBLE);
				buttonSave.setVisibility(View.GONE);
			}
			onDraftActivationChanged(activate);
		}
	}

	public void setDraftImage(Uri uri) {
		// Every new image, and the null case, resets opacity to 0.8; the listener hears about that
		// value only if it differs from the current one.
		setDraftVisibility(0.8f);
		// The listener is told of the image before the controls are refreshed, so the refresh
		// reads the plan's draft state after the listener call has returned.
		onDraftImageChanged(uri, getDraftVisibility());
		// A non-null URI refreshes from the bound plan, whose hasDraftImage decides whether the
		// slider and delete are enabled; null forces the no-image state.
		setDraftImage(uri != null ? this.plan : null);
	}

	public void setDraftVisibility(float visibility) {
		// The value passes through Range.clamp with bounds -1 and 1; an unchanged result skips
		// both the slider update and the listener.
		float alpha = Range.clamp(visibility, -1, 1);
		if (alpha != draftAlpha) {
			draftAlpha = alpha;
			// Moves the slider from code; onProgressChanged ignores this because fromUser is
			// false.
			draftSlider.setProgress(alphaToValue(alpha));
			onDraftVisibilityChanged(alpha);
		}
	}

	public void setOnDraftImageListener(OnDraftImageListener listener) {
		this.listener = listener;
	}

	public void setPlan(PlanModel plan) {
		// Rebinding the same plan does nothing; a new plan first refreshes the buttons from its
		// draft image and then takes its stored opacity.
		if (plan != this.plan) {
			this.plan = plan;
			setDraftImage(plan);
			setDraftVisibility(plan.getDraftVisibility());
		}
	}

	public void showPopup(boolean visible, boolean active) {
		setVisibility(visible ? View.VISIBLE : View.GONE);
		setActivate(active);
	}

	/**
	 * Returns null when the view's context is not an AbstractBaseActivity, in which case
	 * importImage does nothing.
	 */
	private AbstractBaseActivity getActivity() {
		Context context = getContext();
		if (context instanceof AbstractBaseActivity) {
			return (AbstractBaseActivity) context;
		} else {
			return null;
		}
	}

	private void importImage() {
		AbstractBaseActivity activity = getActivity();
		if (activity != null) {
			// Holds the activity in sensor landscape or sensor portrait, matching its current
			// orientation, while the gallery is open; close and delete later request
			// SCREEN_ORIENTATION_SENSOR again. Both SDK branches request the same values.
			if (Build.VERSION.SDK_INT >= 18) {
				if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
			} else {
				if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
			}
			activity.requestImageFromGallery(this);
		}
	}

	private void init(Context context) {
		// Until a plan with a draft image is bound, delete, move and save stay hidden, and the
		// slider is disabled and dimmed to 0.6 alpha.
		inflate(context, R.layout.popup_plan_draft, this);

		titleView = (TextView) findViewById(R.id.title);
		frameLayoutMain = (LinearLayout) findViewById(R.id.popup_plan_draft_frame);
		iconClose = findViewById(R.id.icon_close);
		iconClose.setOnClickListener(this);

		iconDelete = findViewById(R.id.icon_delete);
		iconDelete.setVisibility(View.GONE);
		iconDelete.setOnClickListener(this);

		buttonImport = findViewById(R.id.button_import_background);
		buttonImport.setOnClickListener(this);

		buttonMove = findViewById(R.id.button_move_background);
		buttonMove.setVisibility(View.GONE);
		buttonMove.setOnClickListener(this);

		buttonSave = findViewById(R.id.button_save);
		buttonSave.setVisibility(View.GONE);
		buttonSave.setOnClickListener(this);

		draftSlider = (SeekBar) findViewById(R.id.draftSlider);
		draftSlider.setOnSeekBarChangeListener(this);
		draftSlider.setEnabled(false);
		draftSlider.setAlpha(0.6f);
	}

	public boolean isActivate() {
		return activate;
	}

	private void onDraftActivationChanged(boolean activate) {
		if (listener != null) {
			listener.onDraftActivationChanged(activate);
		}
	}

	private void onDraftImageChanged(Uri uri, float visibility) {
		if (listener != null) {
			listener.onDraftImageChanged(uri, visibility);
		}
	}

	private void onDraftVisibilityChanged(float visibility) {
		if (listener != null) {
			listener.onDraftVisibilityChanged(visibility);
		}
	}

	private void setDraftImage(PlanModel plan) {
		// Controls are enabled only for a non-null plan that reports a draft image.
		boolean enabled = plan != null ? plan.hasDraftImage() : false;
		draftSlider.setEnabled(enabled);
		draftSlider.setAlpha(enabled ? 1.0f : 0.6f);

		if (enabled) {
			buttonImport.setVisibility(View.GONE);
			iconDelete.setVisibility(View.VISIBLE);
			if (activate) {
				buttonMove.setVisibility(View.GONE);
				buttonSave.setVisibility(View.VISIBLE);
			} else {
				buttonMove.setVisibility(View.VISIBLE);
				buttonSave.setVisibility(View.GONE);
			}
			// Unlike setActivate, this notifies the listener of the current mode on every refresh
			// that has an image, even when the mode did not change.
			onDraftActivationChanged(activate);
		} else {
			buttonImport.setVisibility(View.VISIBLE);
			iconDelete.setVisibility(View.GONE);
			buttonMove.setVisibility(View.GONE);
		}
	}

	/**
	 * Computes the draft opacity value from the slider position.
	 */
	private static float valueToAlpha(int value) {
		// Inverse of alphaToValue: 175 gives (175 - 95)/100 = 0.8.
		return (value - 95) / 100.0f;
	}

	/**
	 * Receives every activation, image and opacity change; the popup holds one listener at a time,
	 * set through setOnDraftImageListener.
	 */
	public interface OnDraftImageListener {
		public void onDraftActivationChanged(boolean activate);

		public void onDraftImageChanged(Uri uri, float visibility);

		public void onDraftVisibilityChanged(float visibility);
	}
}
