package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.math.Vector2Df;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIVector;

/**
 * Text label drawn in screen space next to a 3D position, optionally connected to that position by a
 * line. The placement direction is derived from the screen projections of the directions given in
 * {@link #setPosition(org.welrano.math.Vector3Df, org.welrano.math.Vector3Df, org.welrano.math.Vector3Df, boolean)}.
 */
public class C3DLabel extends C3DLeaf {

	/**
	 * Stay null until setPosition is called; render draws nothing while position is null.
	 */
	protected Vector3Df position, normal, orthoDir;
	protected float textDistance = 15; // in pixels
	protected boolean showInWorldSpace = false;
	protected boolean isCentered = false;

	// minimal screen distance needed to derive a 2D direction
	protected final static float MIN_DIR_DIST = 20;

	// initial scale of the 3D direction when searching for a 2D direction
	protected final static float START_DIR_FACTOR = .05f;

	/**
	 * Upper bound for the doubling search in getDir2D: starting at 0.05, the factor passes it
	 * after 20 doublings (0.05 * 2^20 = 52428.8).
	 */
	protected final static float MAX_FACTOR = 50000;

	protected final C3DLine line = new C3DLine();

	protected final C3DText text;

	/**
	 * Label without a visible line towards the position
	 * 
	 * @param font
	 * @param text
	 * @param textColor
	 */
	public C3DLabel(C3DText.FontHandle font, String text, C3DColor textColor) {
		this(font, text, textColor, null);
		// The line still receives its endpoints in render but is not drawn.
		line.enableRendering(false);
	}

	/**
	 * 
	 * @param font
	 * @param text
	 * @param textColor
	 * @param lineColor color of the line towards the position
	 */
	public C3DLabel(C3DText.FontHandle font, String text, C3DColor textColor, C3DColor lineColor) {
		super("Label:" + text);

		this.text = new C3DText(font, text, textColor);
		this.text.setPadded(true);

		line.setColor(lineColor);
	}

	/**
	 * Sets the 3D position the label refers to and the directions used to place the text on screen.
	 *
	 * @param position
	 *            Position of the label in 3D world coordinate system
	 * @param orthoDir
	 *            direction whose screen perpendicular is used to offset the text
	 * @param normal
	 *            direction used to choose the side of the perpendicular, or the offset direction itself
	 *            when <b>showInWorldSpace</b> is true
	 * @param showInWorldSpace
	 *            if true, the text is offset along the screen projection of <b>normal</b>
	 */
	public void setPosition(Vector3Df position, Vector3Df orthoDir, Vector3Df normal, boolean showInWorldSpace) {
		this.position = position;

		this.orthoDir = orthoDir;
		this.normal = normal;

		this.showInWorldSpace = showInWorldSpace;
	}

	public void setLineColor(C3DColor color) {
		line.setColor(color);
	}

	public String getText() {
		return text.getText();
	}

	public void setText(String text) {
		this.text.setText(text);
	}

	public void setLineLength(float lineLength) {
		// Negative lengths are stored as their magnitude, so the text always sits on the side
		// chosen in render.
		this.textDistance = Math.abs(lineLength);
	}

	public C3DText.FontHandle getFont() {
		return text.getFont();
	}

	public void setFont(C3DText.FontHandle fontHandle) {
		text.setFont(fontHandle);
	}

	public void setColor(C3DColor color) {
		text.setColor(color);
	}

	public void setBackground(boolean draw, C3DColor color) {
		text.setBackground(draw, color);
	}

	public void setCentered(boolean centered) {
		this.isCentered = centered;
	}

	/**
	 * @param c
	 * @param stack
	 * @param dir
	 * @param origin screen position of the label position
	 * @return the normalized 2D screen direction corresponding to the 3D <b>dir</b>, or null if none
	 *         could be found before the scale factor reached {@link #MAX_FACTOR}
	 */
	private Vector2Df getDir2D(C3DContext c, MatricesStack stack, Vector3Df dir, Vector2Df origin) {
		Vector2Df endPos = origin;
		float factor = START_DIR_FACTOR;

		// Walks further along dir, doubling the step each time, until the projected point lies at
		// least MIN_DIR_DIST pixels from origin, so short or foreshortened directions still give a
		// usable screen direction.
		while (origin.distance(endPos) < MIN_DIR_DIST && factor < MAX_FACTOR) {
			endPos = c.mapToViewport(position.add(dir.mul(factor)), stack).getScreenPos().getGL();
			factor *= 2;
		}

		if (origin.distance(endPos) < MIN_DIR_DIST) {
			return null;
		}

		return endPos.sub(origin, null).normalize();
	}

