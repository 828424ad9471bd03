/*
 * Content unit with EMPTY content whose initContent only hands the incoming state to the context's
 * matrixSetup and returns the state it produces.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;

public class C3DMatrixSetupContentUnit extends C3DAbstractContentUnit {
	public C3DMatrixSetupContentUnit(C3DRenderCore renderCore) {
		super(renderCore,"MatrixSetup",IC3DRenderContentUnit.RenderContent.EMPTY);
	}

	@Override
	public IRenderer.IImmutableState initContent(GL4 gl, C3DContext context, MatricesStack matricesStack, IRenderer.IImmutableState in) {
		return context.matrixSetup(gl, matricesStack, in);
	}
}
