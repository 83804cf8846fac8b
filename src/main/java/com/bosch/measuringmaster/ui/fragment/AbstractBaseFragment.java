package com.bosch.measuringmaster.ui.fragment;

import android.app.Fragment;
import android.view.View;
import android.widget.EditText;

/**
 * Base class for all fragments to provide unified set of methods.
 */
public class AbstractBaseFragment extends Fragment {

  protected static final String TAG = "AbstractBaseFragment";

  /**
   * Gets value from editText view.
   *
   * @param id Id of editText view.
   * @return value from editText view.
   */
  public String getEditText(int id) {
    // Returns null when the fragment has no view yet or no view has this id, so callers must
    // handle null.
    View root = getView();
    if (root == null) {
      return null;
    }
    // The view with this id must be an EditText, or the cast throws.
    EditText editText = (EditText) root.findViewById(id);
    if (editText == null) {
      return null;
    }
    return editText.getText().toString();
  }

  /**
   * Sets value for a text view.
   *
   * @param id    Id of EditText view
   * @param value New value
   */
  public void setEditText(int id, String value) {
    // Does nothing when the fragment has no view or no view has this id.
    View root = getView();
    if (root == null) {
      return;
    }
    EditText editText = (EditText) root.findViewById(id);
    if (editText == null) {
      return;
    }
    editText.setText(value);
  }

  /**
   * Sets editText field enabled.
   * @param id TextField Id
   * @param enabled If enabled
   */
  public void setEditTextEnabled(int id, boolean enabled) {
    View root = getView();
    if (root == null) {
      return;
    }
    EditText editText = (EditText) root.findViewById(id);
    if (editText == null) {
      return;
    }
    editText.setEnabled(enabled);
  }


}
