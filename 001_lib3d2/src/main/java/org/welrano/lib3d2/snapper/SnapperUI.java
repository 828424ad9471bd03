/*
 * Builds and maintains the overlay that shows snapping hints. initialize creates one container
 * node per Gizmo kind once, hangs each under a line style (a width 2 style with C3DShineThrough
 * for edges, a thin style, or a dashed style) or under a plain group, wraps them all in a
 * SnapperUIRoot, and has the tool draw that root on top. The add and set methods build lines,
 * arcs, ortho marks and parallel signs and append them to the matching container, so they depend
 * on initialize having run; before it, or after dispose, getGizmo yields null. removeAllGizmos
 * empties the containers but keeps them, and dispose tears the whole tree down.
 */
package org.welrano.lib3d2.snapper;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.util.Arrays;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DINode;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.C3DNode;
import org.welrano.lib3d2.IC3DDisposable;
import org.welrano.lib3d2.Line3Df;
import org.welrano.lib3d2.attrib.C3DLineStyle;
import org.welrano.lib3d2.attrib.C3DShineThrough;
import org.welrano.lib3d2.leaf.C3DArc;
import org.welrano.lib3d2.leaf.C3DLine;
import org.welrano.lib3d2.leaf.C3DOrthoSign;
import org.welrano.lib3d2.trans.C3DViewportOriented;
import org.welrano.lib3d2.trans.C3DViewportScaled;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.math.Vector2Df;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIScalar;

public final class SnapperUI implements IC3DDisposable {
    private static final UIScalar VERTEX_CIRCLE_RADIUS = UIScalar.fromSWT(5);
    private static final UIScalar MIDPOINT_CROSS_RADIUS = UIScalar.fromSWT(8);

    /**
     * Becomes C3DParallelSign's scalingFactor s: the two strokes sit ±0.25·s off the projected
     * line and reach ±0.5·s along its direction vector.
     */
    private static final UIScalar PARALLEL_SIGN_SIZE = UIScalar.fromSWT(20);

    public final static UIScalar TANGENT_HIGHLIGHT_LENGTH = UIScalar.fromSWT(168);

    /**
     * Root of the overlay tree; it draws nothing while the view is tumbling and renders its
     * children with depth writes turned off.
     */
    private static final class SnapperUIRoot extends C3DINode {
        public SnapperUIRoot(C3DNode... children) {
            super("", children);
        }

        @Override
        protected void render(GL4 gl, C3DContext context, MatricesStack matStack, IRenderer.IImmutableState state) {
            if (context.isTumbling()) {
                return;
            }

            // disable depth writing
            state = context.getRenderer().setDepthMask(state, false);
            super.render(gl, context, matStack, state);
        }
    }

    /**
     * Each ordinal indexes the gizmos array. A new constant also needs a case in initialize's
     * switch, or its container is created but never attached to the root, and so never drawn.
     */
    private enum Gizmo {
        EDGE,
        LINE_EXTENSION,
        EXTRA_LINE,
        ORTHO,
        PARALLEL,
        CENTER,
        VERTEX,
        CURSOR;
    }

    /**
     * Draws two parallel lines of a "=" pattern in screen space. This pattern is used to mark parallel lines, though it
     * is not dependent on those lines as graphic for displaying.
     */
    private static final class C3DParallelSign extends C3DLeaf {
        private final Line3Df refLine;
        /**
         * The two stroke nodes live under this node, which is rendered directly from render rather
         * than through the parent tree.
         */
        private final C3DViewportOriented rootNode = new C3DViewportOriented();
        private C3DLine[] lineNodes;
        private final float scalingFactor;

        /**
         * @param refLine reference line, relative to which the display is rendered
         * @param color   the color of the "=" pattern
         */
        public C3DParallelSign(Line3Df refLine, C3DColor color) {
            super("");
            this.scalingFactor = SnapperUI.PARALLEL_SIGN_SIZE.getGL();
            this.refLine = refLine;
            lineNodes = new C3DLine[]{new C3DLine(color), new C3DLine(color)};
            rootNode.add(lineNodes);
        }


