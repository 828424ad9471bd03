/*
 * Stand-in for the renderer library com.esri.renderer, which is not available here. Only the
 * members the project calls are present.
 */
package com.esri.renderer;

import java.util.Map;

/**
 * Renderer with immutable states: every set*() returns a new state holding the value and leaves the
 * given state unchanged. Draw calls take the state to draw with.
 */
public interface IRenderer {

	/** An immutable snapshot of render settings. */
	interface IImmutableState {
	}

	enum Mode {
		M_WIREFRAME, M_SHADED, M_TEXTURED
	}

	enum PolygonMode {
		POINT, LINE, FILL
	}

	enum PrimitiveTypeOverride {
		DEFAULT, POINTS, LINES
	}

	enum BlendFunc {
		ZERO, ONE, SRC_COLOR, ONE_MINUS_DST_COLOR, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, DST_ALPHA
	}

	enum DepthFunc {
		NEVER, LESS, LEQUAL, GREATER, ALWAYS
	}

	enum StencilFunc {
		EQUAL, GEQUAL
	}

	enum StencilOp {
		KEEP, REPLACE, INCR
	}

	enum UnitOn {
		CULL_FACE, DEPTH_TEST, STENCIL_TEST
	}

	enum UnitOff {
		BLEND, CULL_FACE, DEPTH_TEST
	}

	/** Vertex attribute slots with the names the shaders declare them under. */
	enum VertexAttr {
		POSITION("position"), NORMAL("normal"), COLOR("color"), TEXTURE("texCoord"), SEL("sel"), VIS("vis"), IDs("ids"), INDICES("indices");

		private final String name;

		VertexAttr(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/** A binding point: what is bound (texture kind or buffer) and the texture unit. */
	record BindingTarget(BindingTargetName name, int unit) {

		public enum BindingTargetName {
			TEXTURE_2D, TEXTURE_3D, TEXTURE_2D_ARRAY, TEXTURE_CUBE_MAP, TEXTURE_CUBE_MAP_ARRAY, TEXTURE_2D_MULTISAMPLE, FRAMEBUFFER, RENDERBUFFER, PIXEL_PACK_BUFFER
		}

		public static final BindingTarget TEXTURE_2D_0 = new BindingTarget(BindingTargetName.TEXTURE_2D, 0);
		public static final BindingTarget TEXTURE_2D_1 = new BindingTarget(BindingTargetName.TEXTURE_2D, 1);
		public static final BindingTarget TEXTURE_2D_2 = new BindingTarget(BindingTargetName.TEXTURE_2D, 2);
		public static final BindingTarget TEXTURE_3D_0 = new BindingTarget(BindingTargetName.TEXTURE_3D, 0);
		public static final BindingTarget TEXTURE_2D_ARRAY_0 = new BindingTarget(BindingTargetName.TEXTURE_2D_ARRAY, 0);
		public static final BindingTarget TEXTURE_CUBE_MAP_0 = new BindingTarget(BindingTargetName.TEXTURE_CUBE_MAP, 0);
		public static final BindingTarget TEXTURE_CUBE_MAP_ARRAY_0 = new BindingTarget(BindingTargetName.TEXTURE_CUBE_MAP_ARRAY, 0);
		public static final BindingTarget TEXTURE_2D_MULTISAMPLE_0 = new BindingTarget(BindingTargetName.TEXTURE_2D_MULTISAMPLE, 0);
		public static final BindingTarget FRAMEBUFFER = new BindingTarget(BindingTargetName.FRAMEBUFFER, 0);
		public static final BindingTarget RENDERBUFFER = new BindingTarget(BindingTargetName.RENDERBUFFER, 0);
		public static final BindingTarget PIXEL_PACK_BUFFER = new BindingTarget(BindingTargetName.PIXEL_PACK_BUFFER, 0);
	}

	/** A state with the given program (null is accepted) and render mode, white colour and nothing else set. */
	IImmutableState getInitialState(IGLSLProgram program, Mode mode);

	IImmutableState setProgram(IImmutableState state, IGLSLProgram program);

	IImmutableState setUiMode(IImmutableState state, Mode mode);

	Mode getUiMode(IImmutableState state);

	IImmutableState setColor(IImmutableState state, float r, float g, float b, float a);

	IImmutableState setColor(IImmutableState state, float[] rgba);

	float[] getColor(IImmutableState state);

	IImmutableState setColorMask(IImmutableState state, boolean r, boolean g, boolean b, boolean a);

	IImmutableState setBlendOn(IImmutableState state, BlendFunc src, BlendFunc dst);

	IImmutableState setBlendOnSeparate(IImmutableState state, BlendFunc srcRGB, BlendFunc dstRGB, BlendFunc srcAlpha, BlendFunc dstAlpha);

	IImmutableState setDepthFunc(IImmutableState state, DepthFunc func);

	IImmutableState setDepthMask(IImmutableState state, boolean mask);

	IImmutableState setPolygonOffsetOn(IImmutableState state, float factor, float units);

	IImmutableState setPrimitiveTypeOverride(IImmutableState state, PrimitiveTypeOverride override);

	IImmutableState setStencilFunc(IImmutableState state, StencilFunc func, int ref, int mask);

	IImmutableState setStencilOp(IImmutableState state, StencilOp sfail, StencilOp dpfail, StencilOp dppass);

	IImmutableState setUnitOn(IImmutableState state, UnitOn unit);

	IImmutableState setUnitOff(IImmutableState state, UnitOff unit);

	/** Adds the helper's uniform values to the state; later changes to the helper do not reach the state. */
	IImmutableState setUniforms(IImmutableState state, RendererHelper.ParameterHelper uniforms);

	boolean hasUniform(IImmutableState state, String name);

	IImmutableState setBinding(IImmutableState state, BindingTarget target, int name);

	/** Each entry is {buffer, components, GL type, stride bytes, offset bytes}, or {buffer} for indices. */
	IImmutableState setVertexAttribPointers(IImmutableState state, Map<VertexAttr, int[]> pointers);

	/** Sets the column-first model-view and projection matrices for the state's program. */
	void setupState(IImmutableState state, double[] mv, double[] proj);

	/** Draws count vertices from first of the state's vertex arrays as glMode primitives. */
	void drawCallArrays(IImmutableState state, double[] mv, double[] proj, int glMode, int first, int count);

	/** Clears the colour and/or depth buffer of the current draw framebuffer. */
	void clearNow(boolean color, boolean depth, float r, float g, float b, float a, IImmutableState state);

	void clearColor(float r, float g, float b, float a);

	void clearDepth(float depth);

	void clearStencil(int stencil);

	void dispose();
}
