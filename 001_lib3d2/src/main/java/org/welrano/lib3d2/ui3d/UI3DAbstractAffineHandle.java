/*
 * Base behaviour for handles owned by a UI3DComponent. Coordinate conversions, enabled state,
 * rendering need and pre-pass alpha all come from that component. Each handle supplies two scene
 * leaves that both call the subclass's render: the pre-render leaf draws with depth writes off at
 * the component's alpha, and the render leaf draws at full alpha with a less-or-equal depth test.
 * begin and end set and clear this handle as the component's selected handle, and cancel resets
 * the root transform before calling end. Static helpers derive a tinted colour and a view-angle
 * fade alpha, using scratch vectors shared by every instance.
 */
package org.welrano.lib3d2.ui3d;

import static org.welrano.math.LinearInterpolation.interpolate;
import static org.welrano.math.MathUtilities.clamp;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.DepthFunc;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.C3DNode;
import org.welrano.lib3d2.state.C3DCameras.Camera;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIScalar;
import org.welrano.ui.hid.UIVector;

public abstract class UI3DAbstractAffineHandle extends UI3DAbstractHandle {

	public static final float GOLDEN_RATIO = 1.618f;

	/**
	 * Used by cancel to reset the root's translation and rotation to zero.
	 */
	private static final Vector3Df ZERO_VECTOR3DF = new Vector3Df(0.0f, 0.0f, 0.0f);
	/**
	 * Used by cancel to reset the root's scale to one on every axis.
	 */
	private static final Vector3Df UNIT_VECTOR3DF = new Vector3Df(1.0, 1.0, 1.0);

	protected final UI3DComponent component;

	/**
	 * calcColor blends each channel toward black by DARKEN_W and toward white by LIGHTEN_W.
	 */
	public static final float DARKEN_W = 0.1f;
	public static final float LIGHTEN_W = 0.4f;

	/**
	 * In getAlpha, alpha stays 0 up to the fade angle and then ramps to 1 over this blend angle.
	 * With the defaults, the ramp runs from 15° to 20°.
	 */
	protected static final float BLEND_ANGLE = (float) Math.toRadians(5.0);
	protected static final float FADE_ANGLE = (float) Math.toRadians(15.0);

	/**
	 * dir and tmpO are static scratch vectors. getAlpha(v, …) overwrites dir, and the context
	 * overloads overwrite tmpO, so these calls must not overlap.
	 */
	private static final Vector3Df dir = new Vector3Df();
	private static final Vector3Df tmpO = new Vector3Df();

	protected UI3DAbstractAffineHandle(UI3DComponent component) {
		this.component = component;
	}

	protected Vector3Df pointToRenderSpace(Vector3Df s, Vector3Df d) {
		return component.pointToRenderSpace(s, d);
	}

	protected Vector3Df directionToRenderSpace(Vector3Df s, Vector3Df d) {
		return component.directionToRenderSpace(s, d);
	}

	protected Vector3Df pointToLocalSpace(Vector3Df s, Vector3Df d) {
		return component.pointToLocalSpace(s, d);
	}

	protected Vector3Df directionToLocalSpace(Vector3Df s, Vector3Df d) {
		return component.directionToLocalSpace(s, d);
	}

	/**
	 * Maps one unit (one SWT unit when DPI scaling is on, one GL unit otherwise) at p to a
	 * render-space length, so geometry scaled by it keeps a constant on-screen size.
	 */
	public float getUniformScale(C3DContext context, Vector3Df p) {
		return context.mapViewportToRenderScale(p, component.getUseDPIScaling() ? UIScalar.fromSWT(1) :
			UIScalar.fromGL(1.0f));
	}

	@Override
	public void begin(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector mouseSource) {
		component.updateSelectedHandle(this);
	}

	@Override
	public void drag(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector mouseSource) {
	}

	@Override
	public void end(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector mouseSource) {
		component.updateSelectedHandle(null);
	}

	/**
	 * Called from both leaves: with the component's alpha in the pre-pass and with 1.0 in the main
	 * pass.
	 */
	protected abstract void render(GL4 gl, C3DContext context, float alpha, MatricesStack stack, IImmutableState state);

	protected float getAlphaPreNode() {
		return component.getAlpha();
	}

	protected void onNodeDisposal(GL4 gl) {
	}

	/**
	 * A new leaf is built on each call. Its null bounding box leaves it out of bounds computation,
	 * and disposal is forwarded to onNodeDisposal.
	 */
	@Override
	public final C3DNode getPreRenderNode() {
		return new C3DLeaf("HandlePreRenderNode") {
			@Override
			protected void render(GL4 gl, C3DContext context, MatricesStack stack, IImmutableState state) {
				if (!UI3DAbstractAffineHandle.this.visible) {
					return;
				}
				// draw without writing depth
				state = context.getRenderer().setDepthMask(state, false);
				// Uses the component's current alpha, so a pre-pass whose alpha is lowered shows
				// the handle faintly where it would otherwise be hidden.
				UI3DAbstractAffineHandle.this.render(gl, context, getAlphaPreNode(), stack, state);
			}

			@Override
			protected void disposeInternal(GL4 gl) {
				onNodeDisposal(gl);
			}

			@Override
			public C3DBoundingBox getLocalBoundingBox() {
				return null;
			}
		};
	}