        @Override
        public C3DBoundingBox getLocalBoundingBox() {
            // no bounding box for UI Elements
            return null;
        }

        @Override
        protected void disposeInternal(GL4 gl) {
            rootNode.disposeThisAndAllChildren();
        }

        @Override
        protected void render(GL4 gl, C3DContext context, MatricesStack matrices, IRenderer.IImmutableState state) {
            // Endpoints are projected to screen positions on every frame, so the sign follows the
            // camera while keeping its screen size.
            Vector2Df screenPosA = context.mapToViewport(refLine.getV0()).getScreenPos().getGL();
            Vector2Df screenPosB = context.mapToViewport(refLine.getV1()).getScreenPos().getGL();
            Line3Df screenLine = new Line3Df(new Vector3Df(screenPosA.x(), screenPosA.y(), 0), new Vector3Df(
                    screenPosB.x(), screenPosB.y(), 0));

            // With an invalid projected line the direction and perpendicular below have no
            // meaning, so nothing is drawn.
            if (!screenLine.isValidLine()) {
                return;
            }

            Vector3Df mid = screenLine.getCenter();
            Vector3Df screenLineDir = screenLine.getDir();
            // Rotates the screen direction by 90° in the xy plane. For example, dir (1,0) with s =
            // 20 gives out = (0,-5) and mout = (0,5).
            Vector3Df out = new Vector3Df(screenLineDir.y(), -screenLineDir.x(), 0).mulEq(0.25f * scalingFactor);
            Vector3Df mout = out.negate();
            // Scales the direction in place, which is why out is computed first. Continuing the
            // example, dir becomes (10,0) and the strokes run from mid.x-10 to mid.x+10 at y
            // offsets of -5 and +5.
            screenLineDir.mulEq(0.5f * scalingFactor);

            lineNodes[0].set(mid.add(out).sub(screenLineDir), mid.add(out).add(screenLineDir));
            lineNodes[1].set(mid.add(mout).sub(screenLineDir), mid.add(mout).add(screenLineDir));

            rootNode.renderNode(gl, context, matrices, state);
        }
    }


    /**
     * A null root marks the uninitialized state that initialize, dispose and removeAllGizmos
     * check.
     */
    private SnapperUIRoot root = null;
    private C3DINode gizmos[] = new C3DINode[Gizmo.values().length];

    private C3DINode getGizmo(Gizmo gizmo) {
        return gizmos[gizmo.ordinal()];
    }


    public void initialize(AbstractToolDispatcher<?> tool) {
        // The tree is built only once; later calls skip straight to registering it with the tool.
        if (root == null) {
            for (Gizmo e : Gizmo.values()) {
                gizmos[e.ordinal()] = new C3DINode("snapGizmo_" + e.name());
            }

            C3DLineStyle edgeLineStyle = new C3DLineStyle(2);
            C3DLineStyle dashedLineStyle = new C3DLineStyle(2);
            C3DLineStyle thinLineStyle = new C3DLineStyle(1);
            dashedLineStyle.dashLine();
            C3DShineThrough edgeShine = new C3DShineThrough(0f);
            edgeLineStyle.add(edgeShine);

            C3DINode orthoParallelGroup = new C3DINode("");
            // Sorts each container under the style or group that will decide how it is drawn.
            for (Gizmo e : Gizmo.values()) {
                switch (e) {
                    case EDGE:
                        edgeShine.add(getGizmo(e));
                        break;
                    case LINE_EXTENSION:
                    case CENTER:
                    case VERTEX:
                    case CURSOR:
                        thinLineStyle.add(getGizmo(e));
                        break;
                    case EXTRA_LINE:
                        dashedLineStyle.add(getGizmo(e));
                        break;
                    case ORTHO:
                    case PARALLEL:
                        orthoParallelGroup.add(getGizmo(e));
                        break;
                }
            }

            root = new SnapperUIRoot(orthoParallelGroup, edgeLineStyle, dashedLineStyle, thinLineStyle);
        }

        // Runs on every call, even when the tree already exists.
        tool.getUIRoot().drawRenderNodeOnTop(root);
    }

