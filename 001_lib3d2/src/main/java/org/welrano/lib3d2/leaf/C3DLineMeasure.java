/*
 * Draws a measuring ruler between two stored points. The ruler is a flat band of alternating fill
 * colors with an arrow tip at each end, lying across the direction given by a normal vector.
 * render reads the first two points and derives three values: a band width based on screen scale,
 * a power-of-ten segment length and an arrow length. It then draws an outline band through
 * renderEdges and the colored segments through renderElements. Both reuse one vertex builder that
 * is rebuilt before every draw. The local bounding box is cached and dropped whenever the points
 * change.
 */
package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.collections.FloatList;
import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.buffers.C3DVboBuilder;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;

public class C3DLineMeasure extends C3DLeaf {
    protected float RULER_EDGE_FACTOR = 1.4f; //edge width relative to the ruler width
    /**
     * Flat x, y, z storage. render uses only the first six floats, and get accepts only index 0 or
     * 1.
     */
    protected FloatList points = new FloatList(6);
    /**
     * Transparent by default, so the outline band and its glow lines draw with zero alpha until
     * another edge color is set.
     */
    protected C3DColor edgeColor = C3DColor.TRANSPARENT;
    protected C3DColor fillColor1 = C3DColor.BLACK;
    protected C3DColor fillColor2 = C3DColor.WHITE;
    /**
     * The band's sideways direction is this normal crossed with the ruler direction, so the band
     * lies across the normal.
     */
    protected Vector3Df normal = Vector3Df.Y;
    /**
     * Multiplied at render time by the smaller endpoint scale from mapViewportToRenderScale, so it
     * is not a fixed render-space width.
     */
    protected float width = 1;
    /**
     * Arrow angle in degrees, turned into the arrow length roof = tan(angle) × half the band
     * width. For example, tan(70°) ≈ 2.75, so a band 2 wide gets arrows about 2.75 long, capped at
     * one segment length.
     */
    protected float angle = 70;
    /**
     * Polyline reused for the outline glow. renderEdges resets its points and color on every call.
     */
    protected C3DLine edge = new C3DLine(edgeColor, true);
    /**
     * Scales the length before the power-of-ten segment length is picked. Only the Vector3Df
     * overload of set changes it.
     */
    protected float unitFactor = 1;

    public C3DLineMeasure() {
        super("lineMeasure");
    }

    public C3DLineMeasure(C3DColor fillColor1, C3DColor fillColor2, C3DColor edgeColor) {
        this();
        setColor(fillColor1, fillColor2, edgeColor);
    }

    /**
     * A null argument keeps the current color, so one color can be changed by passing null for the
     * others.
     */
    public final void setColor(C3DColor fillColor1, C3DColor fillColor2, C3DColor edgeColor) {
        this.fillColor1 = (fillColor1 != null) ? fillColor1 : this.fillColor1;
        this.fillColor2 = (fillColor2 != null) ? fillColor2 : this.fillColor2;
        this.edgeColor = (edgeColor != null) ? edgeColor : this.edgeColor;
    }

    /**
     * Builds new colors from the current three with the given alpha, so the fill passes and the
     * outline all change together.
     */
    public final void setAlpha(float alpha) {
        this.fillColor1 = new C3DColor(fillColor1, alpha);
        this.fillColor2 = new C3DColor(fillColor2, alpha);
        this.edgeColor = new C3DColor(edgeColor, alpha);
    }

    public final void setNormal(Vector3Df n) {
        this.normal = (n != null) ? n : normal;
    }

    public final void setWidth(float w) {
        this.width = w;
    }

    /**
     * Clearing the cached bounding box makes getLocalBoundingBox rebuild it on its next call.
     */
    protected final void add(float[] point) {
        points.add(point[0]);
        points.add(point[1]);
        points.add(point[2]);
        boundingBox = null;
    }

    protected final void add(float x, float y, float z) {
        points.add(x);
        points.add(y);
        points.add(z);
        boundingBox = null;
    }

    /**
     * Replaces both endpoints. Their order sets the ruler direction, so segment counting and the
     * first-color pass start at p0.
     */
    public final void set(Vector3Df p0, Vector3Df p1, float unitFactor) {
        points.clear();
        add(p0.c);
        add(p1.c);
        this.unitFactor = unitFactor;
    }

