/*
 * Scene node that draws one guide from a Line3Df: the line itself, a fading extension past each
 * end, and a small circle shown instead when the line has almost no length. All parts sit under
 * one line-style node whose width is 2 for thick guides and 1 otherwise.
 */
package org.welrano.lib3d2;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.attrib.C3DLineStyle;
import org.welrano.lib3d2.leaf.C3DArc;
import org.welrano.lib3d2.leaf.C3DLine;
import org.welrano.math.Vector3Df;

public final class C3DAdHocGuide extends C3DINode {

	public static final C3DColor ADHOC_GUIDE_COLOR = new C3DColor(175, 25, 189);
	public static final C3DColor ADHOC_GUIDE_COLOR_INACTIVE = new C3DColor(177, 144, 180);
	public static final float ADHOC_GUIDE_SHINE_THROUGH = 0.2f;

	private final C3DLine mainLine;
	private final C3DLine extLine1;
	private final C3DLine extLine2;
	private final C3DArc circle;
	private final C3DLineStyle style;

	public C3DAdHocGuide(boolean thickLine, C3DColor color) {
		super("adHocGuide");

		mainLine = new C3DLine(color);
		extLine1 = new C3DLine(color);
		extLine2 = new C3DLine(color);
		circle = new C3DArc(color);
		extLine1.setFade(true);
		extLine2.setFade(true);
		circle.setFullCircle(1.f, Vector3Df.ZERO, Vector3Df.Y);

		// places the circle at the line start, scaled to a constant viewport size
		C3DINode shiner = new C3DINode("") {
			@Override
			public IRenderer.IImmutableState preRender(GL4 gl, C3DContext ctx,
											 MatricesStack mvs, IRenderer.IImmutableState renderState) {
				// Reads the main line's first point at render time, so the circle follows every
				// set call. The push here is paired with the pop in postRender, so the circle
				// child is drawn in this translated, scaled frame.
				Vector3Df anchor = mainLine.getVec(0);
				float scale = ctx.mapViewportToRenderScale(anchor, 7f);
				mvs.getMv().pushMatrix();
				mvs.getMv().translate(anchor.x(), anchor.y(), anchor.z());
				mvs.getMv().scale(scale, scale, scale);
				return null;
			}

			@Override
			public void postRender(GL4 gl, C3DContext ctx,
								   MatricesStack mvs, IRenderer.IImmutableState renderState) {
				mvs.getMv().popMatrix();
			}
		};

		style = new C3DLineStyle(thickLine ? 2f : 1f);
		add(style);
		style.add(mainLine, extLine1, extLine2, shiner);
		shiner.add(circle);
	}

	public void set(Line3Df line, C3DColor color, float fadeLength, boolean thickLine) {
		set(line, color, fadeLength);
		style.setWidth(thickLine ? 2f : 1f);
	}

	public void set(Line3Df line, C3DColor color, float fadeLength) {
		Vector3Df v0 = line.getV0().vec();
		Vector3Df v1 = line.getV1().vec();
		Vector3Df v1v0 = v1.sub(v0);
		// Scales the direction to the fade length. For example, v0=(0,0,0), v1=(4,0,0) and fade
		// 1.2 give extensions ending at (-1.2,0,0) and (5.2,0,0). For a zero-length line the
		// result is not finite, but those lines are then hidden by the point check below.
		v1v0.mulEq(fadeLength / v1v0.length());
		mainLine.set(v0, v1);
		extLine1.set(v0, v0.sub(v1v0));
		extLine2.set(v1, v1.add(v1v0));

		final float factor = 0.001f;
		// A line shorter than 0.001 counts as a point, so only the circle is drawn.
		boolean isPoint = mainLine.getLength(0) < factor;
		circle.enableRendering(isPoint);
		mainLine.enableRendering(!isPoint);
		extLine1.enableRendering(!isPoint);
		extLine2.enableRendering(!isPoint);

		mainLine.setColor(color);
		extLine1.setColor(color);
		extLine2.setColor(color);
		circle.setColor(color);
	}
}
