/*
 * Binds one shadow map's transforms for its depth pass, and later composites a result over the
 * default target. preEffect limits drawing to that map's viewport, binds the program, sets the
 * depth-range and texturing uniforms, pushes and loads both matrix stacks, and applies the
 * uniforms. applyEffectRenderQuad draws a rectangle with alpha blending. Renderer state is
 * immutable, so the state returned by each setter is the one carried forward.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer.BlendFunc;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.Mode;
import com.esri.renderer.IRenderer.VertexAttr;
import com.esri.renderer.RendererHelper.ParameterHelper;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.units.C3DShadowMappingData.OcclusionTransforms;
import org.welrano.math.Matrix4x4;

/**
 * 
 * Collection of static shadow mapping effect routines.
 * 
 */
public class C3DShadowMappingEffect {

    public static IImmutableState preEffect(C3DGLSLProgram program, ParameterHelper parameterHelper, GL4 gl,
            C3DContext context, MatricesStack stack, IImmutableState state, OcclusionTransforms transforms) {

        // The double viewport values are truncated to int.
        context.setViewportPrescaled(gl, (int) transforms.viewport[0], (int) transforms.viewport[1],
                (int) transforms.viewport[2], (int) transforms.viewport[3]);

        state = context.getRenderer().setProgram(state, program);
        Mode uiMode = context.getRenderer().getUiMode(state);
        parameterHelper.uniform2f("depthNearFar", (float) transforms.near, (float) transforms.far);
        // Set to 1 only when the renderer's UI mode is M_TEXTURED.
        parameterHelper.uniform1i("textured", (uiMode == Mode.M_TEXTURED) ? 1 : 0);
        parameterHelper.uniform1i("doDepthOffset", 1);
        parameterHelper.uniform1f(VertexAttr.VIS.getName(), 1.0F);
        // Each call pushes one entry onto both stacks, so both need a matching pop after the pass
        // is drawn.
        stack.getProj().pushMatrix();
        double[] p = transforms.projMat.toArrayColumnFirst(null);
        stack.getProj().loadMatrix(p);
        stack.getMv().pushMatrix();
        double[] m = transforms.mvMat.toArrayColumnFirst(null);
        stack.getMv().loadMatrix(m);
        state = context.getRenderer().setUniforms(state, parameterHelper);
        return state;
    }

    public static void applyEffectRenderQuad(GL4 gl, C3DContext context, IImmutableState state, C3DGLSLProgram program,
            ParameterHelper parameterHelper) {

        context.bindDefaultRenderTarget(gl);

        state = context.getRenderer().setProgram(state, program);
        state = context.getRenderer().setUniforms(state, parameterHelper);
        state = context.getRenderer().setBlendOn(state, BlendFunc.SRC_ALPHA, BlendFunc.ONE_MINUS_SRC_ALPHA);

        // Identity matrices are passed for both transforms of the rectangle.
        context.getQuadrics().drawCallRect(gl, context, state, Matrix4x4.identity, Matrix4x4.identity);
    }

}