    /**
     * Narrows double coordinates to float and keeps the previous unitFactor.
     */
    public final void set(Vector3D p0, Vector3D p1) {
        points.clear();
        add((float) p0.c[0], (float) p0.c[1], (float) p0.c[2]);
        add((float) p1.c[0], (float) p1.c[1], (float) p1.c[2]);
    }

    /**
     * Returns a new three-element array for endpoint 0 or 1.
     */
    public float[] get(int index) {
        assert (index >= 0 && index <= 1);
        return new float[]{points.get(index * 3), points.get(index * 3 + 1), points.get(index * 3 + 2)};
    }

    public final void clear() {
        points.clear();
        boundingBox = null;
    }

    public final float[] getVertices() {
        return points.toSimpleArray();
    }

    /**
     * Picks the smallest power of ten, in scaled units, that is at least a thirtieth of the scaled
     * length, then divides by unitFactor. For length 50 and unitFactor 1: 50/30 ≈ 1.67, log10 ≈
     * 0.22, ceil 1, giving 10 and five segments. With unitFactor 100 and length 0.5 the result is
     * 10/100 = 0.1. So a ruler has more than 3 and at most 30 segments, and a zero length yields
     * 0.
     */
    protected float estimateMeasureLength(float length, float unitFactor) {
        return (float) Math.pow(10, Math.ceil(Math.log10(length * unitFactor / 3f / 10f))) / unitFactor;
    }

    @Override
    protected void render(GL4 gl, C3DContext context, MatricesStack matrices, IRenderer.IImmutableState parentState) {
        // With fewer than two stored points nothing is drawn.
        if (points == null || points.size() < 6) {
            return;
        }
        Vector3Df p0 = new Vector3Df(points.get(0), points.get(1), points.get(2));
        Vector3Df p1 = new Vector3Df(points.get(3), points.get(4), points.get(5));
        float p0k = context.mapViewportToRenderScale(p0, 1f);
        float p1k = context.mapViewportToRenderScale(p1, 1f);
        // The smaller of the two endpoint scales sets the band width in render units.
        float k = Math.min(p1k, p0k);
        float length = p0.distance(p1);
        Vector3Df directionVector = p1.sub(p0).normalize();
        // Full band width long. Fill and arrow geometry sit half of it to each side of the line
        // p0–p1.
        Vector3Df bracketVector = normal.cross(directionVector).normalize().mul(width * k);
        float increment = estimateMeasureLength(length, unitFactor);
        float roof = (float) Math.min(Math.tan(Math.toRadians(angle)) * 0.5 * bracketVector.length(), increment);

        // The outline is drawn first with a polygon offset one larger than the segments' offset,
        // so the segments stay in front of it in depth.
        renderEdges(gl, context, matrices, parentState, p0, directionVector, bracketVector, length, roof);
        renderElements(gl, context, matrices,
                context.getRenderer().setPolygonOffsetOn(parentState, RendererHelper.PolygonOffsetMode.LINES.factor, RendererHelper.PolygonOffsetMode.LINES.units),
                p0, directionVector, bracketVector, length, roof, increment);
    }

    protected void renderElements(GL4 gl, C3DContext context, MatricesStack matrices, IRenderer.IImmutableState parentState,
                                  Vector3Df p0, Vector3Df directionVector, Vector3Df bracketVector, float length, float roof, float increment) {
        C3DGLSLProgram prg = C3DShaderRegistry.getGLSLProgram(context.renderHost, "tv3dSimple");
        IRenderer.IImmutableState state = context.getRenderer().setProgram(parentState, prg);
        state = context.getRenderer().setPrimitiveTypeOverride(state, IRenderer.PrimitiveTypeOverride.DEFAULT);
        {
            state = fillColor1.iStateColor4(context.getRenderer(), state);
            setupElementsVBO(p0, directionVector, bracketVector, length, increment, roof, 0f);
            vboBuilderLines.draw(gl, context, state, matrices, GL4.GL_TRIANGLES);
        }
        {
            // Second pass starts one increment in and fills the gaps in fillColor2. Each pass
            // rebuilds the shared builder just before drawing it.
            state = fillColor2.iStateColor4(context.getRenderer(), state);
            {
                setupElementsVBO(p0, directionVector, bracketVector, length, increment, roof, increment);
            }
            vboBuilderLines.draw(gl, context, state, matrices, GL4.GL_TRIANGLES);
        }
    }

