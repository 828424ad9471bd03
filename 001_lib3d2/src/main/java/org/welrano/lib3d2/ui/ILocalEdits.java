package org.welrano.lib3d2.ui;

import java.beans.PropertyChangeEvent;
import java.util.Set;

/**
 * Queries and changes local-edit state of nodes addressed by string id or path. The hasEdits
 * methods distinguish the node itself, its selected parents and its selected children.
 */
public interface ILocalEdits {

    Set<String> getSelectedLeafes();

    boolean isBelowSelection(String id);

    /**
     * 
     * @return true if at least one selected parent node has highlighted children
     */
    boolean hasEditsAbove(String id);

    /**
     * 
     * @return true if at least one selected child node has highlighted children
     */
    boolean hasEditsBelow(String id);

    /**
     * @return true if specified node is highlighted
     */
    boolean hasEditsHere(String id);

    /**
     * 
     * @return true if the node client does not offer a method getLocalEditLocations
     */
    boolean isGlobal(String destPath);

    /**
     * get direct or indirect editLocations. If none recursively search all children 
     * for non null editLocations
     * @return true if any of all children or parent have a non null editLocations set
     */
    boolean hasEditLocations(String id);

    /**
     * @return an editable copy of the editLocations of all highlighted children
     */
    Set<String> findHighlightedLocalEditsToDelete(boolean wouldSiblingsHaveVisibilityTrue, String localEditGuid);

    /**
     * resets color brightness to default values
     */
    void resetStepup();

    /**
     * Changes color step-up for one brush and palette index. resetStepup restores the defaults.
     */
    void setStepup(int brush, int paletteIdx);

    void propertyChange(PropertyChangeEvent pce);

    Object getValue(String propName);
}