    @Override
    public void dispose(GL4 gl) {
        if (root != null) {
            root.disposeThisAndAllChildren();
            root = null;
            // Clears the stale references, so the add methods cannot reach disposed containers
            // until initialize rebuilds them.
            Arrays.fill(gizmos, null);
        }
    }

    public void addGizmoEdge(Vector3Df v0, Vector3Df v1, C3DColor color) {
        C3DLine absEdge = new C3DLine(color);
        absEdge.set(v0, v1);
        getGizmo(Gizmo.EDGE).add(absEdge);
    }

    /**
     * Extends by 30% of the edge vector at both ends. For v0 = (0,0,0) and v1 = (10,0,0): faded
     * segments (0→-3) and (10→13) around the solid segment 0..10.
     */
    public void addGizmoEdgeExtended(Vector3Df v0, Vector3Df v1, C3DColor color) {
        final float extensionFactor = 0.3f; // the relative length of the extension on either side
        createExtendedLine(v0, v1, v1.sub(v0).mulEq(extensionFactor), getGizmo(Gizmo.EDGE), color);
    }

    /**
     * Draws a line extension, similar to addGizmoLine.
     *
     * @param v0      start of the line
     * @param v1      optional, end of the line
     * @param extend  the point to extend
     */
    public void addGizmoLineExtension(Vector3Df v0, Vector3Df v1, Vector3Df extend, C3DColor color) {
        final float extensionFactor = 0.3f; // the relative length of the extension on either side
        C3DLineStyle observedLineStyle = new C3DLineStyle(2); // style, thicker than normal
        C3DLine observedLine = new C3DLine(color);
        observedLineStyle.add(observedLine);

        C3DLineStyle projectedLineStyle = new C3DLineStyle(1); // style, equal to normal lines
        C3DLine projectedLine = new C3DLine(color);
        projectedLineStyle.add(projectedLine);
        C3DLine projectedFadeOut = new C3DLine(color); // line segment without fade on one side and with fade out on the other
        projectedFadeOut.setFade(true);
        projectedLineStyle.add(projectedFadeOut);

        // Without v1 the observed line collapses to the single point v0.
        if (v1 == null) {
            v1 = v0;
        }

        observedLine.set(v0, v1);

        // vectors from observed directed point to extension end point, and other end point
        Vector3Df extToV0 = extend.sub(v0);
        Vector3Df extToV1 = extend.sub(v1);

        // Attaches the projected line to the endpoint nearer to extend, with ties going to v1.
        // Example: v0 = (0,0,0), v1 = (2,0,0), extend = (5,0,0) gives squared lengths 25 against
        // 9, so the line runs from v1 to extend and the fade runs from (5,0,0) to (5.9,0,0).
        if (extToV0.lengthSquared() < extToV1.lengthSquared()) {
            // attach the projected line to the closer point and fade out on the other side
            projectedLine.set(v0, extend);
            projectedFadeOut.set(extend, extend.add(extToV0.mul(extensionFactor)));
        } else {
            projectedLine.set(v1, extend);
            projectedFadeOut.set(extend, extend.add(extToV1.mul(extensionFactor)));
        }

        // Both style subtrees go into LINE_EXTENSION, which initialize places under the thin
        // style, so these styles are nested inside it.
        getGizmo(Gizmo.LINE_EXTENSION).add(observedLineStyle, projectedLineStyle);
    }

    public void addGizmoLine(Vector3Df v0, Vector3Df v1, C3DColor color) {
        final float extensionFactor = 0.3f; // the relative length of the extension
        C3DLine absEdge = new C3DLine(color);
        absEdge.set(v0, v1);

        // Adds a faded extension beyond v1 only. For v0 = (0,0,0) and v1 = (10,0,0), extensionEnd
        // is (13,0,0).
        Vector3Df extensionEnd = v1.add(v1.sub(v0).mulEq(extensionFactor));
        C3DLine centerAxisSnapExtension = new C3DLine(color);
        centerAxisSnapExtension.set(v1, extensionEnd);
        centerAxisSnapExtension.setFade(true);

        getGizmo(Gizmo.LINE_EXTENSION).add(absEdge, centerAxisSnapExtension);
    }

