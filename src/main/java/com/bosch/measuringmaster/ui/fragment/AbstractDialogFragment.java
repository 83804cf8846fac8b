/*
 * Base for dialog fragments that wrap a content layout in a shared frame with a title bar. The
 * layout id and title come from the arguments under KEY_CONTENT and KEY_TITLE. onCreateView
 * inflates the frame once, adds the content to its dialog_content container, then calls the
 * subclass hook onCreated. Cancel and dismiss both end in dismiss, which notifies the optional
 * dismiss listener before closing. In export-settings mode a back bar replaces the title and
 * reopens the general settings dialog.
 */
package com.bosch.measuringmaster.ui.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bosch.measuringmaster.R;
import com.bosch.measuringmaster.app.MeasuringMasterApp;
import com.bosch.measuringmaster.settings.ExportSettings;
import com.bosch.measuringmaster.utils.DeviceUtils;

public abstract class AbstractDialogFragment extends DialogFragment implements DialogInterface {

  protected static final String KEY_CONTENT = "content";
  static final String KEY_TITLE = "title";
  TextView titleView;
  LinearLayout titleViewllLayout;
  TextView backButton;
  /**
   * The content inflated by this dialog instance.
   */
  protected View mContent;
  private OnCancelListener onCancelListener;
  private View dialog;
  private FrameLayout contentContainer;
  OnDismissListener onDismissListener;
  ExportSettings expSettings;
  /**
   * Chooses the settings frame over the plain one, and it must be set before onCreateView first
   * runs, since the frame is inflated only once.
   */
  private boolean isSettingsScreen = false;
  boolean isExportSettingsScreen = false;

  /**
   * @return the isExportSettingsScreen
   */
  public boolean isExportSettingsScreen() {
    return isExportSettingsScreen;
  }

  /**
   * @param isExportSettingsScreen the isExportSettingsScreen to set
   */
  public void setExportSettingsScreen(boolean isExportSettingsScreen) {
    this.isExportSettingsScreen = isExportSettingsScreen;
  }

  /**
   * Routes to dismiss, so a cancel made in code notifies the dismiss listener, not the cancel
   * listener.
   */
  @Override
  public void cancel() {
    dismiss();
  }

  @Override
  public void dismiss() {
    // The listener gets the Dialog while it is still open, because super.dismiss runs afterwards.
    if (onDismissListener != null) {
      onDismissListener.onDismiss(getDialog());
    }
    super.dismiss();
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    // Detach the view from a previous parent before the dialog takes it
    if (DeviceUtils.checkStoragePermission(getActivity()) && getView().getParent() != null) {
      ((ViewGroup) getView().getParent()).removeView(getView());
    }
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onCancel(DialogInterface dialogInterface) {
    if (onCancelListener != null) {
      onCancelListener.onCancel(this);
    }
    super.onCancel(dialogInterface);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Without storage permission nothing is inflated and onCreated is skipped, and the first such
    // call returns null.
    if (DeviceUtils.checkStoragePermission(getActivity())) {
      // Later calls reuse the frame and only rerun onCreated.
      if (dialog == null) {
        if (isSettingsScreen) {
          dialog = inflater.inflate(R.layout.fragment_dialog_settings_base, container);
        } else {
          dialog = inflater.inflate(R.layout.fragment_dialog, container);
        }
        // getArguments must be non-null here, so each instance needs its arguments set before it
        // is shown.
        String title = getArguments().getString(KEY_TITLE, "Enter Name");
        final int contentLayout = getArguments().getInt(KEY_CONTENT);
        // Window.requestFeature is allowed only before the window content is set, which is why it
        // runs here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        titleView = (TextView) dialog.findViewById(R.id.dialog_title_text);
        titleViewllLayout = (LinearLayout) dialog.findViewById(R.id.export_settings_dialog_layout);
        if (titleView != null) {
          titleView.setText(title);
        }

        // In this mode the frame must contain both dialog_title_text and
        // export_settings_dialog_layout.
        if (isExportSettingsScreen()) {
          titleView.setVisibility(View.GONE);
          titleViewllLayout.setVisibility(View.VISIBLE);
          final ExportSettings settings = getExportSettings();
          backButton = (TextView) titleViewllLayout.findViewById(R.id.btn_back_export_settings_fragment);
          backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Turns local export settings off and stores them before this dialog closes and the
              // general settings dialog opens in its place.
              settings.setLocalExportSettings(false);
              settings.store();
              AbstractDialogFragment.this.dismiss();
              SettingsDialogFragment mSettingsDialogFragment = SettingsDialogFragment.newInstance(getActivity());
              String settingsTag = SettingsDialogFragment.class.getName();
              mSettingsDialogFragment.setExportSettingsScreen(false);
              mSettingsDialogFragment.show(getFragmentManager(), settingsTag);
            }
          });
        }

        // Transparent window background
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        LayoutInflater layoutInflater = LayoutInflater.from(getActivity());

        // A content id of 0 means no argument was given; mContent then keeps any earlier value
        // of this instance.
        if(contentLayout != 0) {
          mContent = layoutInflater.inflate(contentLayout, null);
        }

        if (mContent != null) {
          contentContainer = (FrameLayout) dialog.findViewById(R.id.dialog_content);
          // The child-count check keeps the content from being added twice to the same container.
          if (contentContainer != null && contentContainer.getChildCount() == 0) {
            contentContainer.addView(mContent);
          }
        }
      }
      // Runs on every permitted onCreateView, including calls that reuse the frame, so subclasses
      // can see repeated calls.
      onCreated();
    }
    return dialog;
  }

  private ExportSettings getExportSettings() {
    // Loaded lazily and cached, and it stays null while the fragment has no activity.
    if (expSettings == null) {
      if (getActivity() != null) {
        expSettings = MeasuringMasterApp.getSettingsManager(getActivity()).getExportSettings();
      }
    }
    return expSettings;
  }

  /**
   * Called after the dialog view has been created.
   */
  abstract void onCreated();

  public void setOnCancelListener(OnCancelListener onCancelListener) {
    this.onCancelListener = onCancelListener;
  }

  public void setOnDismissListener(OnDismissListener onDismissListener) {
    this.onDismissListener = onDismissListener;
  }

  /**
   * Searches the inflated content. With no content it returns the container whatever the id, and
   * that is null until onCreateView has found it.
   */
  View findViewById(int id) {
    return mContent != null
            ? mContent.findViewById(id)
            : contentContainer;
  }

  public void setIsSettingsScreen(boolean isSettingsScreen) {
    this.isSettingsScreen = isSettingsScreen;
  }
}
