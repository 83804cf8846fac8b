package com.bosch.measuringmaster.model;

import java.util.ArrayList;
import java.util.List;

// Part of the face generation algorithm. Represents a network of connected walls.
public class Mesh
{
    private final ArrayList<MeshNode> nodes;
    private final ArrayList<WallModel> unusedWalls;
    
    // Starting from the given node, the mesh collects all connected walls-nodes.
    // It removes all nodes with fewer than two connections in order to create a mesh only of coherent nodes.
    // Every node that is entered into the mesh is labeled "used".
    //
    // Initialize a mesh and return the object. Returns null if the object could not be created.
    // A mesh must have at least three nodes to be valid.
    public static Mesh meshWithStartNode(MeshNode startNode)
    {
        // A node already claimed by an earlier mesh yields null, so each connected component
        // becomes at most one mesh.
        if (startNode.isUsedInMesh()) {
            return null;
        }
        
        Mesh mesh = new Mesh(startNode);
        
        // Fewer than three nodes after pruning cannot enclose an area, so no facet could be found.
        if (mesh.nodes.size() < 3) {
            return null;
        }
        
        return mesh;
    }
    
    // Use meshWithStartNode instead.
    public Mesh(MeshNode startNode)
    {
        nodes = new ArrayList<>();
        unusedWalls = new ArrayList<>();
        // Recursion depth equals the length of the longest chain of unvisited nodes, so very large
        // wall networks use deep stack.
        setNodeUsed(startNode);
        
        // Remove all nodes which have at most one connected node from this mesh
        boolean removedNodes = true;
        while (removedNodes) {
            removedNodes = false;
            
            // Removing from the list while iterating would throw, so only one node is removed per
            // pass and the scan restarts; a chain of k dangling nodes takes k passes.
            for (MeshNode node : nodes) {
                if (node.getConnectedNodes().size() > 1) {
                    continue;
                }
                
                if (node.getConnectedNodes().size() == 1) {
                    // Only the first wall is taken; a null wall still ends the loop so exactly one
                    // entry is inspected.
                    for (WallModel wall : node.getConnectionWalls().values()) {
                        if (wall != null) {
                            unusedWalls.add(wall);
                        }
                        break;
                    }
                    
                    for (MeshNode connectedNode : node.getConnectedNodes().values()) {
                        // Cutting the link lowers the neighbour's degree, which can turn it into a
                        // dangling node for the next pass.
                        connectedNode.removeConnectedNode(node);
                        break;
                    }
                }
                
                // A node with zero connections is also dropped here, without recording any wall.
                nodes.remove(node);
                removedNodes = true;
                break;
            }
        }
    }
    
    // Determine all facets available in this mesh and return them.
    //
    // The method uses the following algorithm:
    // For every node in the mesh do:
    // While there are unused connections in the node do:
    //   create a facet starting with that node and step through the mesh until a cycle has been found
    //   add that facet to the list of found facets
    // return all facets found in total
    public ArrayList<MeshFacet> findAllFacets()
    {
        ArrayList<MeshFacet> facets = new ArrayList<>();
        
        for (MeshNode node : nodes) {
            // Each connection can border one facet, so a node is finished once its facet count
            // reaches its degree.
            while (node.getFacetCount() < node.getConnectedNodes().size()) {
                MeshFacet facet = MeshFacet.meshFacetWithStartNode(node, facets, unusedWalls);
                
                if (facet == null) {
                    // No further facet can start here; stopping avoids an endless retry on the
                    // same node.
                    break;
                }
                
                facets.add(facet);
            }
        }
        
        return facets;
    }
    
    // Set the node as "used" and call all its coherent nodes.
    private void setNodeUsed(MeshNode node)
    {
        nodes.add(node);
        node.setUsedInMesh(true);
        
        for (MeshNode n : node.getConnectedNodes().values()) {
            if (!n.isUsedInMesh()) {
                setNodeUsed(n);
            }
        }
    }
}
