/*
 * Draws a flat four-corner quad as one face, textured and optionally coloured; by default it is a
 * unit square centred on the origin in the z = 0 plane, with its normal along +Z. Every
 * constructor ends in the name/points/texture one. While isDirty holds, render refills the vertex
 * buffer from points, texture and color, draws it, then steps scrollY so the texture V coordinate
 * can slide from frame to frame. The local bounding box is computed lazily from points and dropped
 * whenever the points change.
 */
package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.buffers.C3DVboBuilder;

public class C3DSquare extends C3DLeaf {

    /**
     * Shared default corners, counter-clockwise seen from +Z. setLocation copies them before
     * editing, so other instances keep the originals.
     */
    protected static final float[][] POINTS = {{-0.5f, -0.5f, 0}, {0.5f, -0.5f, 0}, {0.5f, 0.5f, 0}, {-0.5f, 0.5f, 0}};
    protected static final float[][] TEXTURE = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};

    private static final float[] NORMAL = new float[]{0, 0, 1};

    C3DVboBuilder vboBuilder = new C3DVboBuilder();

    private float[][] texture, points;
    boolean isDirty = true;
    private C3DColor color;
    private C3DBoundingBox boundingBox;

    /**
     * Scratch copy of the texture coordinates that receives the scroll offset, so the caller's
     * texture array, possibly the shared TEXTURE, is never altered. It has four rows, so at most
     * four points can be rendered.
     */
    float texTmp[][] = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
    /**
     * Vertical texture offset, lowered by scrollYinc after each draw and reset to 0 once it goes
     * below scrollLimit.
     */
    public float scrollY;
    public float scrollYinc;
    public float scrollLimit = -1;

    public C3DSquare() {
        this(POINTS, TEXTURE);
    }

    public C3DSquare(C3DColor color) {
        this(POINTS, TEXTURE);
        setColor(color);
    }

    public C3DSquare(float[][] points, float[][] texture) {
        this("square", points, texture);
    }

    public C3DSquare(String name, float[][] points, float[][] texture) {

        super(name != null ? name : "square");
        this.texture = texture;
        setPoints(points);

    }

    public C3DSquare(float x, float y, float width, float height, float z, C3DColor color) {
        this(x, y, width, height, z);
        setColor(color);
    }

    public C3DSquare(String name, float x, float y, float width, float height, float z, C3DColor color) {
        this(name, x, y, width, height, z);
        setColor(color);
    }

    public C3DSquare(float x, float y, float width, float height, float z) {
        this(null, x, y, width, height, z);
    }

    public C3DSquare(String name, float x, float y, float width, float height, float z) {
        // Corners go (x, y), (x + width, y), (x + width, y + height), (x, y + height), matching
        // the order of TEXTURE. For example, x 2, y 3, width 4, height 1, z 0 gives (2,3,0),
        // (6,3,0), (6,4,0), (2,4,0).
        this(name, new float[][]{{x, y, z}, {x + width, y, z}, {x + width, y + height, z}, {x, y + height, z}}, TEXTURE);
    }

    /**
     * Moves every point by the same offset so that the first point lands on (x, y, z), keeping the
     * shape. The arrays are edited in place, except the shared default points, which are copied
     * first. Example: the first point is (-0.5, -0.5, 0) and
     * setLocation(1, 1, 0) is called, so the shift is (1.5, 1.5, 0) and the third point becomes
     * (2, 2, 0).
     */
    public void setLocation(float x, float y, float z) {

        if (points == POINTS) {
            points = new float[POINTS.length][];
            for (int a = 0; a < POINTS.length; a++) {
                points[a] = POINTS[a].clone();
            }
        }
        boundingBox = null;

        final float ox = points[0][0];
        final float oy = points[0][1];
        final float oz = points[0][2];

        for (int a = 0; a < points.length; a++) {
            points[a][0] -= ox;
            points[a][0] += x;
            points[a][1] -= oy;
            points[a][1] += y;
            points[a][2] -= oz;
            points[a][2] += z;
        }
    }

    public void setColor(C3DColor color) {
        this.color = color;
        isDirty = true;
    }

    public void setTextureCoords(float[][] texture) {
        this.texture = texture;
        isDirty = true;
    }

    @Override
    protected void render(GL4 gl, C3DContext context, MatricesStack mstack, IRenderer.IImmutableState initialState) {

        // isDirty is not reset in this method, so while it stays true the buffer is rebuilt on
        // every frame, which is what lets a changing scrollY reach the texture coordinates.
        if (isDirty) {

            vboBuilder.beginUpdate(true);
            vboBuilder.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUADS);

            if (color != null) {
                color.bakeColor(vboBuilder);
            }

            // Each point needs a texture row with the same index, and no more than four points fit
            // texTmp.
            for (int a = 0; a < points.length; a++) {
                vboBuilder.normal(NORMAL, 0);
                texTmp[a][0] = texture[a][0];
                texTmp[a][1] = texture[a][1];
                texTmp[a][1] += Math.min(scrollY, 0); // only negative scroll offsets are applied
                vboBuilder.texcoord(texTmp[a]);
                vboBuilder.vertex(points[a], 0);
            }
            vboBuilder.endUpdate();
        }

        vboBuilder.draw(gl, context, initialState, mstack, 4);

        // Example with scrollYinc 0.25 and scrollLimit -1: the values drawn are 0, -0.25, -0.5,
        // -0.75 and -1. The next step gives -1.25, which is below the limit and becomes 0, so the
        // cycle starts again.
        scrollY -= scrollYinc;
        if (scrollY < scrollLimit) {
            scrollY = 0;
        }
    }

    @Override
    public int getFaceCount() {
        return 1;
    }

    @Override
    public C3DBoundingBox getLocalBoundingBox() {

        // Cached until setPoints or setLocation sets it back to null; callers receive the cached
        // object itself.
        if (boundingBox == null) {
            boundingBox = new C3DBoundingBox();

            for (float[] point : points) {
                boundingBox.add(point);
            }
        }

        return boundingBox;

    }

    /**
     * The array is kept by reference, so later edits by the caller or by setLocation act on the
     * same data.
     */
    public void setPoints(float[][] points) {
        this.points = points;
        boundingBox = null;
    }

    @Override
    protected void disposeInternal(GL4 gl) {
        vboBuilder.dispose(gl);
    }

}
