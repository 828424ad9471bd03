/*
 * Chooses a point of focus and a matching camera distance after navigation.
 * calcAndSetCameraDistance casts five rays spread across the viewport at the focus height,
 * intersecting each with model objects and terrain. If any real object is hit, only hits on the
 * most-hit objects survive. The centre ray's hit is used when it survives; otherwise the
 * per-object average nearest the eye is used. An object lying fully inside a slightly enlarged
 * view contributes its bounding-box centre instead. checkAndUpdatePoI then keeps, replaces or
 * clears the camera's point of focus and, for perspective cameras, sets the distance.
 */
package org.welrano.lib3d2.ui.tools;

import java.util.HashMap;
import java.util.Map;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DObjectSet;
import org.welrano.lib3d2.IC3DIntersectableObject;
import org.welrano.lib3d2.IC3DIntersectionFilter;
import org.welrano.lib3d2.IC3DObject;
import org.welrano.lib3d2.IC3DObjectSetProvider;
import org.welrano.lib3d2.IC3DTerrain;
import org.welrano.lib3d2.IntersectionInfo;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.math.MathUtilities;
import org.welrano.math.OverlapUtilities;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIRectangle;
import org.welrano.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoContext;

public final class NavigationUtilities {

    /**
     * Outcome of checkAndUpdatePoI: clear the focus, keep the old focus while updating only the
     * distance, or set a new focus.
     */
    private enum FocusUpdate {
        RESET_FOCUS,
        KEEP_FOCUS,
        SET_NEW_FOCUS
    }
    /**
     * Index (NB_RAYS - 1) / 2 = 2 is the centre ray, which is read directly as info[2].
     */
    private static final int NB_RAYS = 5;
    /**
     * Spacing as a fraction of viewport width; with five rays, x runs over 0.4, 0.45, 0.5, 0.55
     * and 0.6 of the width.
     */
    private static final float HORIZONTAL_SPACING = 0.05f;

    private NavigationUtilities() {
    }

    public static void calcAndSetCameraDistance(final C3DContext ctx,
            final AbstractToolDispatcher<? extends IUndoContext> td) {
        final C3DCameras.Camera cam = ctx.getCamera();
        final C3DOrigin origin = ctx.getRenderCore().getOrigin();
        // The eye is taken in render coordinates so it can be compared with hit positions.
        final Vector3Df position = cam.getTranslate(origin);
        if (!(td.getModel() instanceof IC3DObjectSetProvider)) {
            return;
        }
        float min;
        IC3DObject objectAtFocus = null;
        Vector3Df v = null;
        UIVector[] rayPos = new UIVector[NB_RAYS];
        getFocusRays(ctx, rayPos);
        IntersectionInfo[] info = new IntersectionInfo[NB_RAYS];
        HashMap<IC3DObject, Integer> hits = new HashMap<IC3DObject, Integer>();
        // Returns the highest hit count of any non-terrain, non-null object; hits also counts
        // terrain and the null key.
        int maxHits = intersectRays(ctx, td, rayPos, info, hits);

        // With maxHits of 0, terrain and objectless hits are kept as they are.
        if (maxHits >= 1) {
            removeUnimportantHits(info, hits, maxHits);
        }

        // If info[2] is null and every other entry is also null, objs is empty and v stays null.
        if (info[2] == null) {
            HashMap<IC3DObject, Vector3Df> objs = computeHitAverages(info);
            min = Float.MAX_VALUE;
            Vector3Df loc;
            // find the object with minimum distance to the camera
            for (Map.Entry<IC3DObject, Vector3Df> e : objs.entrySet()) {
                loc = e.getValue();
                float dist = loc.distance(position);
                if (dist < min) {
                    min = dist;
                    v = loc;
                    objectAtFocus = e.getKey();
                }
            }
        } else {
            v = new Vector3Df(info[2].pos);
            objectAtFocus = info[2].object;
        }

        if (objectAtFocus != null) {
            v = checkObjectInFrustum(ctx, v, objectAtFocus);
        }
        // A null v leaves only the existing focus to be checked.
        checkAndUpdatePoI(ctx, cam, origin, v);
    }

