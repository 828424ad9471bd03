/*
 * Supplies buffer objects by adding them to a caller-given collection.
 */
package org.welrano.lib3d2.buffers;

import java.util.Collection;

public interface IC3DBufferObjectProvider {
    public abstract void getBufferObjects(final Collection<IC3DBufferObject> bufferObjects);
}
