package com.bosch.measuringmaster.model;

import com.bosch.measuringmaster.utils.MathUtils;

import java.util.ArrayList;
import java.util.List;

public class MeshFacet
{
    private ArrayList<PointModel> points;
    private ArrayList<MeshNode> nodes = new ArrayList<>();
    private ArrayList<WallModel> unusedWalls;

    /**
     * Returns null when no new cycle can be closed from startNode; on success every facet node's
     * facet count has been raised by one.
     */
    public static MeshFacet meshFacetWithStartNode(MeshNode startNode, List<MeshFacet> existingFacets, ArrayList<WallModel> walls)
    {
        MeshFacet facet = new MeshFacet();
        
        if (!facet.findFacetWithNode(startNode, null, existingFacets)) {
            return null;
        }
        
        // Determine bounding points for this facet
        ArrayList<PointModel> tmpPoints = new ArrayList<>();
        
        for (MeshNode node : facet.nodes) {
            tmpPoints.add(node.getPoint());
        }
        
        facet.points = tmpPoints;
        
        // Find all unused walls for this facet to check for disturbing elements
        ArrayList<WallModel> tmpWalls = new ArrayList<>();
        
        for (WallModel wall : walls) {
            // A wall counts as disturbing only when both ends lie inside or on the facet outline.
            if (isPointInside(wall.getStartPosition(), facet.nodes) && isPointInside(wall.getEndPosition(), facet.nodes)) {
                tmpWalls.add(wall);
            }
        }
        
        facet.unusedWalls = tmpWalls;
        return facet;
    }
    
    // Sums the cross products of consecutive node positions. If the sum is bigger than 0 the nodes
    // are in clockwise order.
    private static boolean areNodesClockwise(List<MeshNode> nodes)
    {
        double sum = 0;
        int n = nodes.size();
        
        for (int i = 0; i < n; i++) {
            CGPoint p1 = nodes.get(i).getPoint().getPosition();
            // The modulo wraps the last node back to the first, closing the polygon.
            CGPoint p2 = nodes.get((i + 1) % n).getPoint().getPosition();
            
            sum += p1.x * p2.y - p2.x * p1.y;
        }
        
        return sum > 0;
    }
    