    /** Calculates the nearest intersection of the given ray with the objects
     * of the object set and stores it in info if it is closer than the
     * intersection already stored there. */
    public static void calculateObjectsIntersection(
            final C3DContext ctx, final C3DObjectSet objectSet,
            final UIVector screenPos, final Vector3Df rayOrigin, final Vector3Df rayDirection,
            final IntersectionInfo info) {
        final UIRectangle rect = new UIRectangle(screenPos.sub(AbstractToolDispatcher.PICKING_RECT_SIZE2), AbstractToolDispatcher.PICKING_RECT_SIZE);
        IntersectionInfo io = (IntersectionInfo) objectSet.getRayIntersectionMap(
                ctx, ctx.getPickFrustum(rect), ctx.getPickMatrix(rect),
                IC3DIntersectableObject.IntersectionModeRay.OBJECT,
                rayOrigin, rayDirection,
                new IC3DIntersectionFilter.DefaultIntersectionFilter(ctx.getVisibleObjects()))
                .getEqualOrNextValue(0f);
        // Only a strictly nearer hit replaces what info already holds.
        if (io != null && io.distance < info.distance) {
            info.updateFrom(io);
            if (info.normal == null) {
                // A missing normal defaults to +Y, so callers can read normal.y(), as
                // NavigationTrackTool.begin does.
                info.normal = new Vector3Df(Vector3Df.Y);
            }
        }
    }

    /**
     * Fills info with one entry per ray (null on a miss) and counts hits per object. Example: if
     * object A is hit by three rays and B by one, maxHits is 3.
     */
    private static int intersectRays(final C3DContext ctx, final AbstractToolDispatcher<? extends IUndoContext> td, UIVector[] ray, IntersectionInfo[] info, HashMap<IC3DObject, Integer> hits) {
        Integer max;
        int maxHits = 0;

        final Vector3Df rayOrigin = new Vector3Df();
        final Vector3Df rayDirection = new Vector3Df();
        for (int i = 0; i < NB_RAYS; i++) {
            info[i] = new IntersectionInfo();
            ctx.getViewRay(ray[i], rayOrigin, rayDirection);
            calculateObjectsIntersection(ctx, ((IC3DObjectSetProvider) td.getModel()).getC3DObjectSet(),
                    ray[i], rayOrigin, rayDirection, info[i]);
            // Terrain is tested after the objects, using the same info.
            ctx.calculateTerrainIntersection(rayOrigin, rayDirection, true, false, info[i]);

            // count how often a ray hits an object
            if (info[i].pos != null) {
                IC3DObject ac = info[i].object;
                if (!hits.containsKey(ac)) {
                    hits.put(ac, max = 1);
                } else {
                    hits.put(ac, max = hits.get(ac).intValue() + 1);
                }
                if (ac != null && !(ac instanceof IC3DTerrain)) {
                    maxHits = Math.max(maxHits, max);
                }
            } else {
                // Misses are nulled so later passes skip them.
                info[i] = null;
            }
        }
        return maxHits;
    }

    /**
     * Nulls every hit on terrain, on no object, or on an object hit fewer than maxHits times;
     * objects tied at maxHits all survive.
     */
    private static void removeUnimportantHits(IntersectionInfo[] info, HashMap<IC3DObject, Integer> hits, int maxHits) {
        IC3DObject ac;
        for (int i = 0; i < NB_RAYS; i++) {
            final IntersectionInfo intersectionInfo = info[i];
            if (intersectionInfo != null) {
                ac = intersectionInfo.object;
                // hits.get(ac) is non-null here because intersectRays counted every object that
                // still has a non-null info.
                if (ac == null || ac instanceof IC3DTerrain || hits.get(ac).intValue() != maxHits) {
                    info[i] = null;
                }
            }
        }
    }

