/*
 * Pairs a wall with one of its points and keeps two CGPoint objects, a corner and a text position,
 * that stay the same instances for the object's whole life. Equality compares the wall and point
 * by reference, and useStartAngle tells whether the stored point is the wall's start point.
 */
package com.bosch.measuringmaster.model;

public class WallAngleModel
{
	private WallModel			wall	= null;
	private PointModel			point	= null;
	private final CGPoint		corner	= new CGPoint();
	private final CGPoint		textPos	= new CGPoint();

	public void clear()
	{
		wall = null;
		point = null;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == this)
		{
			return true;
		}
		if (o instanceof WallAngleModel)
		{
			WallAngleModel angle = (WallAngleModel) o;
			return (angle.wall == wall && angle.point == point);
		}
		return false;
	}

	/** @return the corner */
	public CGPoint getCorner()
	{
		return corner;
	}

	/** @return the point */
	public PointModel getPoint()
	{
		return point;
	}

	/** @return the textPos */
	public CGPoint getTextPos()
	{
		return textPos;
	}

	/** @return the wall */
	public WallModel getWall()
	{
		return wall;
	}

	public void set(WallModel wallModel, PointModel pointModel)
	{
		wall = wallModel;
		point = pointModel;
	}

	/**
	 * Needs set to have been called with a wall first, since a null wall throws a
	 * NullPointerException here; the check is by reference, so an equal but distinct point gives
	 * false.
	 */
	public boolean useStartAngle()
	{
		return (wall.getStartPoint() == point);
	}
}
