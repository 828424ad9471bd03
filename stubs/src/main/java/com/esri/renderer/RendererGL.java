/*
 * Stand-in for the renderer library com.esri.renderer, which is not available here. States are
 * plain value objects and the clear calls go to GL; programs, uniforms, bindings and draw calls are
 * held in the states but never executed, so nothing is drawn.
 */
package com.esri.renderer;

import java.util.HashMap;
import java.util.Map;

import javax.media.opengl.GL4;

/**
 * IRenderer on a GL4. The clears are issued at once through the GL; everything else only makes
 * new states.
 */
public class RendererGL implements IRenderer {

	private static final String PROGRAM = "program", MODE = "mode", COLOR = "color", COLOR_MASK = "colorMask", BLEND = "blend", DEPTH_FUNC = "depthFunc",
			DEPTH_MASK = "depthMask", POLYGON_OFFSET = "polygonOffset", PRIMITIVE_TYPE = "primitiveType", STENCIL_FUNC = "stencilFunc", STENCIL_OP = "stencilOp",
			UNIFORMS = "uniforms";

	/** The held settings: the keys above, unit names (on/off), binding targets and vertex attributes. */
	private static final class State implements IImmutableState {
		private final Map<Object, Object> values;

		private State(Map<Object, Object> values) {
			this.values = values;
		}
	}

	private final GL4 gl;

	public RendererGL(GL4 gl) {
		this.gl = gl;
	}

	/** A copy of state with key set to value. */
	private static IImmutableState with(IImmutableState state, Object key, Object value) {
		Map<Object, Object> values = new HashMap<>(((State) state).values);
		values.put(key, value);
		return new State(values);
	}

	private static Object get(IImmutableState state, Object key) {
		return ((State) state).values.get(key);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> uniforms(IImmutableState state) {
		return (Map<String, Object>) get(state, UNIFORMS);
	}

	@Override
	public IImmutableState getInitialState(IGLSLProgram program, Mode mode) {
		Map<Object, Object> values = new HashMap<>();
		values.put(PROGRAM, program);
		values.put(MODE, mode);
		values.put(COLOR, new float[] { 1, 1, 1, 1 });
		values.put(UNIFORMS, Map.of());
		return new State(values);
	}

	@Override
	public IImmutableState setProgram(IImmutableState state, IGLSLProgram program) {
		return with(state, PROGRAM, program);
	}

	@Override
	public IImmutableState setUiMode(IImmutableState state, Mode mode) {
		return with(state, MODE, mode);
	}

	@Override
	public Mode getUiMode(IImmutableState state) {
		return (Mode) get(state, MODE);
	}

	@Override
	public IImmutableState setColor(IImmutableState state, float r, float g, float b, float a) {
		return with(state, COLOR, new float[] { r, g, b, a });
	}

	@Override
	public IImmutableState setColor(IImmutableState state, float[] rgba) {
		return setColor(state, rgba[0], rgba[1], rgba[2], rgba[3]);
	}

	@Override
	public float[] getColor(IImmutableState state) {
		return ((float[]) get(state, COLOR)).clone();
	}

	@Override
	public IImmutableState setColorMask(IImmutableState state, boolean r, boolean g, boolean b, boolean a) {
		return with(state, COLOR_MASK, new boolean[] { r, g, b, a });
	}

	@Override
	public IImmutableState setBlendOn(IImmutableState state, BlendFunc src, BlendFunc dst) {
		return setBlendOnSeparate(state, src, dst, src, dst);
	}

	@Override
	public IImmutableState setBlendOnSeparate(IImmutableState state, BlendFunc srcRGB, BlendFunc dstRGB, BlendFunc srcAlpha, BlendFunc dstAlpha) {
		return with(with(state, UnitOff.BLEND.name(), true), BLEND, new BlendFunc[] { srcRGB, dstRGB, srcAlpha, dstAlpha });
	}

	@Override
	public IImmutableState setDepthFunc(IImmutableState state, DepthFunc func) {
		return with(state, DEPTH_FUNC, func);
	}

	@Override
	public IImmutableState setDepthMask(IImmutableState state, boolean mask) {
		return with(state, DEPTH_MASK, mask);
	}

	@Override
	public IImmutableState setPolygonOffsetOn(IImmutableState state, float factor, float units) {
		return with(state, POLYGON_OFFSET, new float[] { factor, units });
	}

	@Override
	public IImmutableState setPrimitiveTypeOverride(IImmutableState state, PrimitiveTypeOverride override) {
		return with(state, PRIMITIVE_TYPE, override);
	}

	@Override
	public IImmutableState setStencilFunc(IImmutableState state, StencilFunc func, int ref, int mask) {
		return with(state, STENCIL_FUNC, new Object[] { func, ref, mask });
	}

	@Override
	public IImmutableState setStencilOp(IImmutableState state, StencilOp sfail, StencilOp dpfail, StencilOp dppass) {
		return with(state, STENCIL_OP, new StencilOp[] { sfail, dpfail, dppass });
	}

	@Override
	public IImmutableState setUnitOn(IImmutableState state, UnitOn unit) {
		return with(state, unit.name(), true);
	}

	@Override
	public IImmutableState setUnitOff(IImmutableState state, UnitOff unit) {
		return with(state, unit.name(), false);
	}

	@Override
	public IImmutableState setUniforms(IImmutableState state, RendererHelper.ParameterHelper uniforms) {
		// the helper puts new arrays on every call, so the state can share the current ones
		Map<String, Object> values = new HashMap<>(uniforms(state));
		values.putAll(uniforms.values);
		return with(state, UNIFORMS, values);
	}

	@Override
	public boolean hasUniform(IImmutableState state, String name) {
		return uniforms(state).containsKey(name);
	}

	@Override
	public IImmutableState setBinding(IImmutableState state, BindingTarget target, int name) {
		return with(state, target, name);
	}

	@Override
	public IImmutableState setVertexAttribPointers(IImmutableState state, Map<VertexAttr, int[]> pointers) {
		Map<Object, Object> values = new HashMap<>(((State) state).values);
		pointers.forEach((attr, pointer) -> values.put(attr, pointer.clone()));
		return new State(values);
	}

	@Override
	public void setupState(IImmutableState state, double[] mv, double[] proj) {
		// nothing is drawn, so there is no program to set the matrices on
	}

	@Override
	public void drawCallArrays(IImmutableState state, double[] mv, double[] proj, int glMode, int first, int count) {
		// the stand-in draws nothing
	}

	@Override
	public void clearNow(boolean color, boolean depth, float r, float g, float b, float a, IImmutableState state) {
		if (color)
			clearColor(r, g, b, a);
		if (depth)
			clearDepth(1);
	}

	@Override
	public void clearColor(float r, float g, float b, float a) {
		gl.glClearBufferfv(GL4.GL_COLOR, 0, new float[] { r, g, b, a }, 0);
	}

	@Override
	public void clearDepth(float depth) {
		gl.glClearBufferfv(GL4.GL_DEPTH, 0, new float[] { depth }, 0);
	}

	@Override
	public void clearStencil(int stencil) {
		gl.glClearBufferiv(GL4.GL_STENCIL, 0, new int[] { stencil }, 0);
	}

	@Override
	public void dispose() {
		// no GL objects are held
	}
}