    /**
     * Groups the remaining hits by object, with terrain folded into the null key, and returns each
     * group's mean position.
     */
    private static HashMap<IC3DObject, Vector3Df> computeHitAverages(IntersectionInfo[] info) {
        // count number of intersection co-ordinates
        // used to calculate average position for each object
        HashMap<IC3DObject, Integer> hitCount = new HashMap<IC3DObject, Integer>();
        HashMap<IC3DObject, Vector3Df> objs = new HashMap<IC3DObject, Vector3Df>();

        for (int i = 0; i < NB_RAYS; i++) {
            IC3DObject ac;
            if (info[i] != null) {
                ac = info[i].object;
                if (ac instanceof IC3DTerrain) {
                    ac = null;
                }
                if (!objs.containsKey(ac)) {
                    objs.put(ac, new Vector3Df(info[i].pos));
                    hitCount.put(ac, 1);
                } else {
                    objs.put(ac, objs.get(ac).add(info[i].pos));
                    hitCount.put(ac, hitCount.get(ac).intValue() + 1);
                }
            }

        }

        Vector3Df loc;
        for (Map.Entry<IC3DObject, Vector3Df> e : objs.entrySet()) {
            loc = e.getValue();
            // calculate average of all co-ordinate positions as new center
            loc.mulEq(1.0f / hitCount.get(e.getKey()).intValue());
        }
        return objs;
    }

    /** Helper: returns the center of the object's bounding box if the object
     * lies fully inside a slightly enlarged view frustum, otherwise the
     * given point. */
    private static Vector3Df checkObjectInFrustum(final C3DContext ctx, Vector3Df fp, IC3DObject io) {
        Vector3Df v = fp;
        UIVector size = ctx.getSize();
        // check if object is inside viewport
        float[] viewpProjMat = ctx.getPickMatrix(new UIRectangle(size.mul(-0.1f), size.mul(1.2f)));
        C3DBoundingBox ab = io.getBoundingBox();

        if (ab.isFullyInsideFrustum(viewpProjMat)) {
            v = ab.getCenter();
        }
        return v;
    }

    /**
     * A null point gives false. Otherwise the point is converted to render coordinates and a
     * sphere of radius 1e-5 is tested against the frustum of the centred rectangle.
     */
    private static boolean checkPointInView(final C3DContext ctx, final C3DOrigin<?> origin, Vector3D point, float factor) {
        boolean pointInView = false;
        if (point != null) {
            // check if point is inside viewport
            final UIVector size = ctx.getSize();
            // A factor of 1 covers the whole viewport, while a factor of 0.6 gives the centred
            // rectangle from 20% to 80% of the size.
            final float[][] frustum = ctx.getPickFrustum(new UIRectangle(
                    size.mul(0.5f * (1 - factor)), size.mul(factor)));
            final Vector3Df rc = origin.wc2render(point);
            pointInView = OverlapUtilities.sphereFrustum3D(rc.x(), rc.y(), rc.z(), 1e-5f, frustum);
        }
        return pointInView;
    }

