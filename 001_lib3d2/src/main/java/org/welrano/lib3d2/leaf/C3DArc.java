package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.buffers.C3DVboBuilder;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Vector3Df;

/**
 * A segmented 3D arc with internal VBO
 * 
 */
public final class C3DArc extends C3DLeaf {

	private float radius;
	private Vector3Df dirStart, dirEnd, center;
	private Vector3Df normal;

	private C3DColor lineColor = null;
	private C3DColor fillColor = null;

	private boolean fullCircle = true;
	private boolean drawFilled = false;
	private int numSegs = 16;

	private List<Vector3Df> points = null;
	private C3DBoundingBox boundingBox = null;

	private C3DVboBuilder vboBuilderLine = new C3DVboBuilder();
	private C3DVboBuilder vboBuilderFill = new C3DVboBuilder();

	private boolean vboDirty = false;

	public C3DArc(String name) {
		super(name);
	}

	public C3DArc(C3DColor color) {
		super("arc");
		lineColor = color;
		fillColor = color;
	}

	private void invalidatePoints() {
		boundingBox = null;
		points = null;
	}

	/**
	 * Empties this object
	 */
	public void reset() {
		setFullCircle(0, null, null);
	}

	public boolean isValid() {
		// A radius at or below 1e-6 counts as empty; reset sets radius 0 for this reason.
		return center != null && normal != null && radius > 1.0e-6f;
	}

	/**
	 * Builds a full 3D circle from given settings
	 * 
	 * @param radius the radius of the circle
	 * @param center the center of the circle
	 * @param normal
	 */
	public void setFullCircle(final float radius, final Vector3Df center, final Vector3Df normal) {
		this.radius = radius;
		this.center = center;
		this.dirStart = null;
		this.dirEnd = null;
		this.normal = normal;
		fullCircle = true;
		invalidatePoints();
	}

	/**
	 * Builds a 3D arc from given settings
	 * 
	 * @param radius the radius of the arc
	 * @param center the center of the arc
	 * @param dirStart
	 * @param dirEnd
	 * @param normal
	 */
	public void setArc(final float radius, final Vector3Df center, final Vector3Df dirStart, final Vector3Df dirEnd, final Vector3Df normal) {
		this.radius = radius;
		this.center = center;
		this.dirStart = dirStart;
		this.dirEnd = dirEnd;
		// With no normal given, the cross product sets the arc's rotation sense, so swapping start
		// and end flips it.
		this.normal = (normal == null) ? dirStart.cross(dirEnd) : normal;
		fullCircle = false;
		invalidatePoints();
	}

	/**
	 * In case of a change of the start position
	 * 
	 * @param newDir the new start direction
	 */
	public void setDirStart(final Vector3Df newDir) {
		this.dirStart = newDir;
		invalidatePoints();
	}

	/**
	 * Sets the radius of the arc. Resets the points
	 * 
	 * @param newRadius
	 */
	public void setRadius(final float newRadius) {
		this.radius = newRadius;
		invalidatePoints();
	}

	public float getRadius() {
		return radius;
	}

	/**
	 * Sets the color of the arc (both lines and surface)
	 * 
	 * @param lineColor the line color
	 */
	public void setColor(final C3DColor lineColor) {
		setColor(lineColor, lineColor);

	}

	public void setColor(final C3DColor lineColor, final C3DColor fillColor) {
		this.lineColor = lineColor;
		this.fillColor = fillColor;
		// Only the VBO is rebuilt for a color change; points are kept.
		vboDirty = true;
	}

	/**
	 * Sets whether the arc surface is drawn in addition to the outline
	 * 
	 * @param drawFilled if true then the filled arc is drawn
	 */
	public void setFilled(final boolean drawFilled) {
		// Needs no rebuild: both fill and line buffers are always built.
		this.drawFilled = drawFilled;
	}

	/**
	 * Sets the number of line segments for the approximation of an arc
	 * 
	 * @param numSegments the number of line segments for the approximation of an arc
	 */
	public void setNumSegments(final int numSegments) {
		numSegs = numSegments;
		invalidatePoints();
	}

	public int getNumSegments() {
		return numSegs;
	}

	public List<Vector3Df> getPoints() {
		if (points == null) {
			calculatePoints();
		}
		return points;
	}

