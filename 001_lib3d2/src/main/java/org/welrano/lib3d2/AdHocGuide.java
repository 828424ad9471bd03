/*
 * Holds the geometry of one ad hoc guide: the line it was created with, the current projection of
 * it as the main line and, after the projection moves, the previous projection as a secondary
 * line. Each line carries a fade-extension length of 0.3 times its length. setSnapExtension can
 * stretch the main line, and the secondary line in proportion, to reach a snap point beyond either
 * end. While a snap is active the getters return the stretched lines, otherwise the plain ones.
 */
package org.welrano.lib3d2;

import org.welrano.math.Vector3Df;

public class AdHocGuide {

	private final Line3Df originalLine;
	private Line3Df mainLine;
	private Line3Df secondaryLine = null; // can be null if no secondary guide
	private Line3Df mainSnapExtendedLine = null; // can be null if no snapping is happening
	private Line3Df secondarySnapExtendedLine = null; // can be null if no snapping is happening
	private final float originalFadeExtensionLength;
	private float mainFadeExtensionLength;
	private float secondaryFadeExtensionLength = 0f;
	public static final float FADE_EXTENSION_LENGTH_FACTOR = 0.3f;
	private boolean useSnapColor = false;

	public AdHocGuide(Line3Df mainGuide) {
		this.originalLine = mainGuide;
		mainLine = originalLine;
		originalFadeExtensionLength = originalLine.getLength() * FADE_EXTENSION_LENGTH_FACTOR;
		mainFadeExtensionLength = originalFadeExtensionLength;
	}

	/**
	 * Only a move of either end by more than 0.001 demotes the current main line to secondary, so
	 * setting the same projection again keeps the earlier secondary line.
	 */
	public void setProjection(Vector3Df v0, Vector3Df v1) {
		if (mainLine.getV0().distance(v0) > 1e-3f || mainLine.getV1().distance(v1) > 1e-3f) {
			secondaryLine = mainLine;
			secondaryFadeExtensionLength = mainFadeExtensionLength;
		}

		mainLine = new Line3Df(v0, v1);
		mainFadeExtensionLength = v0.distance(v1) * FADE_EXTENSION_LENGTH_FACTOR;
	}

	public void resetProjection() {
		mainLine = originalLine;
		mainFadeExtensionLength = originalFadeExtensionLength;
		secondaryLine = null;
		secondaryFadeExtensionLength = 0f;
	}

	public void setUseSnapColor() {
		this.useSnapColor = true;
	}

	public boolean getUseSnapColor() {
		return this.useSnapColor;
	}


	/**
	 * Locates the snap point along the axis where the main line changes most, with t = (snap - v0)
	 * / delta on that axis. For example, v0.x=0, v1.x=10 and snap.x=15 give t=1.5, past v1, so the
	 * main line becomes v0 to snap. A t between 0 and 1 clears the snap.
	 */
	public void setSnapExtension(Vector3Df snapPoint) {
		if (!mainLine.isValidLine())
			return;

		// find the component with max difference:
		int n = 0;
		float max = 0.f;
		float[] v0props = mainLine.getV0().c;
		float[] v1props = mainLine.getV1().c;
		for (int i = 0; i < 3; i++) {
			float diff = (v1props[i] - v0props[i]);
			if (Math.abs(diff) > Math.abs(max)) {
				n = i;
				max = diff;
			}
		}
		assert (max != 0);

		// the sign in relation to index 0 reveals where the snapPoint is located on the line
		// the scale factor ahead or behind index 0 determines the length of the snap line
		float foo = (snapPoint.c[n] - v0props[n]) / max;
		if (foo < 0.f) {
			mainSnapExtendedLine = new Line3Df(snapPoint, mainLine.getV1());
			if (secondaryLine != null) {
				Vector3Df one = mainSnapExtendedLine.getV1()
						.sub(mainSnapExtendedLine.getV0());
				Vector3Df two = secondaryLine.getV1()
						.sub(secondaryLine.getV0());
				// factor = |one|^2 / (one·two) scales the secondary direction so its projection
				// onto the extended main direction equals the extended length. The secondary line
				// is then rebuilt backwards from its v1.
				float factor = one.dot(one) / one.dot(two);
				Vector3Df fixed = secondaryLine.getV1().sub(two.mul(factor));
				secondarySnapExtendedLine = new Line3Df(fixed, secondaryLine.getV1());
			} else
				secondarySnapExtendedLine = null;
		} else if (foo > 1f) {
			mainSnapExtendedLine = new Line3Df(mainLine.getV0(), snapPoint);
			if (secondaryLine != null) {
				Vector3Df one = mainSnapExtendedLine.getV1()
						.sub(mainSnapExtendedLine.getV0());
				Vector3Df two = secondaryLine.getV1()
						.sub(secondaryLine.getV0());
				float factor = one.dot(one) / one.dot(two);
				// Applies the same scaling, grown forwards from the secondary line's v0.
				Vector3Df fixed = secondaryLine.getV0().add(two.mul(factor));
				secondarySnapExtendedLine = new Line3Df(secondaryLine.getV0(), fixed);
			} else
				secondarySnapExtendedLine = null;
		} else {
			resetSnap();
		}
	}

	/**
	 * Also drops the snap colour, so a later snap must call setUseSnapColor again.
	 */
	public void resetSnap() {
		mainSnapExtendedLine = null;
		secondarySnapExtendedLine = null;
		useSnapColor = false;
	}

	public Line3Df getMainLine() {
		return mainSnapExtendedLine != null ? mainSnapExtendedLine : mainLine;
	}

	public Line3Df getSecondaryLine() {
		return secondarySnapExtendedLine != null ? secondarySnapExtendedLine : secondaryLine;
	}

	public float getMainFadeExtensionLength() {
		return mainFadeExtensionLength;
	}

	public float getSecondaryFadeExtensionLength() {
		return secondaryFadeExtensionLength;
	}
}
