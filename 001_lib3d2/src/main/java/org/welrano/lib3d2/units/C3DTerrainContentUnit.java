/*
 * Draws a sorted list of terrain renderers in each of five render passes, filtering or adjusting
 * the renderer state per pass before handing it to every terrain. addTerrain keeps the list in
 * descending getResolution order, and renderContent walks it in that order. When the camera uses
 * terrain masking, each terrain is drawn with a stencil test and then followed by a full-screen
 * quad that raises the stencil on the pixels it covered, so later terrains in the list cannot draw
 * over them. initContent prepares every terrain before the base setup runs, and dispose releases
 * and drops them all.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer.DepthFunc;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.Mode;
import com.esri.renderer.IRenderer.StencilFunc;
import com.esri.renderer.IRenderer.StencilOp;
import com.esri.renderer.IRenderer.UnitOn;
import com.esri.renderer.RendererHelper.ParameterHelper;
import com.esri.renderer.RendererHelper.PolygonOffsetMode;
import com.esri.renderer.tools.MatricesStack;

import java.util.ArrayList;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.lib3d2.units.IC3DRenderContentUnit.RenderContent;
import org.welrano.math.Matrix4x4;

public class C3DTerrainContentUnit extends C3DAbstractContentUnit {

	public interface ITerrainRenderer {
		public float getResolution();

		public void render(GL4 gl, C3DContext context, MatricesStack matrix,
				IImmutableState theState);

		public void dispose();

		public void prepareTerrain(C3DContext context,
				MatricesStack matricesStack);
	}

	private ArrayList<ITerrainRenderer> terrainRenderers = new ArrayList<>();

	public C3DTerrainContentUnit(C3DRenderCore renderCore) {
		super(renderCore, "terrainRenderer", //
				RenderContent.OPAQUE, //
				RenderContent.TRANSPARENT, //
				RenderContent.WIREFRAME, //
				RenderContent.ATTRIBUTES, //
				RenderContent.OVERLAY);
	}

	public void addTerrain(ITerrainRenderer renderer) {
		terrainRenderers.add(renderer);
		// sort by descending resolution value
		terrainRenderers.sort((l, r) -> {
			return Float.compare(r.getResolution(), l.getResolution());
		});
	}

	public void removeTerrain(ITerrainRenderer renderer) {
		terrainRenderers.remove(renderer);
	}

	@Override
	public void renderContent(RenderContent content, GL4 gl,
			C3DContext context, MatricesStack matricesStack,
			IImmutableState theState) {
		// The UI mode decides whether the opaque or the wireframe pass draws terrain; exactly one
		// of the two returns early.
		Mode uiMode = context.getRenderer().getUiMode(theState);

		switch (content) {
		case OPAQUE:
			if (uiMode == Mode.M_WIREFRAME)
				return;
			break;
		case WIREFRAME:
			if (uiMode != Mode.M_WIREFRAME)
				return;
			break;
		case ATTRIBUTES:
			IC3DRenderEffectUnit currentRenderEffectUnit = context.getRenderCore()
					.getCurrentRenderEffectUnit();
			// Terrain draws nothing into the attributes pass while the shadow mapping effect is
			// current.
			if (currentRenderEffectUnit instanceof C3DShadowMappingEffectUnit)
				return;
			ParameterHelper ph1 = new ParameterHelper();
			ph1.uniform1i("opacityMapUV", -1);
			ph1.uniform4f("diffuseMat", 1, 1, 1, 1);
			// setUniforms returns a new state, so the assignment is what carries these uniforms
			// into the draws below.
			theState = context.getRenderer().setUniforms(theState, ph1);
			break;
		case TRANSPARENT:
			break;
		case OVERLAY:
			break;
		default:
			break;
		}
		// Every pass except wireframe gets the JAVA_MAPS polygon offset.
		if (content != RenderContent.WIREFRAME)
			theState = context.getRenderer().setPolygonOffsetOn(theState,
					PolygonOffsetMode.JAVA_MAPS.factor,
					PolygonOffsetMode.JAVA_MAPS.units);

		// Without masking, both states stay as theState, so terrains get the plain state and no
		// quad is drawn.
		IImmutableState renderState = theState;
		IImmutableState maskingState = theState;

		C3DCameras.Camera camera = context.getCamera();
		if (camera.hasTerrainMasking()) {
			context.getRenderer().clearStencil(0);

			IImmutableState stencilState = context.getRenderer().setUnitOn(
					theState, UnitOn.STENCIL_TEST);

			// avoid to render on masked pixels
			renderState = context.getRenderer().setStencilFunc(stencilState,
					StencilFunc.GEQUAL, 1, 3);
			renderState = context.getRenderer().setStencilOp(renderState,
					StencilOp.KEEP, StencilOp.REPLACE, StencilOp.REPLACE);

			// add masking support
			maskingState = context.getRenderer()
					.setProgram(stencilState,
							C3DShaderRegistry.getGLSLProgram(
									context.renderHost, "clearScreenQuad"));
			maskingState = context.getRenderer().setUnitOn(maskingState,
					UnitOn.DEPTH_TEST);
			maskingState = context.getRenderer().setDepthFunc(maskingState,
					DepthFunc.NEVER);
			maskingState = context.getRenderer().setStencilFunc(maskingState,
					StencilFunc.EQUAL, 1, 3);
			maskingState = context.getRenderer().setStencilOp(maskingState,
					StencilOp.KEEP, StencilOp.INCR, StencilOp.KEEP);

		}

		for (ITerrainRenderer terrainRenderer : terrainRenderers) {
			terrainRenderer.render(gl, context, matricesStack, renderState);

			// The quad must follow each terrain, before the next one draws, or the lower-ranked
			// terrain would overwrite the earlier one.
			if (camera.hasTerrainMasking()) {
				context.getQuadrics().drawCallRect(gl, context, maskingState,
						Matrix4x4.identity, Matrix4x4.identity);
			}
		}

	}

	@Override
	public IImmutableState initContent(GL4 gl, C3DContext context,
			MatricesStack stack, IImmutableState state) {
		for (ITerrainRenderer terrainRenderer : terrainRenderers) {
			terrainRenderer.prepareTerrain(context, stack);
		}

		// All terrains are prepared before the base class builds the returned state.
		return super.initContent(gl, context, stack, state);
	}

	@Override
	public void dispose() {
		// After dispose the list is empty, so a later render pass draws no terrain.
		terrainRenderers.forEach(r -> r.dispose());
		terrainRenderers.clear();
	}

}
