package org.welrano.lib3d2.buffers;

import java.util.Set;

import org.welrano.adapters.ChangeCore;
import org.welrano.collections.RefList;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.IC3DIntersectableObject;

public interface IC3DBufferObject extends IC3DIntersectableObject {

    //*****************************************************************************************************************
    // M E T H O D S
    //*****************************************************************************************************************

    @Deprecated
    public static interface IAdditionalUpdateObjects {
        public void addUpdateObjects(final ChangeCore.Change change, final Set<IC3DBufferObject> updateObjects);
    }

    /**
     * Chooses whether fillBuffers appends to the buffer contents or replaces them.
     */
    public static enum FillType {
        APPEND, REPLACE
    }

    public abstract boolean fillBuffers(final C3DContext c3DContext,
                                        final C3DBufferObjects[] bufferObjectsArray,
                                        final BuffersToBufferObjectSpan buffersToBufferObjectSpan,
                                        final BuffersToTypesSet buffersToTypesSet,
                                        final RefList<C3DBufferMaterial> allMaterials,
                                        final FillType fillType,
                                        final BuffersToBufferObjectSpan lastBufferAccessIndexArray);

    /**
     * Writes a single float value of the given type into one buffer of this object.
     */
    void updateBufferWithValue(C3DContext c3dContext, C3DBufferObjects[] c3DBufferObjectsArray, BuffersToBufferObjectSpan buffersToBufferObjectSpan, int buffer, C3DBufferObjects.Type type, float value);

    /**
     * Marks the buffers of the obj as used or unused.<br/>
     * At least one buffer should be marked as used.
     *
     * @param bufferTypes
     * @param mark        {@code true} for used increments object usage of the buffers,
     *                    {@code false} for unused decrements usage
     */
    public void markUsedBuffers(final BuffersToTypesSet bufferTypes, final boolean mark);

    //*****************************************************************************************************************
}
