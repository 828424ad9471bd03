/*
 * Contract for deletable items: doDelete returns a token that undoDelete receives.
 */
package org.welrano.lib3d2.ui;

public interface IDeletable {
    /**
     * @return uidDeleted
     */
    Object doDelete();
    void undoDelete(Object uidDeleted);

}
