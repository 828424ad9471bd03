/*
 * Base content unit that keeps a label, a render core and the set of render contents it supports,
 * and gives subclasses no-op rendering and disposal and zero face counts. The supported contents
 * are fixed from the constructor arguments.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.util.EnumSet;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;

/**
 * Partial implementation of IC3DRenderContentUnit with labelling and empty methods.
 */
public class C3DAbstractContentUnit implements IC3DRenderContentUnit {
	private String label;

	protected EnumSet<RenderContent> supportedRenderContents;
	protected final C3DRenderCore core;

	@Override
	public IRenderer.IImmutableState initContent(GL4 gl, C3DContext ctx, MatricesStack state, IRenderer.IImmutableState collectorState) {
		return null;
	}

	@Override
	public void renderContent(RenderContent target, GL4 gl, C3DContext ctx, MatricesStack state, IRenderer.IImmutableState collectorState) {
	}

	public C3DAbstractContentUnit(final C3DRenderCore core, final String label, final RenderContent c1, final RenderContent... cx) {
		this.label = label;

		// Taking c1 on its own keeps the set non-empty, since EnumSet.of needs an element; repeats
		// in cx collapse, so (A, A, B) gives {A, B}.
		this.supportedRenderContents = EnumSet.of(c1);
		for (RenderContent c : cx) {
			this.supportedRenderContents.add(c);
		}
		this.core = core;
	}

	@Override
	public final EnumSet<RenderContent> getSupportedRenderContents() {
		// Returns the field itself, so a caller that changes the set changes what this unit
		// reports.
		return supportedRenderContents;
	}

	@Override
	public void dispose() {
		// NOP
	}

	@Override
	public void disposeContextSpecificData(C3DContext ctx) {
		// NOP
	}

	@Override
	public final String getLabel() {
		return label;
	}

	protected final void setLabel(String label) {
		this.label = label;
	}

	@Override
	public int getFaceCount() {
		return 0;
	}

	@Override
	public int getSelectedFaceCount() {
		return 0;
	}

	@Override
	public String toString() {
		// Uses the class name rather than the label, so two units of one class print alike.
		return this.getClass().getName();
	}
}
