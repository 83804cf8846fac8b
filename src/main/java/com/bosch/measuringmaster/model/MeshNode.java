/*
 * Holds one point of the wall graph, its neighbour nodes and the wall that joins it to each
 * neighbour, both keyed by the neighbour's point identifier. It also carries two pieces of
 * traversal state for Mesh and MeshFacet: a used-in-mesh flag that stops a node from joining a
 * second mesh, and a facet counter that tracks how many facets already pass through it.
 * addConnectedNode links only this side of a pair, while removeConnectedNode unlinks both sides.
 */
package com.bosch.measuringmaster.model;

import java.util.HashMap;

// Represents a node object in a mesh.
public class MeshNode
{
    /**
     * Keyed by identifier, so adding a second node with the same identifier replaces the first one
     * together with its wall.
     */
    private final HashMap<String, MeshNode> connectedNodes;
    private final HashMap<String, WallModel> connectionWalls;
    private final PointModel point;
    private boolean usedInMesh = false;
    private int facetCount;

    /**
     * Also registers the new node in the caller's map under its identifier, replacing any entry
     * already stored there.
     */
    public static MeshNode meshNodeWithPoint(PointModel point, HashMap<String, MeshNode> nodesToConnect)
    {
        MeshNode node = new MeshNode(point);
        nodesToConnect.put(node.getIdentifier(), node);
        return node;
    }
    
    // Init a new mesh node.
    public MeshNode(PointModel point)
    {
        this.point = point;
        connectedNodes = new HashMap<>();
        connectionWalls = new HashMap<>();
    }
    
    // Adds a new node to the connectedNodes hashmap.
    public void addConnectedNode(MeshNode connectedNode, WallModel wall)
    {
        if (connectedNode != null) {
            String key = connectedNode.getIdentifier();
            connectedNodes.put(key, connectedNode);
            connectionWalls.put(key, wall);
        }
    }
    
    // Remove all connectes nodes or walls.
    public void clearConnectedNodes()
    {
        connectedNodes.clear();
        connectionWalls.clear();
    }
    
    // Remove a connected node and make the removed node drop its connection to this one as well.
    public void removeConnectedNode(MeshNode nodeToRemove)
    {
        String key = nodeToRemove.getIdentifier();
        
        if (nodeToRemove != null) {
            connectedNodes.remove(key);
            connectionWalls.remove(key);
            
            // The containsKey check ends the mutual recursion: A.removeConnectedNode(B) calls
            // B.removeConnectedNode(A), which finds A no longer lists B and stops there.
            if (nodeToRemove.connectedNodes.containsKey(getIdentifier())) {
                nodeToRemove.removeConnectedNode(this);
            }
        }
    }
    
    public HashMap<String, MeshNode> getConnectedNodes()
    {
        return connectedNodes;
    }

    public HashMap<String, WallModel> getConnectionWalls()
    {
        return connectionWalls;
    }

    public int getFacetCount()
    {
        return facetCount;
    }
    
    public String getIdentifier()
    {
        // A node without a point yields a null key, and HashMap stores that as one ordinary key.
        return (point != null) ? point.getIdentifier() : null;
    }

    public PointModel getPoint()
    {
        return point;
    }
    
    public void incFacetCount()
    {
        facetCount++;
    }
    
    public boolean isUsedInMesh()
    {
        return usedInMesh;
    }
    
    public void setUsedInMesh(boolean usedInMesh)
    {
        this.usedInMesh = usedInMesh;
    }
    
    @Override
    public String toString()
    {
        return String.format("<BPTMeshNode: %s %s>", getIdentifier(), point.toString());
    }
}
