/*
 * Looks up walls and groups them through a graph of MeshNode objects built from wall endpoints.
 * roomDetection and wallDetection each link every wall's two end nodes both ways, start a Mesh
 * from each node not yet used in one and walk its facets, then clear the links, so each call
 * builds the graph anew. roomDetection turns each facet into a RoomModel; wallDetection sorts both
 * side lines of each facet wall by whether they lie inside the facet's bounding box, then refines
 * the two lists with the two private helpers. wallBetweenPoints maps each pair of neighbouring
 * facet points back to a wall.
 */
package com.bosch.measuringmaster.model;

import android.graphics.Path;
import android.graphics.RectF;

import com.bosch.measuringmaster.utils.MathUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Class contains functions about walls most of them based on the MeshNode class
 */
public class WallsContainer
{

	private final HashMap<String, WallModel> allWalls;
	private final List<WallModel> insertWalls;

	public WallsContainer(HashMap<String, WallModel> allWalls, List<WallModel> insertWalls)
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
		if (insertWalls != null)
		{
			if (insertWalls.size() > 0)
			{
				for (final WallModel roomWallModel : insertWalls)
				{
					// Unlike the lookup in a list that allows no nulls, null entries here are
					// skipped instead of throwing.
					if (roomWallModel != null)
					{
						if (roomWallModel.getIdentifier().equals(wall))
						{
							return roomWallModel;
						}
					}
				}
			}
		}
		return allWalls.get(wall);
	}

	/**
	 * An empty wall map gives an empty list, not null.
	 */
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
			n1.addConnectedNode(n2, w);
			n2.addConnectedNode(n1, w);
		}

		for (final MeshNode n : mNodes.values())
		{
			//If the detected mesh node is already in a Mesh continue with the next one
			if (n.isUsedInMesh())
			{
				continue;
			}
			//Establish a mesh with the found node (n)
			final Mesh m = Mesh.meshWithStartNode(n);
			if (m == null)
			{
				continue;
			}
			final ArrayList<MeshFacet> facets = m.findAllFacets();
			for (final MeshFacet f : facets)
			{
				// Each facet becomes one room built from its points, this container for wall
				// lookups and the facet's unused walls.
				final RoomModel r = RoomModel.createWithPoints(f.getPoints(), this, f.getUnusedWalls());
				//Add Room to foundRooms collection
				foundRooms.add(r);
			}
		}
		
		// Links are cleared only after every facet is read, since the meshes walk them.
		for (final MeshNode n : mNodes.values())
		{
			n.clearConnectedNodes();
		}
		mNodes.clear();

		return foundRooms;
	}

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

	/**
	 * Returns null when there are no walls, otherwise a map with the keys externalWall and
	 * interiorWalls; a wall found in several facets is sorted once per facet.
	 */
	public HashMap<String, ArrayList<AddExteriorOrInteriorWall>> wallDetection()
	{

		Collection<WallModel> walls = allWalls.values();
		//Uses the bounds of each facet path to sort the wall sides into candidate lists

		int i;

		if (walls.size() <= 0)
		{
			return null;
		}
		ArrayList<AddExteriorOrInteriorWall> OutsideWallCandidateList1 = new ArrayList<AddExteriorOrInteriorWall>();
		ArrayList<AddExteriorOrInteriorWall> InsideWallCandidateList2 = new ArrayList<AddExteriorOrInteriorWall>();
		final HashMap<String, MeshNode> mNodes = new HashMap<String, MeshNode>();
		for (final WallModel w : allWalls.values())
		{
			w.drawWallFillPath(null, null);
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
			n1.addConnectedNode(n2, w);
			n2.addConnectedNode(n1, w);
		}

		for (final MeshNode n : mNodes.values())
		{
			//If the detected mesh node is already in a Mesh continue with the next one
			if (n.isUsedInMesh())
			{
				continue;
			}
			//Establish a mesh with the found node (n)
			final Mesh m = Mesh.meshWithStartNode(n);
			if (m == null)
			{
				continue;
			}
			final ArrayList<MeshFacet> facets = m.findAllFacets();
			for (final MeshFacet f : facets)
			{
				// The modulo wraps the last point to the first: with 4 points, i = 3 pairs point 3
				// with point 0, closing the ring.
				int nvert = f.getPoints().size();
				Path path = new Path();
				for (i = 0; i < f.getPoints().size(); i++)
				{
					WallModel wallModel = wallBetweenPoints(f.getPoints().get(i), f.getPoints().get((i + 1) % nvert));
					if (wallModel == null)
					{
						continue;
					}
					// Each wall is drawn as its own subpath, so the bounds computed below span all
					// the wall end positions of the facet.
					path.moveTo(wallModel.getStartPoint().getPosition().x, wallModel.getStartPoint().getPosition().y);
					path.lineTo(wallModel.getEndPoint().getPosition().x, wallModel.getEndPoint().getPosition().y);
					
				}
				path.close();
				RectF bounds = new RectF();
				path.computeBounds(bounds, true);
				for (i = 0; i < f.getPoints().size(); i++)
				{
					WallModel wallModel = wallBetweenPoints(f.getPoints().get(i), f.getPoints().get((i + 1) % nvert));
					if (wallModel == null)
					{
						continue;
					}

					// The four branches come down to one rule per side line: both ends inside the
					// bounds puts it in the first list, otherwise in the second. With bounds left
					// 0, top 0, right 100, bottom 50, a side from (10,5) to (90,5) goes to the
					// first list and one from (10,-5) to (90,-5) to the second, since -5 is above
					// the top edge.
					if (bounds.contains(wallModel.getPs1().x, wallModel.getPs1().y) && 
					bounds.contains(wallModel.getPe1().x, wallModel.getPe1().y))
					{
						AddExteriorOrInteriorWall Side1Wall = new AddExteriorOrInteriorWall();
						Side1Wall.setEndPoint(wallModel.getPe1());
						Side1Wall.setStartPoint(wallModel.getPs1());
						Side1Wall.setWall(wallModel);
						OutsideWallCandidateList1.add(Side1Wall);

						if (bounds.contains(wallModel.getPs2().x, wallModel.getPs2().y) && 
						bounds.contains(wallModel.getPe2().x, wallModel.getPe2().y))
						{
							AddExteriorOrInteriorWall Side2Wall = new AddExteriorOrInteriorWall();
							Side2Wall.setEndPoint(wallModel.getPe2());
							Side2Wall.setStartPoint(wallModel.getPs2());
							Side2Wall.setWall(wallModel);
							OutsideWallCandidateList1.add(Side2Wall);
						}
						else
						{
							AddExteriorOrInteriorWall Side2Wall = new AddExteriorOrInteriorWall();
							Side2Wall.setEndPoint(wallModel.getPe2());
							Side2Wall.setStartPoint(wallModel.getPs2());
							Side2Wall.setWall(wallModel);
							InsideWallCandidateList2.add(Side2Wall);
						}
					}
					else
					{
						AddExteriorOrInteriorWall Side1Wall = new AddExteriorOrInteriorWall();
						Side1Wall.setEndPoint(wallModel.getPe1());
						Side1Wall.setStartPoint(wallModel.getPs1());
						Side1Wall.setWall(wallModel);
						InsideWallCandidateList2.add(Side1Wall);

						if (bounds.contains(wallModel.getPs2().x, wallModel.getPs2().y) && 
						bounds.contains(wallModel.getPe2().x, wallModel.getPe2().y))
						{
							AddExteriorOrInteriorWall Side2Wall = new AddExteriorOrInteriorWall();
							Side2Wall.setEndPoint(wallModel.getPe2());
							Side2Wall.setStartPoint(wallModel.getPs2());
							Side2Wall.setWall(wallModel);
							OutsideWallCandidateList1.add(Side2Wall);
						}
						else
						{
							AddExteriorOrInteriorWall Side2Wall = new AddExteriorOrInteriorWall();
							Side2Wall.setEndPoint(wallModel.getPe2());
							Side2Wall.setStartPoint(wallModel.getPs2());
							Side2Wall.setWall(wallModel);
							InsideWallCandidateList2.add(Side2Wall);
						}
					}
				}
			}
		}
		for (final MeshNode n : mNodes.values())
		{
			n.clearConnectedNodes();
		}
		mNodes.clear();

		ArrayList<AddExteriorOrInteriorWall> InsideWallCandidateList1 = new ArrayList<AddExteriorOrInteriorWall>();
		// A second-list side whose start and end are the same CGPoint objects as those of a
		// first-list side is added to the first list and taken out of the second.
		if (InsideWallCandidateList2.size() > 0 && OutsideWallCandidateList1.size() > 0)
		{
			for (int k = 0; k < OutsideWallCandidateList1.size(); k++)
			{
				for (int k1 = 0; k1 < InsideWallCandidateList2.size(); k1++)
				{
					if (OutsideWallCandidateList1.get(k).getStartPoint() == InsideWallCandidateList2.get(k1).getStartPoint()
							&& OutsideWallCandidateList1.get(k).getEndPoint() == InsideWallCandidateList2.get(k1).getEndPoint())
					{
						OutsideWallCandidateList1.add(InsideWallCandidateList2.get(k1));

						InsideWallCandidateList2.remove(InsideWallCandidateList2.get(k1));
					}
				}
			}
		}

		if (InsideWallCandidateList2.size() > 0)
		{
			// contains relies on AddExteriorOrInteriorWall.equals, so what counts as the same side
			// depends on that method.
			for (int k = 0; k < InsideWallCandidateList2.size(); k++)
			{
				//Remove Same Wall that found in Outside wall list
				if (!OutsideWallCandidateList1.contains(InsideWallCandidateList2.get(k)))
				{
					InsideWallCandidateList1.add(InsideWallCandidateList2.get(k));
				}
			}
		}

		// The four steps trace as: inner sides plus outer sides with an end within 10 of them;
		// outer sides not in that result; that result again plus those remaining sides near it;
		// and last, remaining sides not in the third list.
		ArrayList<AddExteriorOrInteriorWall> connectedWallCandidateList = filterMismatchInteriorAndExteriorPoints(InsideWallCandidateList1, OutsideWallCandidateList1);
		
		ArrayList<AddExteriorOrInteriorWall> remainingWallCandidateList = removingDuplicateInteriorAndExteriorPoints(connectedWallCandidateList, OutsideWallCandidateList1);
		
		ArrayList<AddExteriorOrInteriorWall> remainingOutsideWallCandidateList1 = filterMismatchInteriorAndExteriorPoints(connectedWallCandidateList, remainingWallCandidateList);
		
		InsideWallCandidateList1 = removingDuplicateInteriorAndExteriorPoints(remainingOutsideWallCandidateList1, remainingWallCandidateList);
		
		HashMap<String, ArrayList<AddExteriorOrInteriorWall>> hashMap = new HashMap<String, ArrayList<AddExteriorOrInteriorWall>>();
		hashMap.put("externalWall", remainingOutsideWallCandidateList1);
		hashMap.put("interiorWalls", InsideWallCandidateList1);
		
		return hashMap;
	}
	
	/**
	 * Returns a copy of the first list extended by every wall of the second list that has an end
	 * within 10 of an end of a wall in the first list (added once per matching pair).
	 */
	private ArrayList<AddExteriorOrInteriorWall> filterMismatchInteriorAndExteriorPoints(ArrayList<AddExteriorOrInteriorWall> wallCandidateList, ArrayList<AddExteriorOrInteriorWall> connectedWallCandidateList)
	{
		// Copying first leaves the caller's list unchanged; the distance test includes exactly 10,
		// and any of the four end pairings is enough.
		ArrayList<AddExteriorOrInteriorWall> reducedOutsideWallCandidateList = new ArrayList<AddExteriorOrInteriorWall>(wallCandidateList);
		
		if (wallCandidateList.size() > 0 && connectedWallCandidateList.size() > 0)
		{
			for (int k = 0; k < wallCandidateList.size(); k++)
			{
				AddExteriorOrInteriorWall wall1 = wallCandidateList.get(k);
				CGPoint startPoint = wall1.getStartPoint();
				CGPoint endPoint = wall1.getEndPoint();
				
				for (int k1 = 0; k1 < connectedWallCandidateList.size(); k1++)
				{
					AddExteriorOrInteriorWall wall2 = connectedWallCandidateList.get(k1);
					CGPoint startPoint1 = wall2.getStartPoint();
					CGPoint endPoint2 = wall2.getEndPoint();
					
					if (MathUtils.DistanceBetweenPoints(startPoint1, startPoint) <= 10.0
							|| MathUtils.DistanceBetweenPoints(endPoint2, startPoint) <= 10.0
							|| MathUtils.DistanceBetweenPoints(startPoint1, endPoint) <= 10.0
							|| MathUtils.DistanceBetweenPoints(endPoint2, endPoint) <= 10.0)
					{
						reducedOutsideWallCandidateList.add(wall2);
					}
				}
			}
		}
		return reducedOutsideWallCandidateList;
	}
	
	/**
	 * Returns, in order, the items of the second list that the first does not contain, leaving
	 * both unchanged; for example, a first list of a and b and a second of b and c gives c.
	 */
	private ArrayList<AddExteriorOrInteriorWall> removingDuplicateInteriorAndExteriorPoints(ArrayList<AddExteriorOrInteriorWall> OutsideWallCandidateList1, ArrayList<AddExteriorOrInteriorWall> InsideWallCandidateList1)
	{	
		int k;
						
		ArrayList<AddExteriorOrInteriorWall> remainingInsideWallCandidateList1 = new ArrayList<AddExteriorOrInteriorWall>();
				
		if (InsideWallCandidateList1.size() > 0)
		{
			for (k = 0; k < InsideWallCandidateList1.size(); k++)
			{
				if (!OutsideWallCandidateList1.contains(InsideWallCandidateList1.get(k)))
				{
					remainingInsideWallCandidateList1.add(InsideWallCandidateList1.get(k));
				}
			}
		}
		
		return remainingInsideWallCandidateList1;
	}
}
