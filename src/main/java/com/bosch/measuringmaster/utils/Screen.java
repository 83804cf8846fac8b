package com.bosch.measuringmaster.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.bosch.measuringmaster.model.CGPoint;
import com.bosch.measuringmaster.model.HighlighterModel;
import com.bosch.measuringmaster.model.PointModel;

/**
 * This is a tool class used to convert pixels to dip,or dip to pixels. It is easy to develop the
 * application, because we set the view size by pixel in program. But when the project will run
 * in other devices, we want the view keep its size, so we must convert the pixels in dip. After that,
 * the views could keep their size.
 * 
 */
public final class Screen {

	/**
	 * Convert the dp to px values, with screen densities taken into account.
	 *
	 * @param dp Dimension in {@code dp} units.
	 * @return Corresponding pixel value.
	 */
	public static int dip2px(float dp) {
		// Uses the system display metrics, not a context's, and truncates the result. For example,
		// 10 dp at density 2.75 gives 27.
		final float scale = Resources.getSystem().getDisplayMetrics().density;
		return (int) (dp * scale);
	}

	/**
	 * Convert the px to dp values, with screen densities taken into account.
	 *
	 * @param px Dimension in {@code px} units.
	 * @return Corresponding dp value.
	 */
	public static float px2dip(int px) {
		return px / Resources.getSystem().getDisplayMetrics().density;
	}

	/**
	 * Convert density independent unit to pixel size dependent on device
	 * resolution.
	 *
	 * @param dip DIP value
	 * @return Conversion result.
	 */
	public static int dpToPx(float dip) {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		// Scales by the physical x dpi instead of the density bucket, so the result can differ
		// from dip2px. With xdpi 320, 10 dip gives 20 px.
		return Math.round((dip * (metrics.xdpi / (float)DisplayMetrics.DENSITY_DEFAULT)));
	}

	/**
	 * Convert increased pixel size to density independent unit.
	 *
	 * @param px Pixel value
	 * @return Conversion result.
	 */
	public static int pxToDp(int px) {
		DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
		return Math.round((px / (metrics.xdpi / (float)DisplayMetrics.DENSITY_DEFAULT)));
	}

	/**
	 * Given two points calculate the distance between them.
	 * 
	 * @param p1 Point 1
	 * @param p2 Point 2
	 * @return Distance
	 */
	public static double getDistance(CGPoint p1, CGPoint p2) {
		// A null point yields Integer.MAX_VALUE, so callers looking for the nearest point never
		// pick it.
		if (p1 == null || p2 == null) {
			return Integer.MAX_VALUE;
		}
		return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
	}

	/**
	 * Given two points calculate the angle between them.
	 * 
	 * @param p1 Starting point
	 * @param p2 Ending point
	 * @param signed Signed
	 * @return Signed angle
	 */
	public static float getAngleBetweenPoints(CGPoint p1, CGPoint p2, boolean signed) {
		if (p1 == null || p2 == null) {
			return 0.0f;
		}

		// This is the angle of the vector from p2 to p1. The unsigned form maps (-180, 0) to (180,
		// 360).
		float signedAngle = (float) Math.toDegrees(Math.atan2(p1.y - p2.y, p1.x - p2.x));
		if (signed) {
			return signedAngle;
		}
		else {
			if (signedAngle < 0) {
				return signedAngle + 360;
			} else {
				return signedAngle;
			}
		}
	}

	/**
	 * Computes the centroid of a closed polygon, given the coordinates of its
	 * vertices in order.
	 *
	 * @param xs Array of x-coords
	 * @param ys Array of y-coords
	 * @return Centroid
	 */
	public static CGPoint computePolygonCentroid(double[] xs, double[] ys) {
		double cx = 0;
		double cy = 0;
		// Six times the signed area is the centroid denominator. A zero-area polygon gives NaN or
		// infinite coordinates.
		double ar = computePolygonArea(xs, ys) * 6;
		int len = xs.length;
		double factor;
		for (int i = 0; i < len - 1; ++i) {
			factor = (xs[i] * ys[i + 1] - xs[i + 1] * ys[i]);
			cx += (xs[i] + xs[i + 1]) * factor;
			cy += (ys[i] + ys[i + 1]) * factor;
		}
		// Closing edge from the last vertex back to the first. An empty array throws an exception
		// here.
		factor = (xs[len - 1] * ys[0] - xs[0] * ys[len - 1]);
		cx += (xs[len - 1] + xs[0]) * factor;
		cy += (ys[len - 1] + ys[0]) * factor;
		return new CGPoint((float) (cx / ar), (float) (cy / ar));
	}

	/**
	 * Computes the signed area of a closed polygon by summing the 2D cross
	 * products of adjacent vertices (shoelace formula).
	 *
	 * @param xs Array of x-coords
	 * @param ys Array of y-coords
	 * @return Float value of area, in screen units
	 */
	public static double computePolygonArea(double[] xs, double[] ys) {
		int size = xs.length;
		double signedArea = 0;
		// Needs at least one vertex. The vertices may wind either way, and clockwise order gives a
		// negative area.
		int aiMinus = size - 1;
		int aiPlus = 1;
		for (int ai = 0; ai < aiMinus; aiPlus++, ai++) {
			double ax1 = xs[ai];
			double ay1 = ys[ai];

			double ax2 = xs[aiPlus];
			double ay2 = ys[aiPlus];
			signedArea += ax1 * ay2 - ax2 * ay1;
		}

		double ax1 = xs[aiMinus];
		double ay1 = ys[aiMinus];
		double ax2 = xs[0];
		double ay2 = ys[0];
		signedArea += ax1 * ay2 - ax2 * ay1; // ai = last; ai + 1 = 0....
		signedArea /= 2.0;
		return signedArea;
	}