	public Vector3Df getStartPoint() {
		if (points == null) {
			calculatePoints();
		}
		return points.get(0);
	}

	public Vector3Df getEndPoint() {
		if (points == null) {
			calculatePoints();
		}
		return points.get(points.size() - 1);
	}

	/**
	 * Needs dirStart, which setFullCircle leaves null.
	 */
	public Vector3Df getStartTangent() {
		return normal.cross(dirStart).normalize();
	}

	public Vector3Df getEndTangent() {
		return normal.cross(dirEnd).normalize();
	}

	@Override
	public C3DBoundingBox getLocalBoundingBox() {
		if (boundingBox == null) {
			if (points == null) {
				calculatePoints();
			}
			boundingBox = new C3DBoundingBox();
			for (Vector3Df p : points) {
				boundingBox.add(p);
			}
		}
		return boundingBox;
	}

	public float getSpanAngle() {
		if (fullCircle) {
			return (float) (Math.PI * 2);
		}
		return dirStart.angleRefplane(dirEnd, normal);
	}

	private void calculatePoints() {
		// Without center or normal, points stays null.
		if (center == null || normal == null) {
			return;
		}
		final float spanAngle = getSpanAngle();
		// E.g. a quarter arc with 16 segments steps about 0.098 rad.
		final float angStep = spanAngle / numSegs;
		final Matrix4x4f m = new Matrix4x4f();
		m.setRotate(angStep, normal.c[0], normal.c[1], normal.c[2]);
		Vector3Df vStart = null;
		// A full circle without a start direction begins at an arbitrary vector orthogonal to the
		// normal.
		if (fullCircle && dirStart == null) {
			vStart = normal.getOrthogonal().toLength(radius);
		} else {
			vStart = dirStart.toLengthCopy(radius);
		}
		points = new ArrayList<Vector3Df>();
		// An open arc needs numSegs + 1 points to reach the end, e.g. 16 segments give 17 points.
		// A full circle omits the closing duplicate; updateVbo adds it.
		final int steps = fullCircle ? numSegs : numSegs + 1;
		for (int i = 0; i < steps; i++) {
			final Vector3Df p = new Vector3Df(center);
			p.add(vStart, p);
			points.add(p);
			// Rotates the offset in place for the next point.
			vStart = m.multiply3v(vStart, vStart);
		}
		vboDirty = true;
	}

	private void updateVbo() {
		vboBuilderLine.beginUpdate();
		vboBuilderLine.color(lineColor.getColor4f());
		vboBuilderLine.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.LINE_STRIP);
		vboBuilderFill.beginUpdate();
		vboBuilderFill.color(fillColor.getColor4f());
		vboBuilderFill.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.TRIANGLE_FAN);
		// The fan's first vertex is the center, so every rim pair forms a wedge.
		vboBuilderFill.vertex(center.c);
		for (Vector3Df vec : points) {
			vboBuilderLine.vertex(vec.c);
			vboBuilderFill.vertex(vec.c);
		}
		// A full circle repeats the first rim point to close both strip and fan; an open arc ends
		// the fan at the center.
		if (fullCircle) {
			vboBuilderLine.vertex(points.get(0).c);
			vboBuilderFill.vertex(points.get(0).c);
		} else {
			vboBuilderFill.vertex(center.c);
		}
		vboBuilderLine.endUpdate();
		vboBuilderFill.endUpdate();
	}

	@Override
	protected void render(final GL4 gl, final C3DContext context, final MatricesStack ms, final IRenderer.IImmutableState iState) {
		if (points == null) {
			calculatePoints();
			if (points == null) {
				return;
			}
		}
		if (vboDirty) {
			updateVbo();
			vboDirty = false;
		}
		if (drawFilled) {
			vboBuilderFill.draw(gl, context, iState, ms, GL4.GL_TRIANGLES);
		}
		vboBuilderLine.draw(gl, context, iState, ms, GL4.GL_LINES);
	}

	@Override
	protected void disposeInternal(final GL4 gl) {
		vboBuilderLine.dispose(gl);
		vboBuilderFill.dispose(gl);
	}

	public Vector3Df getCenter() {
		return center;
	}
}