    public void addGizmoLineNoFadeOut(Vector3Df v0, Vector3Df v1, C3DColor color) {
        C3DLine line = new C3DLine(color);
        line.set(v0, v1);

        getGizmo(Gizmo.LINE_EXTENSION).add(line);
    }

    public void addGizmoExtraLine(Vector3Df v0, Vector3Df v1, C3DColor color) {
        C3DLine line = new C3DLine(color);
        line.set(v0, v1);

        getGizmo(Gizmo.EXTRA_LINE).add(line);
    }

    public void addGizmoOrtho(Vector3Df v0, Vector3Df v1, Vector3Df v2, C3DColor color) {
        C3DOrthoSign ortho = new C3DOrthoSign(color);
        ortho.set(v0, v1, v2);
        getGizmo(Gizmo.ORTHO).add(ortho);
    }

    public void addGizmoParallel(Line3Df line, Vector3Df position, C3DColor color) {
        Vector3Df origin = line.getV0();

        C3DLineStyle signLineStyle = new C3DLineStyle(2);
        // The sign is built along origin→position and recomputes its screen placement from that
        // line on every render.
        C3DParallelSign parallelSign = new C3DParallelSign(new Line3Df(origin, position), color);
        signLineStyle.add(parallelSign);

        C3DLineStyle projectedLineStyle = new C3DLineStyle(1); // style, equal to normal lines
        C3DLine projectedLine = new C3DLine(color);
        projectedLine.set(origin, position);
        C3DLine projectedFadeOut = new C3DLine(color);
        projectedFadeOut.setFade(true);
        projectedLineStyle.add(projectedLine, projectedFadeOut);

        final float extensionFactor = 0.3f; // the relative length of the extension
        // Continues 30% past position, away from origin. For origin (0,0,0) and position (10,0,0),
        // the fade runs from 10 to 13.
        projectedFadeOut.set(position, position.add(position.sub(origin).mul(extensionFactor)));

        getGizmo(Gizmo.PARALLEL).add(signLineStyle, projectedLineStyle);
    }

    /**
     * The extension is subtracted at v0 and added at v1, so callers pass it pointing from v0 to
     * v1; each faded piece starts at an endpoint and points outward.
     */
    private void createExtendedLine(Vector3Df v0, Vector3Df v1, Vector3Df extension, C3DINode target, C3DColor color) {
        C3DLine absLine = new C3DLine(color);
        C3DLine extensionLeft = new C3DLine(color);
        C3DLine extensionRight = new C3DLine(color);

        extensionLeft.setFade(true); // fade on left side, extend to the right
        extensionRight.setFade(true); // fade on right side, extend to the left

        absLine.set(v0, v1);
        extensionLeft.set(v0, v0.sub(extension));
        extensionRight.set(v1, v1.add(extension));

        target.add(absLine, extensionLeft, extensionRight);
    }


    public void addGizmoParallelExtended(Vector3Df v0, Vector3Df v1, C3DColor color) {
        final float extensionFactor = 0.3f;
        Vector3Df extension = v1.sub(v0).mulEq(extensionFactor);

        // Same three segments as addGizmoEdgeExtended, but wrapped in a width 2 style inside the
        // PARALLEL container.
        C3DLineStyle styleNode = new C3DLineStyle(2);
        createExtendedLine(v0, v1, extension, styleNode, color);
        getGizmo(Gizmo.PARALLEL).add(styleNode);
    }

    /**
     * Redraws the v0→v1 segment with the same length, centred on center, with a parallel sign.
     * Example: v0 = (0,0,0), v1 = (4,0,0), center = (10,5,0) gives a segment x 8..12, fades to 6.8
     * and 13.2, and a sign line (9,5,0)→(11,5,0) of unit half-length.
     */
    public void addGizmoParallelTangent(Vector3Df v0, Vector3Df v1, Vector3Df center, C3DColor color) {
        Vector3Df dir = v1.sub(v0);
        Vector3Df halfDir = dir.mul(0.5f);

        final float extensionFactor = 0.3f;
        Vector3Df extension = dir.mul(extensionFactor);
        Vector3Df direction = dir.normalize();

        C3DLineStyle parallelSignStyle = new C3DLineStyle(2);
        C3DParallelSign parallelSign = new C3DParallelSign(new Line3Df(center.sub(direction), center.add(direction)),
                color);
        parallelSignStyle.add(parallelSign);

        C3DLineStyle extenderStyle = new C3DLineStyle(1);
        createExtendedLine(center.sub(halfDir), center.add(halfDir), extension, extenderStyle, color);


        getGizmo(Gizmo.PARALLEL).add(parallelSignStyle, extenderStyle);
    }

