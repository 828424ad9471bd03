/*
 * Abstract base for snapping a tool's cursor to scene features. The public snap and computeSnaps
 * entry points take a 2D UIVector, wrap it in an IntersectionData with a pick area of
 * SNAPPING_AREA_SIZE, and forward it to the protected abstract overloads that subclasses
 * implement. A third computeSnaps overload starts from a 3D position instead. The snapFeatures
 * list is protected state that the two final setters replace and that dispose resets to empty.
 * NULL_SNAPPER returns one shared empty SnapResults for every query and does nothing on highlight
 * or unsnap.
 */
package org.welrano.lib3d2.snapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.IC3DDisposable;
import org.welrano.lib3d2.IntersectionData;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.ITarget;
import org.welrano.ui.hid.UIVector;

public abstract class Snapper implements IC3DDisposable {
    /**
     * Pick-area size passed into every IntersectionData built below; its integer half,
     * SNAPPING_AREA_SIZE2, is 7.
     */
    public static final int SNAPPING_AREA_SIZE = 14;
    public static final int SNAPPING_AREA_SIZE2 = SNAPPING_AREA_SIZE / 2; // size of snapping rectangle from center to left / right top / bottom
    /**
     * Integer half SNAPPING_RECT_SIZE2 is 5.
     */
    public static final int SNAPPING_RECT_SIZE = 10;
    public static final int SNAPPING_RECT_SIZE2 = SNAPPING_RECT_SIZE / 2; // size of snapping rectangle from center to left / right top / bottom

    /**
     * Replaced by a new list rather than mutated by clearSnapFeatures and setSnapFeatures, so a
     * reference taken earlier keeps its old contents.
     */
    protected List<SnapFeature> snapFeatures = new ArrayList<SnapFeature>();
    private boolean enabled = true;

    /**
     * Returns the same EMPTY_SNAP instance on every call, and its enabled flag keeps the default
     * true.
     */
    public static Snapper NULL_SNAPPER = new Snapper() {
        private final SnapResults EMPTY_SNAP = new SnapResults();

        @Override
        protected SnapResults snap(C3DContext context, AbstractToolDispatcher<?> tool,
                                   IntersectionData data, List<ISnapConstraint> constraints, SnapTargets targets) {
            return EMPTY_SNAP;
        }

        @Override
        protected SnapResults computeSnaps(C3DContext context, AbstractToolDispatcher<?> tool,
                                           IntersectionData data, List<ISnapConstraint> constraints, SnapTargets targets) {
            return EMPTY_SNAP;
        }

        @Override
        public SnapResults computeSnaps(AbstractToolDispatcher<?> tool, Vector3Df pos, SnapTargets targets,
                                        List<ISnapConstraint> constraints) {
            return EMPTY_SNAP;
        }

        @Override
        public void highlightSnaps(SnapResults snaps, AbstractToolDispatcher<?> tool) {
        }

        @Override
        public void unsnap(AbstractToolDispatcher<?> tool) {
        }
    };

    protected abstract SnapResults snap(C3DContext context, AbstractToolDispatcher<?> tool,
                                        IntersectionData d, List<ISnapConstraint> constraints, SnapTargets targets);

    /**
     * computes snaps, according to 2d mouse position
     */
    protected abstract SnapResults computeSnaps(C3DContext context, AbstractToolDispatcher<?> tool,
                                                IntersectionData d, List<ISnapConstraint> constraints, SnapTargets targets);

    /**
     * Final, so every subclass gets the same conversion of a screen position into an
     * IntersectionData before its own snap runs.
     */
    public final SnapResults snap(C3DContext context, AbstractToolDispatcher<?> tool, UIVector input,
                                  List<ISnapConstraint> constraints, SnapTargets targets) {
        return snap(context, tool, new IntersectionData(context, input,
                        Snapper.SNAPPING_AREA_SIZE), constraints, targets);
    }

    /**
     * Same wrapping as snap, but forwards to the protected computeSnaps overload.
     */
    public final SnapResults computeSnaps(C3DContext context, AbstractToolDispatcher<?> tool, UIVector d,
                                          List<ISnapConstraint> constraints, SnapTargets targets) {
        return computeSnaps(context, tool, new IntersectionData(context, d,
                        Snapper.SNAPPING_AREA_SIZE), constraints, targets);
    }

    /**
     * Works from a 3D position directly, with no IntersectionData or pick area involved.
     */
    public abstract SnapResults computeSnaps(AbstractToolDispatcher<?> tool, Vector3Df pos, SnapTargets targets,
                                             List<ISnapConstraint> constraints);

    public abstract void highlightSnaps(SnapResults snaps, AbstractToolDispatcher<?> tool);

    public abstract void unsnap(AbstractToolDispatcher<?> tool);


    public final void clearSnapFeatures() {
        snapFeatures = new ArrayList<SnapFeature>();
    }

    /**
     * Copies the given collection, so later changes to the caller's collection are not seen; a
     * null argument makes the ArrayList constructor throw NullPointerException.
     */
    public final void setSnapFeatures(Collection<SnapFeature> features) {
        snapFeatures = new ArrayList<SnapFeature>(features);
    }

    /**
     * Only drops the feature list; the GL object is not used here.
     */
    @Override
    public void dispose(GL4 gl) {
        clearSnapFeatures();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The XOR lets the alternative tool option invert the stored flag: enabled with alternative
     * gives false, and disabled with alternative gives true.
     */
    public boolean isEnabled(ITarget.IToolOptions options) {
        return enabled ^ options.isAlternative();
    }
}
