package org.welrano.lib3d2.trans;

/**
 * Implemented by objects that expose their C3DOrigin, with its type parameter left open.
 */
public interface IC3DOriginProvider {

    /**
     * @return the origin.
     */
    C3DOrigin<?> getOrigin();
}