    public void setGizmoCursor(Vector3Df position) {
        C3DINode gizmos = getGizmo(Gizmo.CURSOR);

        // The cursor is created once and afterwards only moved. removeAllGizmos disposes it, so
        // the next call builds it again.
        if (gizmos.getChildrenCount() == 0) {
            // A black filled circle drawn over a larger white circle at 0.2 alpha (first arguments
            // 1 and 2), both scaled by the C3DViewportScaled node below.
            C3DArc midPoint = new C3DArc(C3DColor.BLACK);
            midPoint.setFullCircle(1, Vector3Df.ZERO, Vector3Df.Y);
            midPoint.setFilled(true);

            C3DArc midPointHalfTransparent = new C3DArc(new C3DColor(C3DColor.WHITE, 0.2f));
            midPointHalfTransparent.setFullCircle(2, Vector3Df.ZERO, Vector3Df.Y);
            midPointHalfTransparent.setFilled(true);

            C3DViewportScaled vp = new C3DViewportScaled(UIScalar.fromSWT(1), true);
            vp.add(midPointHalfTransparent);
            vp.add(midPoint);
            vp.setPosition(position);
            gizmos.add(vp);
        } else {
            // The else branch relies on the CURSOR container holding only the one
            // C3DViewportScaled created above.
            assert gizmos.getChildrenCount() == 1;
            assert gizmos.getChild(0) instanceof C3DViewportScaled;
            C3DViewportScaled vp = (C3DViewportScaled) gizmos.getChild(0);
            vp.setPosition(position);
        }
    }

    public void addGizmoCenter(Vector3Df midPoint, C3DColor color) {
        final C3DViewportScaled scaledCross = new C3DViewportScaled(MIDPOINT_CROSS_RADIUS, true);
        scaledCross.setPosition(midPoint);

        C3DLine crossLine1 = new C3DLine(color);
        C3DLine crossLine2 = new C3DLine(color);

        // Two diagonals of the square from -1 to 1 in the x-z plane, scaled by
        // MIDPOINT_CROSS_RADIUS and placed at midPoint.
        crossLine1.set(-1, 0, -1, 1, 0, 1);
        crossLine2.set(1, 0, -1, -1, 0, 1);

        scaledCross.add(crossLine1, crossLine2);
        getGizmo(Gizmo.CENTER).add(scaledCross);
    }

    public void addGizmoVertex(Vector3Df vertexPos, C3DColor color) {
        C3DArc vertexMarker = new C3DArc(color);
        // An unfilled circle of size 1, scaled by VERTEX_CIRCLE_RADIUS.
        vertexMarker.setFullCircle(1f, Vector3Df.ZERO, Vector3Df.Y);

        final C3DViewportScaled scaledVertexMarker = new C3DViewportScaled(VERTEX_CIRCLE_RADIUS, true);
        scaledVertexMarker.setPosition(vertexPos);
        scaledVertexMarker.add(vertexMarker);

        getGizmo(Gizmo.VERTEX).add(scaledVertexMarker);
    }

    /**
     * Disposes every container's children but keeps the containers, so the add methods keep
     * working without another initialize.
     */
    public void removeAllGizmos() {
        if (root == null) {
            return;
        }

        for (Gizmo e : Gizmo.values()) {
            getGizmo(e).disposeAllChildren();
        }
    }

    @Deprecated
    public void removeCenterGizmo() {
        // Clears only the center markers.
        getGizmo(Gizmo.CENTER).disposeAllChildren();
    }
}
