package com.bosch.measuringmaster.utils;

import android.text.InputFilter;
import android.text.Spanned;

import com.bosch.measuringmaster.settings.AppSettings;

import java.util.regex.Pattern;

/**
 * Filters the input so a second decimal separator is rejected and input is only accepted while
 * the existing text consists of digits with at most one decimal separator.
 */
public class DecimalDigitsInputFilter implements InputFilter, AppSettings.OnSettingsChangedListener {

  protected AppSettings appSettings;
  private String mDecimalSeperatorDot = ".";
  private String mDecimalSeperatorComma = ",";
  private Pattern mPattern = Pattern.compile("[0-9]*+([.,][0-9]*+)?");


  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                             int dend) {
      // A separator is rejected when the text already holds either separator, so at most one dot
      // or comma can appear.
      if ((source.toString().equals(mDecimalSeperatorDot) && dest.toString().contains(mDecimalSeperatorDot))
              || (source.toString().equals(mDecimalSeperatorComma) && dest.toString().contains(mDecimalSeperatorComma))
              || (source.toString().equals(mDecimalSeperatorDot) && dest.toString().contains(mDecimalSeperatorComma))
              || (source.toString().equals(mDecimalSeperatorComma) && dest.toString().contains(mDecimalSeperatorDot))) {
          return "";
      }

    // Once the existing text holds anything other than digits and at most one separator, all
    // further input is rejected.
    boolean matches = mPattern.matcher(dest).matches();
    if (!matches) {
      return "";
    }

    // accept whole input string
    return null;
  }

    @Override
    public void onSettingsChanged(AppSettings settings) {

    }
}