	@Override
	public final C3DNode getRenderNode() {
		return new C3DLeaf("HandleRenderNode") {
			@Override
			protected void render(GL4 gl, C3DContext context, MatricesStack stack, IImmutableState state) {
				if (!UI3DAbstractAffineHandle.this.visible) {
					return;
				}
				// let fragments at equal depth pass
				state = context.getRenderer().setDepthFunc(state, DepthFunc.LEQUAL);
				UI3DAbstractAffineHandle.this.render(gl, context, 1.0f, stack, state);
			}

			@Override
			protected void disposeInternal(GL4 gl) {
				onNodeDisposal(gl);
			}

			@Override
			public C3DBoundingBox getLocalBoundingBox() {
				return null;
			}
		};
	}

	public static IImmutableState calcColor(IRenderer renderer, C3DColor color, float alpha, boolean enabled,
			boolean lighter, boolean adjustAlpha, IImmutableState initial) {
		return calcColor(color, alpha, enabled, lighter, adjustAlpha).iStateColor4(renderer, initial);
	}

	/**
	 * When adjustAlpha is set, alpha is capped at 0.75. A disabled handle returns GREY50 and
	 * ignores both alpha and the lighter flag. Otherwise each RGB channel is blended toward white
	 * (lighter) or black, and the resulting alpha is used.
	 */
	public static C3DColor calcColor(C3DColor color, float alpha, boolean enabled, boolean lighter,
			boolean adjustAlpha) {
		alpha = adjustAlpha ? Math.min(alpha, 0.75f) : alpha;
		if (!enabled) {
			return C3DColor.GREY50;
		}
		if (lighter) {
			return new C3DColor(interpolate(color.getRed(), 1.0f, LIGHTEN_W),
					interpolate(color.getGreen(), 1.0f, LIGHTEN_W), interpolate(color.getBlue(), 1.0f, LIGHTEN_W),
					alpha);
		} else {
			return new C3DColor(interpolate(color.getRed(), 0.0f, DARKEN_W),
					interpolate(color.getGreen(), 0.0f, DARKEN_W), interpolate(color.getBlue(), 0.0f, DARKEN_W), alpha);
		}

	}

	public static float getAlpha(Vector3Df v, Vector3Df a, boolean reverse) {
		return getAlpha(v, a, reverse, FADE_ANGLE);
	}

	/**
	 * The angle between v's direction and axis a uses |dot|, so it lies in 0..90° whatever the
	 * sign (a is taken to be unit length). With reverse, the angle is measured from the
	 * perpendicular instead. Example without reverse: an angle of 17.5° gives (17.5−15)/5 = 0.5.
	 * With reverse, a view 80° from the axis gives |80−90| = 10°, which is below 15°, so the
	 * result is 0.
	 */
	public static float getAlpha(Vector3Df v, Vector3Df a, boolean reverse, float fadeAngle) {
		v.normalized(dir);
		float angle = (float) Math.acos(Math.abs(dir.dot(a)));
		angle = Math.abs(angle - (reverse ? 1.5707964f : 0.0f)) - fadeAngle;
		return clamp(0.0f, 1.0f, angle / BLEND_ANGLE);
	}

	public float getAlpha(C3DContext context, Vector3Df a, boolean reverse) {
		return getAlpha(context, a, reverse, FADE_ANGLE);
	}

	/**
	 * In perspective, v is the eye position in local space, which acts as the direction from the
	 * local origin to the camera. In orthographic view, every point shares the negated view
	 * vector, which is converted as a direction.
	 */
	public float getAlpha(C3DContext context, Vector3Df a, boolean reverse, float fadeAngle) {
		final Camera camera = context.getCamera();
		if (camera.perspective) {
			return getAlpha(pointToLocalSpace(camera.getTranslate(context.getRenderCore().getOrigin()), tmpO), a,
					reverse, fadeAngle);
		} else {
			tmpO.set(camera.getNegatedViewVector());
			return getAlpha(directionToLocalSpace(tmpO, tmpO), a, reverse, fadeAngle);
		}
	}

	public UI3DComponent getComponent() {
		return component;
	}

	/**
	 * Restores identity translation, rotation and scale on the component root, then calls end so
	 * the selected handle is cleared.
	 */
	@Override
	public void cancel(C3DContext context, AbstractToolDispatcher<?> dispatcher) {
		component.getRoot().getTransform().t(ZERO_VECTOR3DF);
		component.getRoot().getTransform().r(ZERO_VECTOR3DF);
		component.getRoot().getTransform().s(UNIT_VECTOR3DF);
		end(context, dispatcher, UIVector.ZERO);
	}

	protected boolean needsRendering() {
		return component.needsRendering();
	}

	protected boolean isEnabled() {
		return component.isEnabled();
	}
}
