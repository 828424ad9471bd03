/*
 * Keeps a polyline as a flat list of xyz float triples and draws it in one of four styles. Every
 * mutator clears the cached bounding box, which getLocalBoundingBox rebuilds on demand from the
 * current points. render applies the optional color to the renderer state and hands off to
 * drawLines, which branches on drawStyle: LINE streams the points into a line-strip builder,
 * SPHERE and CYLINDER place scaled unit quadrics along each segment, and ARROW draws the strip and
 * then a cone and a flat disk at each segment start. Quadrics are built on first use and released
 * in disposeInternal.
 */
package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.collections.FloatList;
import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.IC3DVertexProvider;
import org.welrano.lib3d2.buffers.C3DVboBuilder;
import org.welrano.lib3d2.buffers.C3DVboBuilderPrimitives;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.math.BasisUtilities;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;

/**
 * Polyline leaf that can be drawn as a line strip, as spheres, as cylinders or with arrows.
 */
public class C3DLine extends C3DLeaf implements IC3DVertexProvider {
	public enum DrawStyle {
		/** default */
		LINE, SPHERE, CYLINDER, ARROW
	}

	/**
	 * Point i occupies floats 3i, 3i+1 and 3i+2, so every point index taken by the methods below
	 * is multiplied by 3, and size() divides by 3.
	 */
	private FloatList points = new FloatList(6);

	private C3DColor color;
	/**
	 * When true, LINE and ARROW repeat the first vertex at the end, and the solid styles add a
	 * segment from the last point back to the first.
	 */
	private boolean loop;
	/**
	 * Only the LINE style reads this flag, and it reads color's channels, so color must be set
	 * when it is on.
	 */
	private boolean fade = false;
	/**
	 * When false, gizmoWidth is converted by mapViewportToRenderScale using three times its value
	 * at the first point; when true, it is used as a render-space width.
	 */
	private boolean gizmoWidthAbsolute = false;
	float gizmoWidth = 1;
	private DrawStyle drawStyle = DrawStyle.LINE;

	/**
	 * One builder is refilled on every frame for both the LINE and ARROW styles.
	 */
	C3DVboBuilder vboBuilderLines = new C3DVboBuilder();

	/**
	 * Unit primitives are created when a style first needs them, scaled per draw through render
	 * arguments or the modelview, and disposed only if they were created.
	 */
	C3DVboBuilderPrimitives.C3DQuadric sphere = null;
	C3DVboBuilderPrimitives.C3DQuadric cylinder = null;
	C3DVboBuilderPrimitives.C3DQuadric cone = null;

	public void setFade(boolean fade) {
		this.fade = fade;
	}

	public void setDrawStyle(DrawStyle drawStyle) {
		this.drawStyle = drawStyle;
	}

	public void setGizmoWidthAbsolute(boolean gizmoWidthAbsolute) {
		this.gizmoWidthAbsolute = gizmoWidthAbsolute;
	}

	public void setGizmoWidth(float gizmoWidth) {
		this.gizmoWidth = gizmoWidth;
	}

	public C3DLine() {
		super("line");
	}

	public C3DLine(final C3DColor c) {
		super("line");
		this.color = c;
	}

	public C3DLine(final boolean closedLoop) {
		super("line");
		this.loop = closedLoop;
	}

	public C3DLine(final C3DColor color, final boolean closedLoop) {
		super("line");

		this.color = color;
		this.loop = closedLoop;
	}

	public C3DLine(final float[] p0xyz, final float[] p1xyz, final C3DColor color) {
		this();
		set(p0xyz, p1xyz);
		setColor(color);
	}

	public final C3DColor getColor() {
		return color;
	}

	public final void setColor(final C3DColor color) {
		this.color = color;
	}

	/**
	 * Adds the difference between the wanted and current alpha, so the result has exactly the
	 * given alpha; color must be non-null.
	 */
	public final void setAlpha(final float alpha) {
		color = color.add(0, 0, 0, alpha - color.getAlpha());
	}

	public final void add(final float[] point) {
		points.add(point[0]);
		points.add(point[1]);
		points.add(point[2]);

		// Clearing the cache makes the next getLocalBoundingBox call rebuild it from the points.
		boundingBox = null;
	}

	public final void add(final float x, final float y, final float z) {
		points.add(x);
		points.add(y);
		points.add(z);

		boundingBox = null;
	}

	public final void add(final Vector3Df vector) {
		points.add(vector.c[0]);
		points.add(vector.c[1]);
		points.add(vector.c[2]);

		boundingBox = null;
	}