    /**
     * Emits one quad per every-other segment, starting at offset. d is the band's edge at p0; r1
     * and r2 are the segment's start and end on that edge, and r3 and r4 are the same on the
     * opposite edge. Segments touching either arrow are trimmed and the arrow piece is emitted as
     * well.
     */
    protected void setupElementsVBO(Vector3Df p0, Vector3Df directionVector, Vector3Df bracketVector, float length, float increment, float roof, float offset) {
        vboBuilderLines.beginUpdate();
        vboBuilderLines.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUADS);
        Vector3Df _offset = directionVector.mul(increment);
        Vector3Df d = p0.add(bracketVector.mul(0.5f));
        for (; offset < length; offset += 2 * increment) {
            // The last segment is shortened to what remains. For example, length 25, increment 10
            // and offset 20 give h = 5.
            float h = (length - offset < increment) ? length - offset : increment;
            Vector3Df _h = directionVector.mul(h);
            Vector3Df r1 = d.add(directionVector.mul(offset));
            Vector3Df r2 = r1.add(_h);
            Vector3Df r3 = r1.sub(bracketVector);
            Vector3Df r4 = r3.add(_h);
            // The segment overlaps the start arrow: the full arrow at p0 is emitted and the quad
            // start is moved forward by roof to the arrow base.
            if (offset < roof) {
                addArrow(vboBuilderLines, p0, directionVector, bracketVector, roof, 0f);
                Vector3Df roofOffset = directionVector.mul(roof);
                r1.add(roofOffset, r1);
                r3.add(roofOffset, r3);
            } else if (length - offset < roof) {
                float _k = (length - offset) / roof;
                addArrow(vboBuilderLines, p0.add(directionVector.mul(length)), directionVector.mul(-1f), bracketVector.mul(-_k), roof * _k, 0f);
                r2 = r1;
                r4 = r3;
            } else if (length - offset - h <= 0f || (length - offset - h < roof)) {
                float correction = 0f;
                if (length - offset - h < roof) {
                    correction = length - offset - h;
                    addArrow(vboBuilderLines, p0.add(directionVector.mul(length)), directionVector.mul(-1f), bracketVector.mul(-1f), roof, correction);
                } else {
                    addArrow(vboBuilderLines, p0.add(directionVector.mul(length)), directionVector.mul(-1f), bracketVector.mul(-1f), roof, correction);
                }
                Vector3Df roofOffset = directionVector.mul(roof - correction);
                r2.sub(roofOffset, r2);
                r4.sub(roofOffset, r4);
            }

            // The vertices walk around the rectangle in order, edge r1→r3, then across to r4 and
            // r2.
            vboBuilderLines.vertex(r1.c);
            vboBuilderLines.vertex(r3.c);
            vboBuilderLines.vertex(r4.c);
            vboBuilderLines.vertex(r2.c);

            r1.add(_offset.mul(2f));
        }
        vboBuilderLines.endUpdate();
    }

    /**
     * Emits one quad for an arrow piece. Two vertices lie at distance offset2 from tip p0 with
     * half-width scaled by offset2/roof, and two lie at distance roof with the full half-width. An
     * offset2 of 0 puts the first pair on the tip, giving a triangle. For the end arrow, callers
     * negate both direction and bracket, which keeps the vertex order's orientation.
     */
    protected static void addArrow(C3DVboBuilder vboBuilder, Vector3Df p0, Vector3Df directionVector, Vector3Df bracketVector, float roof, float offset2) {
        if (offset2 == 0f) {
            vboBuilder.vertex(p0.c);
            vboBuilder.vertex(p0.c);
        } else {
            float k2 = offset2 / roof;
            Vector3Df r1 = p0.add(directionVector.mul(roof * k2));
            vboBuilder.vertex(r1.add(bracketVector.mul(-0.5f * k2)).c);
            vboBuilder.vertex(r1.add(bracketVector.mul(0.5f * k2)).c);
        }
        Vector3Df r1 = p0.add(directionVector.mul(roof));
        vboBuilder.vertex(r1.add(bracketVector.mul(0.5f)).c);
        vboBuilder.vertex(r1.add(bracketVector.mul(-0.5f)).c);
    }

    /**
     * Builds the outline: a band 1.4× wider than the fill with the same arrow length. It is made
     * of three quads, the body between the arrow bases and two arrow triangles with tips at p0 and
     * the far end. It then draws a three-pass glow polyline around that shape.
     */
    protected void renderEdges(GL4 gl, C3DContext context, MatricesStack matrices, IRenderer.IImmutableState parentState,
                               Vector3Df p0, Vector3Df directionVector, Vector3Df bracketVector, float length, float roof) {
        IRenderer.IImmutableState state = edgeColor.iStateColor4(context.getRenderer(), parentState);
        IRenderer.IImmutableState offsetState = context.getRenderer().setPolygonOffsetOn(state,
                RendererHelper.PolygonOffsetMode.LINES.factor + 1.0f,
                RendererHelper.PolygonOffsetMode.LINES.units + 1.0f);
        C3DGLSLProgram prg = C3DShaderRegistry.getGLSLProgram(context.renderHost, "tv3dSimple");
        state = context.getRenderer().setProgram(offsetState, prg);
        state = context.getRenderer().setPrimitiveTypeOverride(state, IRenderer.PrimitiveTypeOverride.DEFAULT);

        vboBuilderLines.beginUpdate();
        vboBuilderLines.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUADS);

        // r1 and r3 sit on either side at the start arrow base, r2 and r4 at the end arrow base,
        // and r5 is the far tip.
        Vector3Df r1 = p0.add(bracketVector.mul(0.5f * RULER_EDGE_FACTOR));
        r1 = r1.add(directionVector.mul(roof));

        // The body spans length − 2·roof, between the two arrow bases.
        Vector3Df _offset2 = directionVector.mul(length - 2 * roof);

        Vector3Df r2 = r1.add(_offset2);

        Vector3Df r3 = r1.sub(bracketVector.mul(RULER_EDGE_FACTOR));
        Vector3Df r4 = r3.add(_offset2);
        Vector3Df r5 = p0.add(directionVector.mul(length));

        vboBuilderLines.vertex(r1.c);
        vboBuilderLines.vertex(r3.c);
        vboBuilderLines.vertex(r4.c);
        vboBuilderLines.vertex(r2.c);

        // The start arrow is a quad with p0 repeated, which makes a triangle; the end arrow
        // repeats r5 the same way.
        vboBuilderLines.vertex(r1.c);
        vboBuilderLines.vertex(p0.c);
        vboBuilderLines.vertex(p0.c);
        vboBuilderLines.vertex(r3.c);

        vboBuilderLines.vertex(r4.c);
        vboBuilderLines.vertex(r5.c);
        vboBuilderLines.vertex(r5.c);
        vboBuilderLines.vertex(r2.c);
        vboBuilderLines.endUpdateAndDraw(context, gl, state, matrices, GL4.GL_TRIANGLES);

        // The glow line thickness, which shadows the band width field and doubles each pass: 1, 2,
        // 4.
        float width = 1;
        // The alpha halves every pass, so an edge alpha a gives a/2, a/4 and a/8 and the wider
        // lines are fainter.
        C3DColor color = new C3DColor(edgeColor, edgeColor.getAlpha() / 2f);
        // The polyline runs p0 → r1 → r2 → r5 → r4 → r3 around the outline.
        edge.clear();
        edge.add(p0);
        edge.add(r1);
        edge.add(r2);
        edge.add(r5);
        edge.add(r4);
        edge.add(r3);
        for (int i = 0; i < 3; i++) {
            edge.setColor(color);
            IRenderer.IImmutableState lineState = context.setThickLinesShader(gl, offsetState, width, false);
            edge.renderNode(gl, context, matrices, lineState);
            color = new C3DColor(color, color.getAlpha() / 2f);
            width *= 2;
        }
    }

    /**
     * Built lazily. null marks it stale after the points change.
     */
    private C3DBoundingBox boundingBox;

    @Override
    public C3DBoundingBox getLocalBoundingBox() {
        if (boundingBox == null) {
            boundingBox = new C3DBoundingBox();
            // Reads the backing array directly, bounded by points.size().
            float[] array = points._getArray();
            for (int i = 0; i < points.size(); i += 3) {
                boundingBox.add(array[i], array[i + 1], array[i + 2]);
            }
        }
        return boundingBox;
    }

    /**
     * Shared by renderEdges and both fill passes, each of which rebuilds it before drawing. Its
     * buffers are freed in disposeInternal.
     */
    C3DVboBuilder vboBuilderLines = new C3DVboBuilder();

    @Override
    protected void disposeInternal(GL4 gl) {
        vboBuilderLines.dispose(gl);
    }
}
