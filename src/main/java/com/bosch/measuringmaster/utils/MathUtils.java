/*
 * Provides 2D geometry on CGPoint, CGVector and RectF, plus number parsing and formatting driven
 * by AppSettings. Geometry helpers either return a new object or, in the overloads taking a
 * destination and in the vector Multiply, Normalize and WithLength methods, change their argument
 * in place. The numeric helpers feed calculateArea: text is parsed with the unit formatter,
 * converted by the current unit, formatted again and reparsed, so results carry the formatter's
 * rounding.
 */
package com.bosch.measuringmaster.utils;

import android.graphics.RectF;
import android.util.Log;

import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.CGVector;
import com.bosch.measuringmaster.model.ItemCalculator;
import com.bosch.measuringmaster.settings.AppSettings;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class MathUtils
{
  /**
   * Double-precision mathematical constants; M_PI equals Math.PI, and M_PI_2 and M_PI_4 are its
   * half and quarter.
   */
  public static final double M_1_PI = 0.3183098861837907;
  public static final double M_2_PI = 0.6366197723675814;
  public static final double M_2_SQRTPI = 1.1283791670955126;
  public static final double M_E = 2.718281828459045;
  public static final double M_LN10 = 2.302585092994046;
  public static final double M_LN2 = 0.6931471805599453;
  public static final double M_LOG10E = 0.4342944819032518;
  public static final double M_LOG2E = 1.4426950408889634;
  public static final double M_PI = 3.141592653589793;
  public static final double M_PI_2 = 1.5707963267948966;
  public static final double M_PI_4 = 0.7853981633974483;
  public static final double M_SQRT1_2 = 0.7071067811865476;
  public static final double M_SQRT2 = 1.4142135623730951;

  /**
   * Returns the angle of Vector from the positive x axis toward positive y, from 0 to 2π, with
   * Length expected to be the vector's length. For dy > 0 it is acos(dx/Length), otherwise
   * acos(-dx/Length) + π, e.g. (0,-1) gives 3π/2 and (1,0) gives 2π rather than 0.
   */
  public static float ArcFromVector(CGVector Vector, double Length)
  {
    double Arc = Vector.dx / Length;

    if(Vector.dy <= 0.0f)
    {
      Arc = -Arc;
    }
    // Clamping keeps acos defined when rounding or a Length shorter than the vector pushes the
    // ratio past ±1.
    if(Arc > 1.0f)
    {
      Arc = 1.0f;
    }
    if(Arc < -1.0f)
    {
      Arc = -1.0f;
    }
    Arc = Math.acos(Arc);
    if(Vector.dy <= 0.0f)
    {
      Arc = Arc + Math.PI;
    }
    return (float) Arc;
  }

  public static CGPoint CenterCGPointromRect(RectF rect)
  {
    return new CGPoint(rect.centerX(), rect.centerY());
  }

  public static CGPoint CGPointCenter(CGPoint point1, CGPoint point2)
  {
    return new CGPoint((point1.x + point2.x) / 2.0f, (point1.y + point2.y) / 2.0f);
  }

  public static void CGPointCenter(CGPoint destPoint, CGPoint point1, CGPoint point2)
  {
    // Writes into destPoint instead of allocating a new point.
    destPoint.set(((point1.x + point2.x) / 2), ((point1.y + point2.y) / 2));
  }

  public static boolean CGPointEqualToPoint(CGPoint point1, CGPoint point2)
  {
    // Two nulls are equal and one null never is; otherwise CGPoint.equals decides.
    if(point1 == null && point2 == null)
    {
      return true;
    }
    if(point1 == null || point2 == null)
    {
      return false;
    }
    return point1.equals(point2);
  }

  public static boolean CGPointEqualToPoint(CGPoint point1, float x, float y)
  {
    if(point1 == null)
    {
      return false;
    }

    // Exact float comparison with no tolerance.
    return (point1.x ==x && point1.y == y);
  }

  public static CGPoint CGPointFromPointAndVector(CGPoint Point, CGVector Vector)
  {
    return new CGPoint((float) (Point.x + Vector.dx), (float) (Point.y + Vector.dy));
  }

  public static CGPoint CGPointFromPointAndVector(float pointX, float pointY, CGVector Vector)
  {
    return new CGPoint((float) (pointX + Vector.dx), (float) (pointY + Vector.dy));
  }

  public static CGPoint CGPointFromPointSubVector(CGPoint Point, CGVector Vector)
  {
    return new CGPoint((float) (Point.x - Vector.dx), (float) (Point.y - Vector.dy));
  }

  public static CGPoint CGPointFromPointSubVector(float pointX, float pointY, CGVector Vector)
  {
    return new CGPoint((float) (pointX - Vector.dx), (float) (pointY - Vector.dy));
  }

  public static CGPoint CGPointLineLineIntersection(CGPoint Point1, CGVector Vector1, CGPoint Point2, CGVector Vector2)
  {
    return CGPointLineLineIntersection(Point1, Vector1, Point2.x, Point2.y, Vector2);
  }

  /**
   * Each line is written as dy·x − dx·y = c and the pair is solved by Cramer's rule. Example:
   * (0,0) along (1,0) and (2,-1) along (0,1) give det = -1 and the point (2,0).
   */
  public static CGPoint CGPointLineLineIntersection(CGPoint Point1, CGVector Vector1, float pointX2, float pointY2, CGVector Vector2)
  {
    double a1 = Vector1.dy;
    double b1 = Vector1.dx;
    double c1 = Point1.x * Vector1.dy - Point1.y * Vector1.dx;
    double a2 = Vector2.dy;
    double b2 = Vector2.dx;
    double c2 = pointX2 * Vector2.dy - pointY2 * Vector2.dx;
    double det = a1 * b2 - a2 * b1;

    // Near-parallel lines return the Point1 instance itself, not a new point, so writing to the
    // result changes Point1.
    if(Math.abs(det) < 0.000001)
      return Point1;

    return new CGPoint((float) ((b2 * c1 - b1 * c2) / det), (float) ((a2 * c1 - a1 * c2) / det));
  }

  public static CGPoint CGPointromPointAndVector(float x, float y, CGVector vector)
  {
    return new CGPoint((float) (x + vector.dx), (float) (y + vector.dy));
  }

  public static CGPoint CGPointromPointSubVector(float x, float y, CGVector vector)
  {
    return new CGPoint((float) (x - vector.dx), (float) (y - vector.dy));
  }

  public static RectF CGRectMake(double left, double top, double width, double height)
  {
    return CGRectMake((float) left, (float) top, (float) width, (float) height);
  }

  public static RectF CGRectMake(float left, float top, float width, float height)
  {
    // Width and height become right and bottom: (1, 2, 3, 4) gives left 1, top 2, right 4, bottom
    // 6.
    return new RectF(left, top, left + width, top + height);
  }

  public static RectF CGRectMake(RectF rect, double left, double top, double width, double height)
  {
    return CGRectMake(rect, (float) left, (float) top, (float) width, (float) height);
  }

  public static RectF CGRectMake(RectF rect, float left, float top, float width, float height)
  {
    // Reuses the caller's rect and returns it.
    rect.set(left, top, left + width, top + height);
    return rect;
  }

  public static CGVector CGVectorAdd(CGVector vector1, CGVector vector2)
  {
    return new CGVector(vector1.dx + vector2.dx, vector1.dy + vector2.dy);
  }

  public static CGVector CGVectorCreate(CGPoint point1, CGPoint point2)
  {
    return new CGVector(point2.x - point1.x, point2.y - point1.y);
  }

  public static CGVector CGVectorPerpendicular(CGVector vector)
  {
    // Rotates a quarter turn: (1,0) becomes (0,-1).
    return new CGVector(vector.dy, -vector.dx);
  }

  public static double CGVectorCrossProduct(CGVector vector1, CGVector vector2)
  {
    // The z component of the 3D cross product; (1,0) × (0,1) gives 1, and swapping the arguments
    // flips the sign.
    return vector1.dx * vector2.dy - vector1.dy * vector2.dx;
  }

  public static double CGVectorLength(CGVector vector)
  {
    return Math.sqrt(vector.dx * vector.dx + vector.dy * vector.dy);
  }

  public static void CGVectorMultiply(CGVector vector, double factor)
  {
    vector.dx *= factor;
    vector.dy *= factor;
  }

  public static void CGVectorNormalize(CGVector vector)
  {
    double length = CGVectorLength(vector);

    // A zero vector has no direction, so it becomes the unit x vector instead of dividing by zero.
    if(length == 0.0)
    {
      vector.dx = 1.0;
      vector.dy = 0.0;
    }
    else
    {
      vector.dx /= length;
      vector.dy /= length;
    }
  }

  public static void CGVectorWithLength(CGVector vector, double length)
  {
    double vLength = CGVectorLength(vector);

    // As in CGVectorNormalize, a zero vector is laid along x, here with the requested length; the
    // casts round results to float precision.
    if(vLength == 0.0f)
    {
      vector.dx = (float) length;
      vector.dy = 0.0f;
    }
    else
    {
      vector.dx = (float) (vector.dx / vLength * length);
      vector.dy = (float) (vector.dy / vLength * length);
    }
  }

  public static float xFromXAndVector(float x, CGVector vector)
  {
    return (float) (x + vector.dx);
  }

  public static float xFromXSubVector(float x, CGVector vector)
  {
    return (float) (x - vector.dx);
  }

  public static float yFromYAndVector(float y, CGVector vector)
  {
    return (float) (y + vector.dy);
  }

  public static float yFromYSubVector(float y, CGVector vector)
  {
    return (float) (y - vector.dy);
  }

  public static double DistanceBetweenPointAndLine(CGPoint Point, CGPoint Start, CGPoint End)
  {
    return DistanceBetweenPointAndLine(Point.x, Point.y, Start, End);
  }

  /**
   * Returns a signed distance to the infinite line through Start and End: the cross product of
   * End−Start and Start−point over the segment length. Start (0,0), End (1,0) and point (0,2) give
   * -2, so the sign tells which side the point is on.
   */
  public static double DistanceBetweenPointAndLine(float pointX, float pointY, CGPoint Start, CGPoint End)
  {
    // Coinciding endpoints define no line, so the plain point distance is returned.
    if(Start.equals(End.x, End.y))
      return DistanceBetweenPoints(pointX, pointY, Start);

    float xd = Start.x - pointX;
    float yd = Start.y - pointY;
    float xl = (End.x - Start.x);
    float yl = (End.y - Start.y);
    return (yd * xl - xd * yl) / Math.sqrt(xl * xl + yl * yl);
  }

  public static double DistanceBetweenPoints(CGPoint Point1, CGPoint Point2)
  {
    return DistanceBetweenPoints(Point1.x, Point1.y, Point2.x, Point2.y);
  }

  public static double DistanceBetweenPoints(float p1x, float p1y, float p2x, float p2y)
  {
    double xd = p1x - p2x;
    double yd = p1y - p2y;
    return Math.sqrt(xd * xd + yd * yd);
  }

  private static double DistanceBetweenPoints(float pointX1, float pointY1, CGPoint Point2)
  {
    return DistanceBetweenPoints(pointX1, pointY1, Point2.x, Point2.y);
  }

  /**
   * Clamps the point into rect one coordinate at a time to find the nearest rect point. Rect
   * (0,0)-(10,10) and point (15,5) clamp to (10,5) and give 5.
   */
  public static double distanceBetweenRectAndPoint(RectF rect, CGPoint point)
  {
    if(rect.contains(point.x, point.y))
      return 0;
    CGPoint p = new CGPoint(rect.left, rect.top);
    if((rect.left + rect.width()) < point.x)
    {
      p.x += rect.width();
    }
    else if(point.x > rect.left)
    {
      p.x = point.x;
    }

    if((rect.top + rect.height()) < point.y)
    {
      p.y += rect.height();
    }
    else if(point.y > rect.top)
    {
      p.y = point.y;
    }
    return Math.sqrt(((p.y - point.y) * (p.y - point.y)) + ((p.x - point.x) * (p.x - point.x)));
  }

  public static float fastAbs(float v)
  {
    return v < 0 ? -v : v;
  }

  /**
   * Approximates sin by subtracting the nearest integer multiple i from f/π, fitting a parabola on
   * the remainder and refining it, with odd i flipping the sign. For f = π/6: y ≈ 0.1667, i = 0, d
   * ≈ 0.5556, then d ≈ 0.5.
   */
  public static float fastSinf(float f)
  {
    double pi = Math.PI;
    float y = (float) (f / pi);
    int i = Math.round(y);
    y = y - i;
    float d = y * (4 - 4 * fastAbs(y));
    d = 0.225f * (fastAbs(d) * d - d) + d;
    return (i & 1) > 0 ? -d : d;
  }

  /**
   * Packs the line y = slope·x + c into a CGPoint as (slope, c): (0,1) and (2,5) give (2, 1).
   */
  public static CGPoint getSlopeInterceptFromPoints(CGPoint p1, CGPoint p2)
  {
    double slope = ((double) p2.y - p1.y) / ((double) p2.x - p1.x);
    double c = p2.y - (p2.x * slope);
    return CGPoint.Make(slope, c);
  }

  public static boolean calculatePointBetweenParallelLines(CGPoint line1, CGPoint line2,
                                                           CGPoint line3, CGPoint line4)
  {
    // line3 and line4 hold (m, c) of two lines; check each point's y lies between y = mx + c of both
    double c1 = calculateYIntercept(line1, line3);
    double c2 = calculateYIntercept(line1, line4);

    double c3 = calculateYIntercept(line2, line3);
    double c4 = calculateYIntercept(line2, line4);

    return line1.y >= Math.min(c1, c2) && line1.y <= Math.max(c1, c2) &&
            line2.y >= Math.min(c3, c4) && line2.y <= Math.max(c3, c4);
  }

  private static double calculateYIntercept(CGPoint point, CGPoint slopIntercept)
  {
    // Evaluates m·x + c at point.x, with m in slopIntercept.x and c in slopIntercept.y; (2,1) at x
    // = 3 gives 7.
    return (slopIntercept.x * point.x) + slopIntercept.y;
  }

  public static double returnValueBasedOnLanguage(String source, AppSettings mAppSettings){

    NumberFormat numberFormat = NumberFormat.getInstance(mAppSettings.getLocale());

    Number num = null;
    try {


      // Text with a dot is parsed locale-independently by Double.parseDouble; anything else, e.g.
      // "1,5" under a comma-decimal locale, goes through the locale NumberFormat, and a
      // ParseException yields 0.
      if(source.contains(".")){
        return Double.parseDouble(source);
      }

      num = numberFormat.parse(source);

    } catch (ParseException e) {
      e.printStackTrace();
    }

    return num != null ? num.doubleValue() : 0;

  }

  public static double calculateArea(ItemCalculator itemCalculator,AppSettings mAppSettings) {
    // Width and height are parsed with the unit formatter and unit-converted, quantity is only
    // formatted and reparsed; the product is 0 whenever any factor is at or below zero.
    return (convertValue(numberConvertor(itemCalculator.getWidth(),mAppSettings), false,mAppSettings)) *
            (convertValue(( numberConvertor(itemCalculator.getHeight(),mAppSettings)), false,mAppSettings)) *
            (returnValueBasedOnLanguage(formatValue(itemCalculator.getQuantity(), false,mAppSettings), mAppSettings));
  }

  public static double convertValue(double number, boolean isPdf,AppSettings mAppSettings) {
    // The round trip through formatValue and returnValueBasedOnLanguage rounds the converted value
    // to what the unit formatter prints and turns values at or below zero into 0.
    return returnValueBasedOnLanguage(formatValue(mAppSettings.getUnit().fromValue(number), isPdf,mAppSettings), mAppSettings);
  }

  public static double convertDouble(Object v){

    // Only Long is converted; Integer, Double, null and anything else give -1.
    if(v instanceof Long){
      Long s = (Long)v;
      return s.doubleValue();
    }

    return -1;
  }

  public static String formatValue(double number, boolean isForPdf,AppSettings mAppSettings) {
    if (number > 0) {
      return mAppSettings.getUnitFormatter().format(number);
    }
    return  "0";
  }

  public static String formatValue(double number,  AppSettings mAppSettings) {

    NumberFormat format = NumberFormat.getInstance(mAppSettings.getLocale());

    // No grouping and at least one integer digit, so 0.5 prints with its leading zero and 1234.5
    // without thousands separators.
    format.setMaximumFractionDigits(mAppSettings.getDecimalPlaces());
    format.setGroupingUsed( false);
    format.setMinimumIntegerDigits( 1 );

   return  format.format(number);
  }


  public static double numberConvertor(String number, AppSettings mAppSettings) {

    Number num = null;
    try {
      num = mAppSettings.getUnitFormatter().parse(number);
    } catch (ParseException e) {
      Log.e("ClaculatorListAdapter", "ParseException ", e);
    }
    // Unparseable text gives 0 after logging.
    return num != null ? num.doubleValue() : 0;
  }

  public static String StringFromCGPoint(CGPoint point)
  {
    // %f prints six decimals with the default locale's separator, e.g. (1.000000,2.000000); the
    // vector form uses braces.
    return String.format(Locale.getDefault(), "(%f,%f)", point.x, point.y);
  }

  public static String StringFromCGVector(CGVector vector)
  {
    return String.format(Locale.getDefault(), "{%f,%f}", vector.dx, vector.dy);
  }


  /**
   * Gives the same point as CGPointLineLineIntersection, with the determinant's sign flipped in
   * numerators and denominator alike, but only an exactly zero determinant counts as parallel.
   */
  public static CGPoint PointLineLineIntersection(CGPoint Point1, CGVector Vector1, CGPoint Point2, CGVector Vector2)
  {
    double a1 = Vector1.dy;
    double b1 = Vector1.dx;
    double c1 = Vector1.dy * Point1.x- Vector1.dx * Point1.y;

    double a2 = Vector2.dy;
    double b2 = Vector2.dx;
    double c2 = Vector2.dy * Point2.x - Vector2.dx * Point2.y;

    double det = a2 * b1 - a1 * b2;

    if(det == 0)
      return Point1;

    return new CGPoint((float) ((b1 * c2 - b2 * c1) / det), (float) ((a1 * c2 - a2 * c1) / det));
  }

}