    /** Might update camera instance's fields "distance" and "pointOfFocus". */
    private static void checkAndUpdatePoI(final C3DContext ctx, C3DCameras.Camera cam, final C3DOrigin<?> origin, Vector3Df fp) {
        FocusUpdate focusUpdate;
        Vector3D eyeInWC = cam.getTranslateWC();
        Vector3D newFocusInWC = null;
        double focusDistOldFoc = 0;
        double focusDistNew = 0;

        double factor;

        if (fp != null) {
            newFocusInWC = origin.render2wc(fp);
            // check if camera is too far away (model size not visible)
            focusDistNew = calcCorrespondingCamDistance(newFocusInWC, cam, eyeInWC);
            factor = focusDistNew / cam.getDistance();
            // A new focus is rejected only when a focus already exists; without one it is accepted
            // whatever its ratio. Example: a camera distance of 10 and a new distance of 60 give
            // 6, which is rejected.
            if ((cam.pointOfFocus != null) && ((factor < 0.2) || (factor > 5.0))) {
                newFocusInWC = null;
            }
        }
        focusUpdate = (newFocusInWC == null) ? FocusUpdate.RESET_FOCUS : FocusUpdate.SET_NEW_FOCUS;
        /*
         * check if camera is too far away and existing focus is still in
         * view
         */
        if (checkPointInView(ctx, origin, cam.pointOfFocus, (newFocusInWC == null) ? 1 : 0.6f) == true) {
            focusDistOldFoc = calcCorrespondingCamDistance(cam.pointOfFocus, cam, eyeInWC);
            factor = focusDistOldFoc / cam.getDistance();
            // The old focus wins when its ratio is within 0.2 to 5 and either there is no new
            // focus or the new one is farther away.
            if ((factor > 0.2) && (factor < 5.0)
                    && ((newFocusInWC == null) || (focusDistNew > focusDistOldFoc))) {
                focusUpdate = FocusUpdate.KEEP_FOCUS;
            }
        }

        switch (focusUpdate) {
            case RESET_FOCUS:
                cam.setPointOfFocus(null);
                break;
            case KEEP_FOCUS:
                // When perspective is false, the distance is left unchanged.
                if (cam.perspective) {
                    cam.setDistance(focusDistOldFoc); // update camera distance
                }
                break;
            case SET_NEW_FOCUS:
                if (cam.perspective) {
                    cam.setDistance(focusDistNew); // update camera distance
                }
                cam.setPointOfFocus(newFocusInWC);
                break;
            default:
                break;
        }
    }

    /**
     * returns distance between cam and given point in world coords
     * taking into account the camera view direction. than instead
     * of the distance to the camera the distance to
     * a plane through the camera and being normal to the view direction
     * is computed.
     */
    private static double calcCorrespondingCamDistance(Vector3D p, C3DCameras.Camera cam, Vector3D eyeInWC) {
        // A null point yields Double.MAX_VALUE.
        if (p == null) {
            return Double.MAX_VALUE;
        }
        double upVectorY;
        double dist;
        Vector3D rel = p.sub(eyeInWC);
        upVectorY = Math.pow(cam.getViewUpVector().y(), 2.0);
        // rel projected onto the view direction; for a level camera looking down -Z, rel (0, 5,
        // -10) gives 10.
        dist = -rel.dot(cam.getNegatedViewVector().toVector3D());
        if (upVectorY > 0.01f) {
            double viewDirY = -cam.getNegatedViewVector().y();
            // Subtracting rel.y·viewDirY keeps only the horizontal part of the projection, which
            // is then divided by the squared up-vector y. The check above skips this when that
            // square is at most 0.01.
            dist = (dist - rel.y() * viewDirY) / upVectorY;
        }

        return dist;
    }

    /// focus ray definitions
    private static void getFocusRays(final C3DContext ctx, UIVector[] ray) {
        // The focus height is truncated to a whole GL pixel row.
        int y = (int) getFocusHeight(ctx);
        final float viewportWidth = ctx.getViewport().getSize().getGL().x();
        for (int i = 0; i < NB_RAYS; i++) {
            float x = viewportWidth * (0.5f + HORIZONTAL_SPACING * (i - (NB_RAYS - 1) / 2));
            ray[i] = UIVector.fromGL(x, y);
        }
    }

    /**
     * Blends from 0.6 of the viewport's GL height for a horizontal view to 0.5 at 45° of elevation
     * or more. Example: 22.5° gives a blend of 0.5 and therefore 0.55 of the height.
     */
    public static float getFocusHeight(final C3DContext ctx) {
        // found a view angle > 45 degrees?
        float focusHeightBC = (float) MathUtilities.clamp(0.0, 1.0, (90 - MathUtilities.rad2deg(Math.acos(Math.abs(ctx.getCamera().
                getNegatedViewVector().y())))) / 45.0);
        return ctx.getViewport().getSize().getGL().y() * (0.6f * (1.0f - focusHeightBC) + 0.5f * focusHeightBC);
    }
}
