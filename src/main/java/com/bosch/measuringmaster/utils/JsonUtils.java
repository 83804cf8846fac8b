/*
 * Converts dates and points to and from the text and JSON forms used for storage, and formats
 * dates and times for display. Stored dates go through one formatter that getDateFormat creates on
 * first use and that both conversion directions then share, while display formats are built per
 * call from the app or system locale. Points are written as a JSON object with x and y keys or as
 * a "{x, y}" string, and the readers fall back to zero coordinates on null or incomplete input.
 */
package com.bosch.measuringmaster.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.settings.AppSettings;
import com.bosch.measuringmaster.ui.activity.AbstractBaseActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils
{
  //fast datetime format YYYY-MM-DD'T'HH:MM:SS'Z'
  public static String DATE_FORMAT_RFC3339 = "yyyy-MM-dd'T'HH:mm:ss'Z'";
  /**
   * Shared by dateFromRfc3339 and dateToRfc3339; stays null until the first getDateFormat call.
   */
  private static SimpleDateFormat dateFormat;


  public static String createIdentifier()
  {
    // Upper-casing with Locale.US keeps the hex letters independent of the device language.
    return UUID.randomUUID().toString().toUpperCase(Locale.US);
  }

  /**
   * Returns null rather than throwing when the text does not match the pattern, so callers get
   * null for bad input.
   */
  public static Date dateFromRfc3339(String dateString)
  {
    try
    {
      return JsonUtils.getDateFormat().parse(dateString);
    }
    catch (ParseException e)
    {
      Log.e("JsonUtils", "ParseException", e);
      return null;
    }
  }

  public static String dateToRfc3339(Date date)
  {
    if(date != null)
    {
      return JsonUtils.getDateFormat().format(date);
    }
    else
    {
      return "";
    }
  }

  /**
   * Null, empty and unparseable input all yield 0, e.g. "2.5" gives 2.5f while "abc" logs and
   * gives 0.
   */
  public static float getFloat(String floatValue)
  {
    float value = 0;
    if(floatValue != null && floatValue.length() > 0)
    {
      try{
        value = Float.parseFloat(floatValue);
      } catch (NumberFormatException e){
        Log.e("JsonUtils", "NumberFormatException", e);
      }
    }
    return value;
  }

  public static boolean isEqual(String s1, String s2)
  {
    // Two nulls count as equal; one null against a non-null string does not.
    return TextUtils.equals(s1, s2);
  }


  private static DateFormat getDateFormat()
  {
    if(dateFormat == null)
    {
      dateFormat = new SimpleDateFormat(DATE_FORMAT_RFC3339, Locale.US);
    }
    return dateFormat;
  }

  public static String formatTimestamp(Date inputDate)
  {
    // Day/month/two-digit-year in the app's locale; formatDateForPlanList and formatTimestampDate
    // build the same pattern.
    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy", AbstractBaseActivity.getLocale());
    return format.format(inputDate);
  }

  public static String formatPlanDate(Date inputDate)
  {
    SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", AbstractBaseActivity.getLocale());
    return format.format(inputDate);
  }

  public static String formatGTCDate(Date inputDate, Context context)
  {
    DateFormat dateFormatEn= android.text.format.DateFormat.getDateFormat(context);

    return dateFormatEn.format(inputDate);
  }

  public static String formatGTCTime(Date inputDate, Context context)
  {
    // 12:12 PM or 24 hours, depending on the system setting
   DateFormat timeFormatEn= android.text.format.DateFormat.getTimeFormat(context);

    return timeFormatEn.format(inputDate);
  }

  public static String formatDateForPlanList(Date inputDate)
  {
    SimpleDateFormat format = new SimpleDateFormat("dd/MM/yy", AbstractBaseActivity.getLocale());

    return format.format(inputDate);
  }

  public static String formatTimestampDate(Date date)
  {
    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yy", AbstractBaseActivity.getLocale());
    return df.format(date);
  }

  public static String formatTimestampTime(AppSettings mAppSettings ,Date date)
  {

    // Only the language is compared, so every English locale gets 12-hour time with an AM/PM
    // marker and all others get 24-hour time, whatever the system clock setting.
    if(mAppSettings.getLocale().getLanguage().equalsIgnoreCase("en"))
    {
      return new SimpleDateFormat("hh:mm a",mAppSettings.getLocale()).format(date);

    }
    else
    {
      return new SimpleDateFormat("HH:mm",mAppSettings.getLocale()).format(date);

    }
  }





  public static JSONObject pointToJson(CGPoint point) throws JSONException
  {
    JSONObject jsonObject = new JSONObject();
    // A null point yields an empty object with no x or y keys.
    if(point != null)
    {
      jsonObject.put("x", point.x);
      jsonObject.put("y", point.y);
    }
    return jsonObject;
  }

  public static String pointToString(CGPoint point)
  {
    String value = null;
    if(point != null)
    {
      // Float concatenation gives e.g. {1.5, -2.0}, the shape CGPointFromString reads back.
      value = "{" + point.x + ", " + point.y + "}";
    }
    return value;
  }

  public static CGPoint CGPointFromJson(JSONObject jsonObject)
  {
    CGPoint point = new CGPoint();
    if(jsonObject != null)
    {
      // Missing or non-numeric keys fall back to 0.
      point.x = (float) (jsonObject.optDouble("x", 0));
      point.y = (float) (jsonObject.optDouble("y", 0));
    }
    return point;
  }

  public static CGPoint CGPointFromString(String pointstring)
  {
    CGPoint point = new CGPoint();
    if(pointstring != null)
    {
      // Digits, dots and a leading minus sign only, so exponents are not captured.
      String regexStr = "\\{(-?[0-9.]*)[^-0-9.]*(-?[0-9.]*)\\}";
      Pattern pattern = Pattern.compile(regexStr);
      Matcher matcher = pattern.matcher(pointstring);
      // For "{1.5, -2.0}" group 1 is "1.5" and group 2 is "-2.0"; text with no braced pair leaves
      // the point as constructed.
      if(matcher.find())
      {
        point.x = JsonUtils.getFloat(matcher.group(1));
        point.y = JsonUtils.getFloat(matcher.group(2));
      }
    }
    return point;
  }
}