	/**
	 * Calculates the midpoint of the line from the given two points
	 *
	 * @param p1
	 * @param p2
	 * @return midpoint
	 */
	public static CGPoint getLineMidpoint(CGPoint p1, CGPoint p2) {
		return new CGPoint((p1.x + p2.x) / 2, (p1.y + p2.y) / 2);
	}

	/**
	 * Calculates the centroid using the computePolygonCentroid function.
	 * 
	 * @param corner1
	 * @param corner2
	 * @param corner3
	 * @param corner4
	 * @return centroid
	 */
	public static CGPoint getRectangleMidPoint(PointModel corner1, PointModel corner2,
	    										PointModel corner3, PointModel corner4) {
		double[] xs = new double[4];
		double[] ys = new double[4];

		// If any corner is null, all coordinates stay 0. The zero area then makes the centroid
		// NaN.
		if(corner1 != null && corner2 != null && corner3 != null && corner4 != null) {
			xs[0] = corner1.getX();
			xs[1] = corner2.getX();
			// Corners 4 and 3 are swapped so that the vertices go around the rectangle in order
			// rather than crossing it.
			xs[2] = corner4.getX();
			xs[3] = corner3.getX();

			ys[0] = corner1.getY();
			ys[1] = corner2.getY();
			ys[2] = corner4.getY();
			ys[3] = corner3.getY();
		}
		
		return computePolygonCentroid(xs, ys);
	}

	/**
	 * Calculates the angle mid point for the given three points
	 * 
	 * @param corner1
	 * @param startPoint
	 * @param endPoint
	 * @return
	 */
	public static CGPoint getAngleMidPoint(PointModel corner1, PointModel startPoint, PointModel endPoint){
		
		double angle1 = Math.atan2(corner1.getY() - startPoint.getY(), corner1.getX()
				- startPoint.getX());
		double angle2 = Math.atan2(endPoint.getY() - startPoint.getY(), endPoint.getX()
				- startPoint.getX());

		// The result is the midpoint of two points 100 units along each ray from startPoint. It
		// lies on the bisector unless the rays are opposite.
		CGPoint linePoint = startPoint.getPosition();
		// semi-arbitrary length, so that it's along the same line as the angle
		// but new point needs to be created for line midpoint calculations
		// to work
		CGPoint linePoint1 = new CGPoint((float) (linePoint.x + 100 * Math.cos(angle1)),
		    (float) (linePoint.y + (100 * Math.sin(angle1))));
		CGPoint linePoint2 = new CGPoint((float) (linePoint.x + 100 * Math.cos(angle2)),
		    (float) (linePoint.y + (100 * Math.sin(angle2))));
		
		return getLineMidpoint(linePoint1, linePoint2); 
	}

	/**
	 * Calculates the highlighter mid point, which is practically the
	 * middle point in the set of points used to make a highlighter.
	 *
	 * @param highlighter
	 * @return
	 */
	public static CGPoint getHighlighterMidPoint(HighlighterModel highlighter){
		if(highlighter.getHighlighterPoints().size() > 0) {
			// Returns the middle stored point (for example, index 2 of 5). The start and end
			// points are used only when the list is empty.
			int midPointIndex = highlighter.getHighlighterPoints().size() / 2;
			return highlighter.getHighlighterPoints().get(midPointIndex).getPosition();
		}
		return getLineMidpoint(highlighter.getStartPoint().getPosition(), highlighter.getEndPoint().getPosition());
	}
	
	/** Convert the dp to px values, with screen densities taken into account.. */
	public static float dpToPixel(Context context, int dp) {
		if(dp == 0)
			return 0;
		if(context == null)
			return dp;
		else
			return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Use this method to create a parallel line segment of the given factor. This method
	 * requires the line segment points, i.e., two points and a distance factor(positive or
	 * negative value) that the new line will have from the actual line segment.
	 * @param i_PointO Start point of the line.
	 * @param i_PointT End point of the line.
	 * @param i_Offset Integer Value(Positive,negative)
	 * @return CGPoint[] Array containing the two points for the new parallel segment
	 */
	public static CGPoint[] createParallelLineSegment(CGPoint i_PointO, CGPoint i_PointT, float i_Offset) {
		float PL = (float) getDistance(i_PointO, i_PointT);
		// The offset is widened by 5 and applied along the normal (dy, -dx) divided by the length.
		// Equal points make the length 0 and give NaN. The results are truncated to int.
		float newXPoint1 = i_PointO.x + ((i_PointT.y - i_PointO.y)* (i_Offset + 5.0f)/ PL);
		float newXPoint2 = i_PointT.x + ((i_PointT.y - i_PointO.y)* (i_Offset + 5.0f)/ PL);
		float newYPoint1 = i_PointO.y + ((i_PointO.x - i_PointT.x)* (i_Offset + 5.0f)/ PL);
		float newYPoint2 = i_PointT.y + ((i_PointO.x - i_PointT.x)* (i_Offset + 5.0f)/ PL);
		return new CGPoint[]{ new CGPoint((int) newXPoint1, (int) newYPoint1), new CGPoint((int) newXPoint2, (int) newYPoint2) };
	}
}
