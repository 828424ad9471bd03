/*
 * Draws a torus, or an arc of one, whose ring of radius 1 circles the Y axis in the XZ plane; its
 * vertex buffer is built lazily on the first draw. LazyVbo holds the buffer and a factory,
 * buildTorus. Each setter marks it for reset, and the next draw disposes the old buffer and builds
 * a new one from the current fields, so rebuilding happens where a GL4 is at hand. Rendering turns
 * on face culling before drawing.
 */
package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.buffers.C3DVboBuilder;

public final class C3DTorus extends C3DLeaf {


    @FunctionalInterface
    private static interface VboCreator {
        public C3DVboBuilder createVbo();
    }

    private static final class LazyVbo {
        private C3DVboBuilder vbo = null;
        private final VboCreator creator;
        private boolean resetQuadric = false;

        public LazyVbo(VboCreator creator) {
            this.creator = creator;
        }

        /**
         * Without a buffer there is nothing to replace, since the first draw already builds from
         * the current fields.
         */
        public void markForReset() {
            if (vbo != null) {
                resetQuadric = true;
            }
        }

        public void dispose(GL4 gl) {
            if (vbo != null) {
                vbo.dispose(gl);
            }
        }

        /**
         * Disposal waits until draw because it needs the GL4 that only a draw or dispose call
         * supplies.
         */
        public void draw(GL4 gl, C3DContext context, IRenderer.IImmutableState initialState, MatricesStack mstack, int drawType) {
            if (resetQuadric) {
                dispose(gl);
                vbo = null;
                resetQuadric = false;
            }
            if (vbo == null) {
                vbo = creator.createVbo();
            }
            vbo.draw(gl, context, initialState, mstack, drawType);
        }
    }

    /**
     * The defaults give a 16 by 16 grid over a full turn.
     */
    private int numTubeSegs = 16, numSlices = 16;
    private float tubeRadius, endAngle = 360;
    private final LazyVbo quadric = new LazyVbo(this::buildTorus);
    
    public C3DTorus(String name, float tubeRadius) {
        super(name);
        this.tubeRadius = tubeRadius;
    }

    public void setNumSegments(int numTubeSegs, int numSlices) {
        quadric.markForReset();
        this.numTubeSegs = numTubeSegs;
        this.numSlices = numSlices;
    }

    public void setTubeRadius(float tubeRadius) {
        quadric.markForReset();
        this.tubeRadius = tubeRadius;
    }

    public void setEndAngle(float endAngle) {
        quadric.markForReset();
        this.endAngle = endAngle;
    }

    @Override
    public C3DBoundingBox getLocalBoundingBox() {
        return null;
    }

    @Override
    protected void disposeInternal(GL4 gl) {
        quadric.dispose(gl);
    }

    @Override
    protected void render(GL4 gl, C3DContext context, MatricesStack mstack, IRenderer.IImmutableState initialState) {
        final IRenderer.IImmutableState culledState = context.getRenderer().setUnitOn(initialState,IRenderer.UnitOn.CULL_FACE);
        quadric.draw(gl, context, culledState, mstack, 4);
    }

    private C3DVboBuilder buildTorus() {
        C3DVboBuilder builder = new C3DVboBuilder();
        builder.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUADS);

        // endAngle is in degrees and scales the sweep around Y. For example, 180 with 16 slices
        // makes each slice 11.25 degrees, giving a half ring.
        double endRadianFactor = endAngle / 360f;

        for (int u = 0; u < numSlices; u++) {
            for (int v = 0; v < numTubeSegs; v++) {

                // The four corners go (v,u), (v+1,u), (v+1,u+1), (v,u+1), the quad order that the
                // QUADS triangulation splits into triangles. With culling on, this winding decides
                // which side is visible.
                for (int a = 0; a < 4; a++) {

                    final double tA = (double) (v + (((a == 1 || a == 2) ? 1 : 0))) / (double) numTubeSegs * 2f * Math.PI;
                    final double sA = endRadianFactor * (double) (u + (((a == 2 || a == 3) ? 1 : 0))) / (double) numSlices * 2f * Math.PI;

                    // The normal is the unit direction from the ring's centre circle to the
                    // surface point: the position formula without the ring offset and tube radius.
                    double nx = Math.cos(sA) * Math.cos(tA);
                    double ny = Math.sin(tA);
                    double nz = Math.sin(sA) * Math.cos(tA);

                    // Example: at sA = 0 and tA = 0 the point is (1 + tubeRadius, 0, 0), the outer
                    // edge of the ring on +X.
                    double ox = Math.cos(sA) * (1 + tubeRadius * Math.cos(tA));
                    double oy = tubeRadius * Math.sin(tA);
                    double oz = Math.sin(sA) * (1 + tubeRadius * Math.cos(tA));

                    builder.normal(nx, ny, nz);
                    builder.vertex(ox, oy, oz);
                }
            }
        }

        builder.endUpdate();
        return builder;
    }

}
