/*
 * Stand-in for the renderer library com.esri.renderer, which is not available here. Only the
 * members the project calls are present.
 */
package com.esri.renderer;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class RendererHelper {

	/**
	 * Uniform values by name, handed to IRenderer.setUniforms. Setting a name again replaces its
	 * value; values are copied, so callers may reuse their arrays.
	 */
	public static class ParameterHelper {
		final Map<String, Object> values = new LinkedHashMap<>();

		public ParameterHelper() {
		}

		/** A helper starting with the values of other; null starts empty. */
		public ParameterHelper(ParameterHelper other) {
			if (other != null) {
				values.putAll(other.values);
			}
		}

		public void uniform1f(String name, float v) {
			values.put(name, new float[] { v });
		}

		public void uniform1i(String name, int v) {
			values.put(name, new int[] { v });
		}

		public void uniform2f(String name, float v0, float v1) {
			values.put(name, new float[] { v0, v1 });
		}

		public void uniform2i(String name, int v0, int v1) {
			values.put(name, new int[] { v0, v1 });
		}

		public void uniform3f(String name, float v0, float v1, float v2) {
			values.put(name, new float[] { v0, v1, v2 });
		}

		public void uniform3f(String name, float[] v) {
			values.put(name, Arrays.copyOf(v, 3));
		}

		public void uniform4f(String name, float v0, float v1, float v2, float v3) {
			values.put(name, new float[] { v0, v1, v2, v3 });
		}

		public void uniform4f(String name, float[] v) {
			values.put(name, Arrays.copyOf(v, 4));
		}

		/** An array of vec4s, four floats each. */
		public void uniform4fv(String name, float[] v) {
			values.put(name, v.clone());
		}

		/** One or more column-first 4x4 matrices, sixteen floats each. */
		public void uniformMatrix4fv(String name, float[] v) {
			values.put(name, v.clone());
		}
	}

	/** Polygon offset presets: glPolygonOffset factor and units. */
	public enum PolygonOffsetMode {
		/** Filled scene geometry, pushed back slightly. */
		JAVA(1f, 1f),
		/** Maps and planes lying on other geometry, pushed back further. */
		JAVA_MAPS(2f, 2f),
		/** Lines, pulled forward per pixel of line width. */
		LINES(-1f, -1f);

		public final float factor;
		public final float units;

		PolygonOffsetMode(float factor, float units) {
			this.factor = factor;
			this.units = units;
		}
	}
}
