/*
 * Wraps any iterable so that iteration yields only its elements that implement IC3DBufferObject,
 * skipping all others, and creates RefList instances typed for that interface.
 */
package org.welrano.lib3d2.buffers;

import java.util.Iterator;

import org.welrano.collections.RefList;
import org.welrano.lib3d2.AbstractC3DObjectIteration;

public final class C3DBufferObjectIteration extends AbstractC3DObjectIteration<IC3DBufferObject> {
    
    public C3DBufferObjectIteration(Iterable<? extends Object> source) {
        super(source);
    }

    public Iterator<IC3DBufferObject> iterator() {
        return new FilteringIterator<IC3DBufferObject>(source) {
            protected final IC3DBufferObject findNext() {
                Object obj;
                while (source.hasNext()) {
                    // isInstance is false for null, so null elements are skipped too; null is
                    // returned only once the source has no more elements.
                    if (IC3DBufferObject.class.isInstance(obj = source.next())) {
                        return (IC3DBufferObject) obj;
                    }
                }
                return null;
            }
        };
    }

    /**
     * RefList typed for IC3DBufferObject, for collecting the filtered objects.
     */
    public RefList<IC3DBufferObject> newRefList(int initialSize) {
        return new RefList<>(IC3DBufferObject.class, initialSize);
    }
}