	@Override
	protected void render(GL4 gl, C3DContext c, MatricesStack stack, IRenderer.IImmutableState state) {
		// Nothing to draw without a position or with empty text.
		if (position == null || text.getText().length() == 0) {
			return;
		}

		// Skips labels whose position is not in front of the near plane; projecting them to the
		// viewport would place the text incorrectly.
		float globalsNear = c.updateAndGetNearFar().getNear();
		if (position.sub(c.getCamera().getTranslate(c.getRenderCore().getOrigin()))
				.dot(c.getCamera().getNegatedViewVector()) > -globalsNear) {
			return;
		}

		Vector2Df origin = c.mapToViewport(position, stack).getScreenPos().getGL();
		Vector2Df dir, normalDir;

		if (showInWorldSpace) {
			// Offsets the text straight along the projected normal; if that cannot be found, it
			// falls back to the +x screen direction.
			dir = getDir2D(c, stack, normal, origin);

			if (dir == null) {
				dir = new Vector2Df(1, 0);
			}
		} else {
			Vector2Df orthoDir2D = getDir2D(c, stack, orthoDir, origin);
			// no usable screen direction
			if (orthoDir2D == null) {
				return;
			}

			normalDir = getDir2D(c, stack, normal, origin);
			if (normalDir == null) {
				// Falls back to the direction perpendicular to both orthoDir and normal when
				// normal projects to no usable screen direction.
				normalDir = getDir2D(c, stack, orthoDir.cross(normal), origin);
			}

			if (normalDir == null) {
				normalDir = new Vector2Df(1, 0);
			}

			// Rotates the screen direction by 90 degrees, (x, y) -> (-y, x); for example (1, 0)
			// becomes (0, 1).
			dir = new Vector2Df(-orthoDir2D.c[1], orthoDir2D.c[0]);

			// chooses the perpendicular that is closer to the normal direction
			if (dir.angle(normalDir) > (float) Math.PI * .5f)
				dir.negate(dir);
		}

		// Screen end of the line, for example origin (100, 200), dir (0, 1) and textDistance 15
		// give (100, 215).
		Vector2Df endPos = origin.add(dir.vec().mulEq(textDistance));
		Vector3Df endPos3D = c.mapToViewplane(UIVector.fromGL(endPos));

		// No 3D end point for the line means no label this frame.
		if (endPos3D == null) {
			return;
		}

		line.set(position, endPos3D);
		text.setPosition(new Vector3Df(endPos.c[0], endPos.c[1], 1.0), true);

		// With zero distance the text sits on the position itself, so it is centered rather than
		// pushed to one side.
		if (textDistance <= 0 || isCentered) {
			text.setAlignment(C3DText.Align.CENTERED);
		} else {
			// aligns text left or right
			if (dir.c[0] < 0) {
				// Text left of the position is right-aligned, so it extends away from the line
				// end.
				text.setAlignment(C3DText.Align.RIGHT);
			} else {
				text.setAlignment(C3DText.Align.LEFT);
			}
		}

		line.renderNode(gl, c, stack, state);
		text.renderNode(gl, c, stack, state);
	}

	@Override
	public C3DBoundingBox getLocalBoundingBox() {
		C3DBoundingBox boundingBoxLine = line.getLocalBoundingBox();
		C3DBoundingBox boundingBoxText = text.getLocalBoundingBox();

		if (boundingBoxLine != null) {
			boundingBoxLine.add(boundingBoxText);
			return boundingBoxLine;
		}

		return boundingBoxText;
	}

	@Override
	protected void disposeInternal(GL4 gl) {
		line.dispose(gl);
		text.dispose(gl);
	}

}