	/**
	 * pos and count are in points, not floats: remove(1, 2) removes floats 3 through 8, the second
	 * and third points.
	 */
	public final void remove(final int pos, final int count) {
		points.remove(pos * 3, count * 3);

		boundingBox = null;
	}

	/**
	 * Three float removals drop the z, y and x of the final point.
	 */
	public final void removeLast() {
		points.removeLast();
		points.removeLast();
		points.removeLast();

		boundingBox = null;
	}

	public final void set(final float x0, final float y0, final float z0, final float x1,
			final float y1, final float z1) {
		points.clear();

		points.add(x0);
		points.add(y0);
		points.add(z0);

		points.add(x1);
		points.add(y1);
		points.add(z1);

		boundingBox = null;
	}

	/**
	 * add already clears the bounding box, so this overload does not repeat it.
	 */
	public final void set(final float[] p0xyz, final float[] p1xyz) {
		points.clear();

		add(p0xyz);
		add(p1xyz);
	}

	public final void set(final Vector3Df p0, final Vector3Df p1) {
		points.clear();

		add(p0.c);
		add(p1.c);
	}

	public final void set(final Vector3Df p0, final Vector3Df p1, final Vector3Df p2) {
		points.clear();

		add(p0.c);
		add(p1.c);
		add(p2.c);
	}

	public final void set(final Vector3D p0, final Vector3D p1) {
		points.clear();

		add((float) p0.c[0], (float) p0.c[1], (float) p0.c[2]);
		add((float) p1.c[0], (float) p1.c[1], (float) p1.c[2]);
	}

	/**
	 * Overwrites an existing point; idx must be below size().
	 */
	public final void set(int idx, final float[] p) {
		points.set(idx * 3 + 0, p[0]);
		points.set(idx * 3 + 1, p[1]);
		points.set(idx * 3 + 2, p[2]);

		boundingBox = null;
	}

	public final void set(int idx, final Vector3Df p) {
		points.set(idx * 3 + 0, p.c[0]);
		points.set(idx * 3 + 1, p.c[1]);
		points.set(idx * 3 + 2, p.c[2]);

		boundingBox = null;
	}

	public final void set(int idx, final float x, final float y, final float z) {
		points.set(idx * 3 + 0, x);
		points.set(idx * 3 + 1, y);
		points.set(idx * 3 + 2, z);

		boundingBox = null;
	}

	public final void clear() {
		points.clear();

		boundingBox = null;
	}

	public final float[] getVertices() {
		return points.toSimpleArray();
	}

	/**
	 * Appends w = 1 to give homogeneous coordinates.
	 */
	public final float[] get4f(int idx) {
		return new float[] { points.get(idx * 3), points.get(idx * 3 + 1), points.get(idx * 3 + 2),
				1 };
	}

	public final float[] get(int idx) {
		return new float[] { points.get(idx * 3), points.get(idx * 3 + 1), points.get(idx * 3 + 2) };
	}

	public final Vector3Df getVec(int idx) {
		return new Vector3Df(points.get(idx * 3), points.get(idx * 3 + 1), points.get(idx * 3 + 2));
	}

	/**
	 * Vector from point idx to point idx + 1, so idx + 1 must be below size(); it does not wrap
	 * around for a loop.
	 */
	public final Vector3Df getEdgeVec(int idx) {
		return new Vector3Df(points.get(idx * 3 + 3) - points.get(idx * 3),
				points.get(idx * 3 + 4) - points.get(idx * 3 + 1),
				points.get(idx * 3 + 5) - points.get(idx * 3 + 2));
	}

	/**
	 * Same bounds as getEdgeVec, computed from two fresh vectors.
	 */
	public final float getLengthSquared(int idx) {
		return getVec(idx + 1).sub(getVec(idx)).lengthSquared();
	}

	public final float getLength(int idx) {
		return (float) Math.sqrt(getLengthSquared(idx));
	}

	public final float getX(int idx) {
		return points.get(idx * 3);
	}

	public final float getY(int idx) {
		return points.get(idx * 3 + 1);
	}

	public final float getZ(int idx) {
		return points.get(idx * 3 + 2);
	}

	public final void setX(int idx, float x) {
		points.set(idx * 3, x);
		boundingBox = null;
	}

	public final void setY(int idx, float y) {
		points.set(idx * 3 + 1, y);
		boundingBox = null;
	}

	public final void setZ(int idx, float z) {
		points.set(idx * 3 + 2, z);
		boundingBox = null;
	}

	public final int size() {
		return points.size() / 3;
	}