    // Checks wether a row of nodes contains other nodes building a facet.
    //
    // Checking is done as follows:
    // for each node in nodes:
    //   for each connected node to that node:
    //     if the connected node is -not- part of the current facet:
    //       check if the connected node is inside the current facet using a ray trace algorithm
    //       (see point method below)
    //       if the point is inside, the facet below the given nodes contains other facets and thus returns YES.
    // if no single point got matched, the facet will not contain other facets and thus returns NO.
    private static boolean facetConainsOtherFacets(List<MeshNode> nodes)
    {
        boolean mainFacetClockwise = areNodesClockwise(nodes);
        int n = nodes.size();
        
        for (int index = 0; index < n; index++) {
            MeshNode node = nodes.get(index);
            
            // A node with only two connections has just its two facet edges, so it cannot carry a
            // chord or an inner link.
            if (node.getConnectedNodes().size() > 2) {
                for (MeshNode connectedNode : node.getConnectedNodes().values()) {
                    int index2 = nodes.indexOf(connectedNode);
                    
                    if (index2 != -1) {
                        // Check if we need to check all facets from this node.
                        if (index2 < index || (index2 + 1) % n == index) {
                            continue;
                        }
                        // The edge to the next node is a facet edge, not a chord.
                        if ((index + 1) % n == index2) {
                            continue;
                        }
                        
                        // Create 2 facets and check if they are in clockwise order
                        List<MeshNode> facet1 = nodes.subList(0, index + 1);
                        // Copied because subList is a view; adding to it directly would alter the
                        // backing list.
                        List<MeshNode> facet2 = new ArrayList<>(facet1);
                        List<MeshNode> facet3 = nodes.subList(index2, n);
                        facet2.addAll(facet3);
                        
                        // If the facets are not in the same order (clockwise or counter-clockwise),
                        // they build an outer hull and we can safely leave this validation to the next level.
                        if (mainFacetClockwise != areNodesClockwise(facet2)) {
                            continue;
                        }
                        
                        // Check if the skipped point (node.next) of the facet is inside the reconstructed
                        // polygon. If the point is outside, we detected a sub facet.
                        MeshNode nextNode = nodes.get((index + 1) % nodes.size());
                        
                        if (!isPointInside(nextNode.getPoint().getPosition(), facet2)) {
                            return true;
                        }
                        
                        // If the point is inside of the reconstructed polygon continue validation.
                        continue;
                    }
                    
                    // If there is a connection to this node from somewhere inside the current facet,
                    // we also need to validate it.
                    if (isPointInside(connectedNode.getPoint().getPosition(), nodes)) {
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    // Checks wether the given nodes already appear in an other facet. This is the case if every one of the nodes
    // parameter matches the node in the other polygons node array.
    private static boolean facetWithNodesExistsAlready(List<MeshNode> nodes, List<MeshFacet> facets)
    {
        for (MeshFacet facet : facets) {
            // Matching ignores order and starting node, so the same cycle traversed differently is
            // recognised.
            if (isLikeArray(facet.getNodes(), nodes)) {
                return true;
            }
        }
        
        return false;
    }

    // Check if the array contains the same objects as an other one.
    private static boolean isLikeArray(ArrayList<MeshNode> array1, List<MeshNode> array2)
    {
        // Equal sizes plus containment suffice because a cycle from findFacetWithNode never
        // repeats a node.
        if (array1.size() != array2.size()) {
            return false;
        }
        
        for (Object object : array1) {
            if (!array2.contains(object)) {
                return false;
            }
        }
        
        return true;
    }
    
    // Checks wether a point is inside a polygon. It performs a simple ray casting algorithm.
    //
    // Algorithm:
    // for every polygon point i of polygon:
    //   firstPoint = polygon point i, secondPoint = polygon point i + 1 (wrapping around).
    //   return YES if point equals firstPoint.
    //   if point.y between first and second point:
    //     if point.x - first.x <= (second.x - first.x) * (point.y - first.y) / (second.y - first.y):
    //       inside = !inside
    // return inside.
    private static boolean isPointInside(CGPoint point, List<MeshNode> facetWithNodes)
    {
        boolean inside = false;
        
        for (int i = 0; i < facetWithNodes.size(); i++) {
            CGPoint iPoint = facetWithNodes.get(i).getPoint().getPosition();
            CGPoint jPoint = facetWithNodes.get((i + 1) % facetWithNodes.size()).getPoint().getPosition();
            
            // A point on a polygon corner counts as inside, so wall ends sitting on facet nodes
            // match.
            if (MathUtils.CGPointEqualToPoint(point, iPoint)) {
                return true;
            }
            
            // Using >= on both ends means an edge touching the ray at a vertex is counted only
            // once.
            boolean i_y_greater = iPoint.y >= point.y;
            boolean j_y_greater = jPoint.y >= point.y;
            
            if (i_y_greater != j_y_greater) {
                // Reached only when the edge crosses the point's y, so the divisor jPoint.y -
                // iPoint.y is never zero here.
                double check2 = (double) (jPoint.x - iPoint.x) * (point.y - iPoint.y) / (jPoint.y - iPoint.y);
                double check = point.x - iPoint.x;
                
                if (check <= check2) {
                    inside = !inside;
                }
            }
        }
        
        return inside;
    }
    
    public ArrayList<MeshNode> getNodes()
    {
        return nodes;
    }

    public ArrayList<PointModel> getPoints()
    {
        return points;
    }
    
    public ArrayList<WallModel> getUnusedWalls()
    {
        return unusedWalls;
    }
    
    // The facet is traversed via a simple DFS.
    // Recursively:
    // Return NO if unused connections == 0.
    // If option -previousNode- is != null, check if we end up at -previousNode- again. If we are, we have a cycle.
    // -previousNode- needs to be passed to every new recursive step. Basically it signifies from where we came from.
    //
    // Algorithm:
    // append node
    // for every connected node:
    //    if connected node isEqual -previousNode- || unused connections == 0 continue
    //    if node exists in the nodes array: mark cycle start node, return YES.
    //    else perform recursive step.
    //       if recursive step returned YES, return YES, else continue
    // remove node
    // return NO.
    private boolean findFacetWithNode(MeshNode node, MeshNode previousNode, List<MeshFacet> existingFacets)
    {
        nodes.add(node);
        
        for (MeshNode n : node.getConnectedNodes().values()) {
            // Nodes already bordering as many facets as they have connections are exhausted and
            // cannot join another facet.
            if (n == previousNode || n.getFacetCount() >= n.getConnectedNodes().size()) {
                continue;
            }
            
            int startIdx = nodes.indexOf(n);
            
            if (startIdx != -1) {
                // We came back to our starting location.
                List<MeshNode> possibleFacet = nodes.subList(startIdx, nodes.size());
                
                // Check if we find a facet that already exists or if this facet has nodes inside
                if (facetWithNodesExistsAlready(possibleFacet, existingFacets) || facetConainsOtherFacets(possibleFacet)) {
                    // A rejected cycle leaves the path intact so other neighbours can still be
                    // tried.
                    continue;
                }
                
                // Determine the correct node array
                nodes = new ArrayList<>(possibleFacet);
                
                for (MeshNode facetNode : nodes) {
                    facetNode.incFacetCount();
                }
                
                return true;
            }
            
            if (findFacetWithNode(n, node, existingFacets)) {
                return true;
            }
        }
        
        // Backtracking: the node leaves the path before the caller tries its next neighbour.
        nodes.remove(node);
        return false;
    }
}
