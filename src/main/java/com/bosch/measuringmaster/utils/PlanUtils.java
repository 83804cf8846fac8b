package com.bosch.measuringmaster.utils;

import com.bosch.measuringmaster.model.PlanModel;
import com.bosch.measuringmaster.model.WallModel;

import java.util.Set;

/**
 * A common partial purpose utilities class for the plan model.
 */
public class PlanUtils {

    /**
     * Given a set of wall identifiers, checks each wall to see if its brackets
     * are visible.
     *
     * @param identifiers Set of identifiers; must resolve to the given plan model
     * @param plan Some plan model to which the identifier set is associated
     * @return Is at least one wall in the set showing brackets?
     */
    public static boolean checkIfWallBracketsPresent(Set<String> identifiers, PlanModel plan) {
        // Returns false for an empty set. Identifiers that match no wall are skipped.
        for (String id : identifiers) {
            WallModel wall = getWallModelFromIdentifier(id, plan);
            if (wall != null && (wall.isShowBrackets1() || wall.isShowBrackets2())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the wall of the given plan model with the given identifier.
     *
     * @param identifier An as-yet-unresolved string identifier
     * @param plan Some plan model
     * @return Corresponding wall, or null if no wall of the plan has that identifier
     */
    private static WallModel getWallModelFromIdentifier(String identifier, PlanModel plan) {
        // Linear search over all walls, so checkIfWallBracketsPresent costs walls × identifiers.
        // Every wall must have a non-null identifier, or equals throws.
        for (WallModel wall : plan.getAllWalls()) {
            if (wall.getIdentifier().equals(identifier)) {
                return wall;
            }
        }
        return null;
    }

}
