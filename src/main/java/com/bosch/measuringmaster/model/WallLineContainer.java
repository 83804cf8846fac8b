/*
 * Finds walls by identifier, first among inserted walls and then in a map of all walls, and links
 * wall endpoints into MeshNode objects. roomDetection builds those links for every wall, clears
 * them again and returns the list it created; wallBetweenPoints uses the lookup to find a wall
 * shared by two points.
 */
package com.bosch.measuringmaster.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Class contains functions about walls most of them based on the MeshNode class
 */
public class WallLineContainer
{

	private final HashMap<String, WallModel> allWalls;
	private final List<WallModel> insertWalls;

	/**
	 * Keeps the caller's map and list themselves, so later changes by the caller are seen by every
	 * lookup.
	 */
	public WallLineContainer(HashMap<String, WallModel> allWalls, List<WallModel> insertWalls)
	{
		this.allWalls = allWalls;
		this.insertWalls = insertWalls;
	}

	/**
	 * Returns the wall with the given identifier. Inserted walls are checked first,
	 * otherwise the wall is taken from all walls.
	 */
	public WallModel getWallWithIdentifier(String wall)
	{
		// A null or empty insert list is skipped and the lookup goes straight to the map.
		if (insertWalls != null)
		{
			if (insertWalls.size() > 0)
			{
				for (final WallModel roomWallModel : insertWalls)
				{
					if (roomWallModel.getIdentifier().equals(wall))
					{
						return roomWallModel;
					}
				}
			}
		}
		// HashMap.get gives null when no wall is stored under that identifier.
		return allWalls.get(wall);
	}

	public List<RoomModel> roomDetection()
	{
		Collection<WallModel> walls = allWalls.values();
		List<RoomModel> foundRooms = new ArrayList<RoomModel>();
		if (walls.size() <= 0)
		{
			return foundRooms;
		}
		final HashMap<String, MeshNode> mNodes = new HashMap<String, MeshNode>();
		for (final WallModel w : allWalls.values())
		{
			w.drawWallFillPath(null, null);
			// Looking the node up by point identifier first lets walls that meet at one point
			// share its node; only when none is found does meshNodeWithPoint make one, with the
			// map passed in.
			MeshNode n1 = mNodes.get(w.getStartPoint().getIdentifier());
			if (n1 == null)
			{
				n1 = MeshNode.meshNodeWithPoint(w.getStartPoint(), mNodes);
			}
			MeshNode n2 = mNodes.get(w.getEndPoint().getIdentifier());
			if (n2 == null)
			{
				n2 = MeshNode.meshNodeWithPoint(w.getEndPoint(), mNodes);
			}
			// Links are made in both directions, each carrying the wall, so the node graph has no
			// direction.
			n1.addConnectedNode(n2, w);
			n2.addConnectedNode(n1, w);
		}

		// Clearing every node's links after use stops the nodes from keeping each other and the
		// walls alive once the map is emptied.
		for (final MeshNode n : mNodes.values())
		{
			n.clearConnectedNodes();
		}
		mNodes.clear();
		return foundRooms;
	}

	/**
	 * Returns the first wall whose identifier is listed by both points and that can be resolved;
	 * for example, p1 with walls a and b and p2 with b and c gives wall b, and no shared,
	 * resolvable identifier gives null.
	 */
	public WallModel wallBetweenPoints(PointModel p1, PointModel p2)
	{
		for (String w1 : p1.getWallIdentifiers())
		{
			if (p2.getWallIdentifiers().contains(w1))
			{
				WallModel wM = getWallWithIdentifier(w1);
				if (wM != null)
				{
					return wM;
				}
			}
		}
		return null;
	}
}
