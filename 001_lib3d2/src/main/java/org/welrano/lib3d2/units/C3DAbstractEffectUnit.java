package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;

/**
 * Partial implementation of IC3DRenderEffectUnit with labelling, some default
 * decisions, and stubs for rendering.
 */
public abstract class C3DAbstractEffectUnit implements IC3DRenderEffectUnit {
	private String label;

	protected final C3DRenderCore core;

	/**
	 * The label can be replaced later through setLabel, but core stays fixed for the unit's
	 * lifetime.
	 */
	public C3DAbstractEffectUnit(final C3DRenderCore core, final String label) {
		this.label = label;
		this.core = core;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void disposeContextSpecificData(C3DContext ctx) {
	}

	@Override
	public final String getLabel() {
		return label;
	}

	protected final void setLabel(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		// Class name only, so units that share a class but have different labels print alike.
		return this.getClass().getName();
	}

	/**
	 * @param ctx the context to check
	 * @return true if context is not in wireframe mode, supports shadows and ssao,
	 *         and is not suppressing shadows while tumbling. false otherwise
	 */
	public final static boolean contextAcceptEffect(C3DContext ctx) {
		// Reads the initial UI mode, not any current one. Tumbling blocks the effect only when
		// noShadowWhileTumble is also set, so tumbling with that flag false still accepts it. A
		// null ctx throws.
		return (ctx.getInitialUiMode() != IRenderer.Mode.M_WIREFRAME)
				&& ctx.supportsShadowsAndSSAO
				&& !(ctx.isTumbling() && ctx.noShadowWhileTumble);
	}

	/**
	 * XXX default implementation, sets nothing. Override to change behavior.
	 */
	@Override
	public void evaluateTargetForEffect(GL4 gl, C3DContext ctx, C3DUnitsCoordinator coordinatorSnapshot) {
	}

	/**
	 * XXX default implementation, does nothing. Override to change behavior.
	 */
	@Override
	public void initEffect(GL4 gl, C3DContext ctx, MatricesStack stack, IRenderer.IImmutableState collectorState, C3DUnitsCoordinator coordinatorSnapshot) {
	}

	/**
	 * XXX default implementation, sets nothing. Override to change behavior.
	 */
	@Override
	public IRenderer.IImmutableState preEffectInstance(GL4 gl, C3DContext ctx, MatricesStack stack, int channelCount, IRenderer.IImmutableState collectorState) {
		return null;
	}

	/**
	 * XXX default implementation, sets nothing. Override to change behavior.
	 */
	@Override
	public IRenderer.IImmutableState preEffectPass(GL4 gl, C3DContext ctx, MatricesStack stack, int passIndex, IRenderer.IImmutableState collectorState) {
		// Same null default as preEffectInstance. passIndex and collectorState are ignored here.
		return null;
	}

	/**
	 * XXX default implementation, does nothing. Override to change behavior.
	 */
	@Override
	public void postEffectPass(GL4 gl, C3DContext ctx, MatricesStack stack, int passIndex, IRenderer.IImmutableState collectorState) {
	}

	/**
	 * XXX default implementation, does nothing. Override to change behavior.
	 */
	@Override
	public void postEffectInstance(GL4 gl, C3DContext ctx, MatricesStack stack, int channelCount, IRenderer.IImmutableState collectorState) {
	}

	/**
	 * XXX default implementation, does nothing. Override to change behavior.
	 */
	@Override
	public void applyEffect(GL4 gl, C3DContext ctx, MatricesStack stack, IRenderer.IImmutableState collectorState) {
	}
}