	/**
	 * Uses only the first two points, so it gives the first segment's direction and needs at least
	 * two points.
	 */
	public Vector3Df getDirection(Vector3Df result) {
		if (result == null) {
			result = new Vector3Df();
		}
		result.set(points.get(3) - points.get(0), points.get(4) - points.get(1),
				points.get(5) - points.get(2));
		return result;
	}

	/**
	 * Midpoint of the first segment only, again needing two points.
	 */
	public Vector3Df getMidpoint(Vector3Df result) {
		if (result == null) {
			result = new Vector3Df();
		}
		result.set(.5f * (points.get(3) + points.get(0)), .5f * (points.get(4) + points.get(1)),
				.5f * (points.get(5) + points.get(2)));
		return result;
	}

	@Override
	protected void render(GL4 gl, C3DContext c, MatricesStack stack, IRenderer.IImmutableState state) {
		if (points.isEmpty()) {
			return;
		}

		// With a null color the incoming state's color is kept.
		if (color != null) {
			state = color.iStateColor4(c.getRenderer(), state);
		}

		drawLines(gl, c, stack, state);
	}

	private void drawLines(GL4 gl, C3DContext c, MatricesStack stack, IRenderer.IImmutableState iStateColor) {
		if (drawStyle == DrawStyle.LINE) {
			vboBuilderLines.beginUpdate();
			vboBuilderLines.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.LINE_STRIP);

			float[] pointsArray = points._getArray();

			if (fade) {
				// Example with three points, open: size 9, dimStep 1/6, and i = 0, 3, 6 give alpha
				// factors 1, 0.5 and 0. As a loop, dimStep is 1/9, giving 1, 2/3 and 1/3.
				final float dimStep = 1f / (points.size() - (loop ? 0 : 3));
				for (int i = 0; i < points.size(); i += 3) {
					float alpha = color.getAlpha() * (1 - i * dimStep);
					vboBuilderLines.color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
					vboBuilderLines.vertex(pointsArray[i], pointsArray[i + 1], pointsArray[i + 2]);
				}
				// The color set here belongs to the closing vertex added just below, so a faded
				// loop ends at alpha 0.
				if (loop) {
					vboBuilderLines.color(color.getRed(), color.getGreen(), color.getBlue(), 0);
				}
			} else {
				for (int i = 0; i < points.size(); i += 3) {
					vboBuilderLines.vertex(pointsArray[i], pointsArray[i + 1], pointsArray[i + 2]);
				}
			}

			// Repeating the first vertex closes the strip.
			if (loop) {
				vboBuilderLines.vertex(pointsArray[0], pointsArray[1], pointsArray[2]);
			}

			vboBuilderLines.endUpdateAndDraw(c, gl, iStateColor, stack, 1);
		} else if (drawStyle == DrawStyle.CYLINDER || drawStyle == DrawStyle.SPHERE) {
			float[] pointsArray = points._getArray();

			// The solid styles switch to this shaded program instead of the plain line drawing.
			C3DGLSLProgram phongWebGL = C3DShaderRegistry.getGLSLProgram(c.renderHost, "nvcHeadLight");
			tmp0.set(pointsArray[0], pointsArray[1], pointsArray[2]);
			// The width is derived once from the first point and reused for every segment.
			float w = this.gizmoWidth;;
			if (!this.gizmoWidthAbsolute) {
				w = c.mapViewportToRenderScale(tmp0, 3 * this.gizmoWidth);
			}
			iStateColor = c.getRenderer().setProgram(iStateColor, phongWebGL);
			iStateColor = c.getRenderer().setUnitOn(iStateColor, IRenderer.UnitOn.CULL_FACE);

			iStateColor = c.getRenderer().setPrimitiveTypeOverride(iStateColor, IRenderer.PrimitiveTypeOverride.DEFAULT);

			// An open line of n points has n - 1 segments and a loop has n; the modulo below maps
			// the last loop segment back to point 0.
			for (int i = 0; i < points.size() / 3 - (loop ? 0 : 1); i++) {
				int idx = i * 3;
				Vector3Df p0 = tmp0.set(pointsArray[idx], pointsArray[idx + 1], pointsArray[idx + 2]);
				idx = (i + 1) % (points.size() / 3) * 3;
				Vector3Df p1 = tmp1.set(pointsArray[idx], pointsArray[idx + 1], pointsArray[idx + 2]);
				float z0 = c.mapToViewport(p0).getZ();
				float z1 = c.mapToViewport(p1).getZ();
				// The swap only reorders the endpoints so p0 has the larger viewport z; the
				// segment covered stays the same.
				if (z1 > z0) {
					Vector3Df t = p1;
					p1 = p0;
					p0 = t;
				}

				Vector3Df dir = p1.sub(p0, tmp3);
				float len = dir.length();
				int numCylinders = 1;
				if (drawStyle == DrawStyle.SPHERE) {
					// obtain numCylinders so as for the spheres to slightly overlap
					numCylinders = Math.max(1, (int) (len / (2.5f * w)));

				}
				// dir becomes the step between two consecutive segments
				dir.mul(1f / numCylinders, dir);
				// len becomes the length of one step, so dividing dir by it below gives a unit
				// vector for the basis.
				len = len / numCylinders;
				// Column-first matrix whose z axis follows the segment, so the unit primitives
				// extend along it once scaled.
				float[] basis = BasisUtilities.createBasisZUp(dir.mul(1f / len)).toArrayColumnFirst(null);

				for (int j = 0; j < numCylinders; j++) {
					// Each primitive gets its own push and pop, so the modelview is back to its
					// prior state after the loop.
					stack.getMv().pushMatrix();
					stack.getMv().translate(
							p0.c[0] + j * dir.c[0],
							p0.c[1] + j * dir.c[1],
							p0.c[2] + j * dir.c[2]);
					stack.getMv().multMatrix(basis);

					if (drawStyle == DrawStyle.SPHERE) {
						if (sphere == null) {
							sphere = new C3DVboBuilderPrimitives.C3DQuadric();
							C3DVboBuilderPrimitives.Sphere(sphere, 1.0, 8, 8);
						}
						sphere.render(gl, c, stack, iStateColor, w, w, w);
					} else {
						if (cylinder == null) {
							cylinder = new C3DVboBuilderPrimitives.C3DQuadric();
							// Unit cylinder scaled at render time to radius w and height len, one
							// step long.
							C3DVboBuilderPrimitives.Cylinder(cylinder, 1, 1, 1, 12, 1);
						}
						cylinder.render(gl, c, stack, iStateColor, w, w, len);
					}

					stack.getMv().popMatrix();
				}
			}
		} else if (drawStyle == DrawStyle.ARROW) {
			// The cone quadric below differs from the cylinder only in its second argument, which
			// is zero.
			if (cylinder == null) {
				cylinder = new C3DVboBuilderPrimitives.C3DQuadric();
				C3DVboBuilderPrimitives.Cylinder(cylinder, 1, 1, 1, 12, 1);
			}
			if (cone == null) {
				cone = new C3DVboBuilderPrimitives.C3DQuadric();
				C3DVboBuilderPrimitives.Cylinder(cone, 1, 0, 1, 12, 1);
			}

			// The plain strip is drawn first, with the incoming state, before the shaded arrow
			// parts.
			vboBuilderLines.beginUpdate();
			vboBuilderLines.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.LINE_STRIP);

