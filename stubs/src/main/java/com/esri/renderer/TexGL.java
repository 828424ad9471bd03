/*
 * Stand-in for the renderer library com.esri.renderer, which is not available here. The project
 * uploads and attaches its textures with GL calls of its own, so these helpers make real GL calls.
 */
package com.esri.renderer;

import javax.media.opengl.GL4;

/** GL texture names, bindings and the active texture unit. */
public final class TexGL {

	private TexGL() {
	}

	public static int createTex(GL4 gl) {
		int[] name = new int[1];
		gl.glGenTextures(1, name, 0);
		return name[0];
	}

	public static void deleteTex(GL4 gl, int name) {
		gl.glDeleteTextures(1, new int[] { name }, 0);
	}

	public static void bindTex(GL4 gl, int target, int name) {
		gl.glBindTexture(target, name);
	}

	/** Binds name to target; with previous set, returns the name bound there before, else 0. */
	public static int bindTex(GL4 gl, int target, int name, boolean previous) {
		int[] old = new int[1];
		if (previous)
			gl.glGetIntegerv(binding(target), old, 0);
		gl.glBindTexture(target, name);
		return old[0];
	}

	/** Makes unit (0, 1, ...) the active texture unit. */
	public static void activeUnit(GL4 gl, int unit) {
		gl.glActiveTexture(GL4.GL_TEXTURE0 + unit);
	}

	/** Makes unit the active texture unit; with previous set, returns the unit active before, else 0. */
	public static int activeUnit(GL4 gl, int unit, boolean previous) {
		int[] old = { GL4.GL_TEXTURE0 };
		if (previous)
			gl.glGetIntegerv(GL4.GL_ACTIVE_TEXTURE, old, 0);
		activeUnit(gl, unit);
		return old[0] - GL4.GL_TEXTURE0;
	}

	/** The glGet name of the texture bound to target. */
	private static int binding(int target) {
		switch (target) {
		case GL4.GL_TEXTURE_3D:
			return GL4.GL_TEXTURE_BINDING_3D;
		case GL4.GL_TEXTURE_2D_ARRAY:
			return GL4.GL_TEXTURE_BINDING_2D_ARRAY;
		case GL4.GL_TEXTURE_CUBE_MAP:
			return GL4.GL_TEXTURE_BINDING_CUBE_MAP;
		case GL4.GL_TEXTURE_CUBE_MAP_ARRAY:
			return GL4.GL_TEXTURE_BINDING_CUBE_MAP_ARRAY;
		case GL4.GL_TEXTURE_2D_MULTISAMPLE:
			return GL4.GL_TEXTURE_BINDING_2D_MULTISAMPLE;
		default:
			return GL4.GL_TEXTURE_BINDING_2D;
		}
	}
}