			float[] pointsArray = points._getArray();

			for (int i = 0; i < points.size(); i += 3) {
				vboBuilderLines.vertex(pointsArray[i], pointsArray[i + 1], pointsArray[i + 2]);
			}

			if (loop) {
				vboBuilderLines.vertex(pointsArray[0], pointsArray[1], pointsArray[2]);
			}

			vboBuilderLines.endUpdateAndDraw(c, gl, iStateColor, stack, 1);

			C3DGLSLProgram phongWebGL = C3DShaderRegistry.getGLSLProgram(c.renderHost, "nvcHeadLight");
			tmp0.set(pointsArray[0], pointsArray[1], pointsArray[2]);
			float w = this.gizmoWidth;;
			if (!this.gizmoWidthAbsolute) {
				w = c.mapViewportToRenderScale(tmp0, 3 * this.gizmoWidth);
			}
			iStateColor = c.getRenderer().setProgram(iStateColor, phongWebGL);

			iStateColor = c.getRenderer().setPrimitiveTypeOverride(iStateColor, IRenderer.PrimitiveTypeOverride.DEFAULT);

			for (int i = 0; i < points.size() / 3 - (loop ? 0 : 1); i++) {
				// current point
				int idx = i * 3;
				Vector3Df p0 = tmp0.set(pointsArray[idx], pointsArray[idx + 1], pointsArray[idx + 2]);

				// next point
				idx = (i + 1) % (points.size() / 3) * 3;
				Vector3Df p1 = tmp1.set(pointsArray[idx], pointsArray[idx + 1], pointsArray[idx + 2]);

				// true if p1 is closer to the camera than p0
				boolean dirCamTowardsP1 = false;
				float z0 = c.mapToViewport(p0).getZ();
				float z1 = c.mapToViewport(p1).getZ();
				if (z1 < z0) {
					// A smaller viewport z at p1 selects the branch that draws the cone before the
					// disk.
					dirCamTowardsP1 = true;
				}

				// dir points from the next point back to the current one, so the basis z axis runs
				// from p1 toward p0, with the origin placed at p0.
				Vector3Df dir = p0.sub(p1, tmp3).normalized(tmp4);

				float[] basis = BasisUtilities.createBasisZUp(dir).toArrayColumnFirst(null);

				// Example with w = 2: the disk sits 3 units back along z, is 2.8 wide and 1/3
				// thick, and the cone is scaled to 2, 2 and 7.
				float len = 1.5f * w;
				float tipLen = w / 6;
				float cylinderWidth = 1.4f * w;

				float[] currentColor = c.getRenderer().getColor(iStateColor);

				stack.getMv().pushMatrix();
				stack.getMv().translate(p0.c[0], p0.c[1], p0.c[2]);
				stack.getMv().multMatrix(basis);

				// Both branches draw the same cone at p0 and the same disk at z = -len; they
				// differ only in which is drawn first.
				if (dirCamTowardsP1) {
					IRenderer.IImmutableState state = c.getRenderer().setUnitOn(iStateColor,
							IRenderer.UnitOn.CULL_FACE);

					stack.getMv().pushMatrix();
					stack.getMv().scale(w, w, 3.5f * w);

					cone.render(gl, c, stack, state);

					stack.getMv().popMatrix();

					// The cone's scale was popped, so this offset and scale apply only to the
					// disk.
					stack.getMv().translate(0, 0, -len);
					stack.getMv().scale(cylinderWidth, cylinderWidth, tipLen);
					// The disk uses 90 percent of the current alpha, while the cone keeps the full
					// color.
					state = c.getRenderer().setColor(iStateColor,
							currentColor[0], currentColor[1], currentColor[2],
							0.9f * currentColor[3]);
					cylinder.render(gl, c, stack, state);
				} else {
					stack.getMv().translate(0, 0, -len);
					IRenderer.IImmutableState state = c.getRenderer().setColor(iStateColor,
							currentColor[0], currentColor[1], currentColor[2],
							0.9f * currentColor[3]);

					stack.getMv().pushMatrix();
					stack.getMv().scale(cylinderWidth, cylinderWidth, tipLen);

					cylinder.render(gl, c, stack, state);

					stack.getMv().popMatrix();

					// The disk's scale was popped, so moving back by len returns to p0 for the
					// cone.
					stack.getMv().translate(0, 0, len);
					stack.getMv().scale(w, w, 3.5f * w);
					// Face culling is turned on only in the cone's state; the disk is drawn with
					// the unaltered iStateColor apart from its color.
					state = c.getRenderer().setUnitOn(iStateColor, IRenderer.UnitOn.CULL_FACE);

					cone.render(gl, c, stack, state);
				}

				stack.getMv().popMatrix();
			}
		}
	}

	private C3DBoundingBox boundingBox;

	@Override
	public C3DBoundingBox getLocalBoundingBox() {
		// Built lazily and kept until a mutator clears it.
		if (boundingBox == null) {
			boundingBox = new C3DBoundingBox();

			float[] pointsArray = points._getArray();
			for (int i = 0; i < points.size(); i += 3) {
				boundingBox.add(pointsArray[i], pointsArray[i + 1], pointsArray[i + 2]);
			}
		}

		return boundingBox;
	}

	@Override
	protected void disposeInternal(GL4 gl) {
		vboBuilderLines.dispose(gl);
		if (sphere != null)
			sphere.dispose(gl);
		if (cylinder != null)
			cylinder.dispose(gl);
		if (cone != null)
			cone.dispose(gl);
	}

	/**
	 * Scratch vectors are static and shared by every instance; tmp0 first holds the first point
	 * for the width, then each segment's start point.
	 */
	private static Vector3Df tmp0 = new Vector3Df();
	private static Vector3Df tmp1 = new Vector3Df();
	private static Vector3Df tmp3 = new Vector3Df();
	private static Vector3Df tmp4 = new Vector3Df();

	@Override
	public int getVertexCount() {
		return points.size() / 3;
	}

	@Override
	public void copyVertices(float[] target, int pos) {
		// Copies backwards from the end, so points.size() floats land at target[pos] onward in
		// their original order.
		pos += points.size();

		float[] arr = points._getArray();

		for (int i = points.size(); --i >= 0;) {
			target[--pos] = arr[i];
		}
	}

	@Override
	public void copyVertices(double[] target, int pos, C3DOrigin<?> originTransform) {
		// The double overload copies the points into a fresh array and lets originTransform write
		// the converted values into target starting at pos.
		originTransform.render2wc(points.toSimpleArray(), pos, target);
	}
}
