/*
 * Draws the head-up overlay in screen coordinates on each render. With no model loaded it fills
 * the screen with a background colour. Otherwise, when the camera asks for the info display, it
 * draws a translucent black bar along the top edge with one line of text. That text shows camera
 * data and frames per second while tumbling, or else the cursor's terrain location, grid size and
 * formatter text, and it ends with polygon counts. Development builds add a second bar along the
 * bottom edge with camera details. Localised labels come from a nested helper that caches each
 * pattern and falls back to the root locale when the font cannot draw a character.
 */
package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.media.opengl.GL4;

import org.welrano.adapters.ICoordsFormatter;
import org.welrano.caf.I18Ncaf;
import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.I18N;
import org.welrano.lib3d2.buffers.C3DVboBuilder;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.lib3d2.trans.C3DRotateXYZ;
import org.welrano.math.MathUtilities;
import org.welrano.math.Vector2Df;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.util.Version;

public class C3DHeadup extends C3DLeaf {
	private static final C3DText.FontHandle FONT = C3DText.getFont(C3DText.Size.NORMAL);
	/**
	 * Pixel sizes below scale with this factor; with a factor of 2, LINE_HEIGHT is 40 and MARGIN
	 * is 12.
	 */
	private static final int DPI_FACTOR = C3DText.getFontSizeFactor();
	public static final int LINE_HEIGHT = 20 * DPI_FACTOR;
	public static final int MARGIN = 6 * DPI_FACTOR;
	private static final int XOFF = 5 * DPI_FACTOR;
	private static final int YOFF = 6 * DPI_FACTOR;

	private static final float BOX_Z = 10.f;
	/**
	 * Text sits a little in front of the boxes; with depth testing off, it appears over a box
	 * because it is drawn after it.
	 */
	private static final float TXT_Z = BOX_Z + 0.01f;

	C3DVboBuilder vboBuilderNoModel = new C3DVboBuilder();
	/**
	 * vboBuilderInfo is shared by the top and bottom bars; each use rebuilds it fully and draws it
	 * before the next beginUpdate.
	 */
	C3DVboBuilder vboBuilderInfo = new C3DVboBuilder();

	C3DColor backgroundColor = C3DColor.GREY_INSPECTOR;

	public C3DHeadup() {
		super("headup");
	}

	@Override
	protected void render(GL4 gl, C3DContext context, MatricesStack matricesStack, IRenderer.IImmutableState currentState) {

		final int fps = (int) context.getFilteredFPS();

		final C3DOrigin origin = context.getRenderCore().getOrigin();
		final C3DCameras.Camera iCam = context.getCamera();

		IRenderer.IImmutableState immutableState = currentState;
		// disable depth test and put headup information flat around the screen
		immutableState = context.getRenderer().setUnitOff(immutableState, IRenderer.UnitOff.DEPTH_TEST);

		final C3DOnscreen instance = (C3DOnscreen) context.renderHost;
		/**
		 * on screen
		 */
		Vector3Df terrainCursor = instance.getTerrainCursor();
		// A NaN y is replaced by 0 in a new vector, so the location can still be formatted.
		if (terrainCursor != null && Float.isNaN(terrainCursor.c[1])) {
			terrainCursor = new Vector3Df(terrainCursor);
			terrainCursor.c[1] = 0.f;
		}
		final Vector3Df terrainCamera = instance.getTerrainCamera();

		final Vector2Df size = context.getSize().getGL();
		final float screenSizeX = size.x();
		final float screenSizeY = size.y();

		final ICoordsFormatter labelFormatter = context.dmu.get();

		if (origin.getModel() == null) {
			/**
			 * background screen when no model is loaded
			 */
			final IRenderer.IImmutableState colorState = backgroundColor.iStateColor4(1, context.getRenderer(), immutableState);
			vboBuilderNoModel.beginUpdate();
			vboBuilderNoModel.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUADS);
			vboBuilderNoModel.normal(0, 0, 1);
			vboBuilderNoModel.vertex(0, 0, BOX_Z);
			vboBuilderNoModel.vertex(screenSizeX, 0, BOX_Z);
			vboBuilderNoModel.vertex(screenSizeX, screenSizeY, BOX_Z);
			vboBuilderNoModel.vertex(0, screenSizeY, BOX_Z);
			// The full-screen quad uses alpha 1, so nothing behind it shows through.
			vboBuilderNoModel.endUpdateAndDraw(context, gl, colorState, matricesStack, GL4.GL_TRIANGLES);
		} else {
			/**
			 * normal application situation
			 */
			{
				if (iCam.showInfoDisplay()) {
					final IRenderer.IImmutableState colorState = C3DColor.BLACK.iStateColor4(0.45f, context.getRenderer(), immutableState);
					vboBuilderInfo.beginUpdate();
					vboBuilderInfo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUADS);
					vboBuilderInfo.normal(0, 0, 1);
					// The bar spans the top LINE_HEIGHT pixels; with a screen height of 800 and
					// LINE_HEIGHT 20, it runs from y 780 to 800, and its text is placed at y 800 -
					// YOFF.
					vboBuilderInfo.vertex(0, screenSizeY - LINE_HEIGHT, BOX_Z);
					vboBuilderInfo.vertex(0, screenSizeY, BOX_Z);
					vboBuilderInfo.vertex(screenSizeX, screenSizeY, BOX_Z);
					vboBuilderInfo.vertex(screenSizeX, screenSizeY - LINE_HEIGHT, BOX_Z);
					vboBuilderInfo.endUpdateAndDraw(context, gl, colorState, matricesStack, GL4.GL_TRIANGLES);

					StringBuilder sb1 = new StringBuilder();
					if (context.isTumbling()) {
						final Vector3D t = iCam.getTranslateWC();
						// The "world" formatter shows rotation and point of interest; when the
						// rotation's z is 0, a pattern with only two rotation slots is chosen.
						if (labelFormatter.getId().equals("world")) {
							final C3DRotateXYZ rot = iCam.getRotate();
							sb1.append(labelFormatter.format(I18NUtil.getLegalI18N(I18N.CAMERA_S_S_, FONT), ICoordsFormatter.Type.COORD, t.c[0], t.c[1], t.c[2], 2));
							if (rot.z() == 0.f) {
								sb1.append(labelFormatter.format(I18NUtil.getLegalI18N(I18N._ROT_S_S, FONT), ICoordsFormatter.Type.ANGLE_DEG, rot.x(), rot.y(), rot.z(), 1));
							} else {
								sb1.append(labelFormatter.format(I18NUtil.getLegalI18N(I18N._ROT_S_S_S, FONT), ICoordsFormatter.Type.ANGLE_DEG, rot.x(), rot.y(), rot.z(), 1));
							}
							sb1.append(I18NUtil.getLegalI18N(I18N._POINT_OF_INTEREST_, FONT));
							final Vector3D poiWC = iCam.getPoIWC();
							sb1.append(labelFormatter.format("%s %s ", ICoordsFormatter.Type.COORD, poiWC.c[0], poiWC.c[1], poiWC.c[2], 2) + I18NUtil.getLegalI18N(I18N._DIST_TO_CAM_, FONT)
									+ labelFormatter.format(ICoordsFormatter.Type.COORD, iCam.getDistance(), 1) + ")");
						} else {
							sb1.append(labelFormatter.format(I18NUtil.getLegalI18N(I18N.CAMERA_LOCATION_S_CAMERA_ELEVATION_S, FONT), ICoordsFormatter.Type.COORD, t.c[0], t.c[1], t.c[2], 2));
							if (context.renderHost instanceof C3DOnscreen) {
								if (terrainCamera != null) {
									// The camera's height over terrain is its world y minus the
									// terrain height under it, converted from render to world y.
									sb1.append(I18NUtil.getLegalI18N(I18N._OVER_TERRAIN, FONT, labelFormatter.format(ICoordsFormatter.Type.COORD, (t.c[1] - origin.render2wcY(terrainCamera.c[1])), 1)));
								}
							}
							sb1.append(I18NUtil.getLegalI18N(I18N._DISTANCE_TO_POI_, FONT) + labelFormatter.format(ICoordsFormatter.Type.COORD, iCam.getDistance(), 1));
						}
						sb1.append("  |  ");
						sb1.append(Integer.toString(fps));
						sb1.append(" Fps");
					} else {
						// Without tumbling, the line shows the cursor location, then the grid
						// size, then the formatter's own text. Each part gets a "  |  " separator
						// only when it follows other text, except the formatter text, which always
						// gets one.
						if (context.renderHost instanceof C3DOnscreen) {
							if (terrainCursor != null) {
								if (labelFormatter.getId().equals("world")) {
									sb1.append(labelFormatter.format("%s %s ", ICoordsFormatter.Type.COORD, origin.render2wcX(terrainCursor.c[0]), origin.render2wcY(terrainCursor.c[1]),
											origin.render2wcZ(terrainCursor.c[2]), 2));
								} else {
									sb1.append(labelFormatter.format(I18NUtil.getLegalI18N(I18N.LOCATION_S_ELEVATION_S_, FONT), ICoordsFormatter.Type.COORD, origin.render2wcX(terrainCursor.c[0]),
											origin.render2wcY(terrainCursor.c[1]), origin.render2wcZ(terrainCursor.c[2]), 2));
								}
							}
							if (iCam.showGrid()) {
								if (terrainCursor != null)
									sb1.append("  |  ");
								sb1.append(labelFormatter.getGridSizeLabel());
								sb1.append(' ');
								sb1.append(labelFormatter.format(ICoordsFormatter.Type.COORD, context.getGridScale(), cmpGridDecimals(context.getGridScale())));
							}
							String sb2 = labelFormatter.toString();
							if (sb2.length() > 0) {
								sb1.append("  |  ");
								sb1.append(sb2);
							}
						}
					}
					// Face counts are always appended, with the singular pattern only for exactly
					// 1, and the selected part omitted when nothing is selected.
					final int totFaces = context.getRenderCore().getFaceCount();
					final int selFaces = context.getRenderCore().getSelectedFaceCount();
					sb1.append("  |  ");
					sb1.append(//
							(totFaces == 1 ? I18NUtil.getLegalI18N(I18N._POLYGON_, FONT, totFaces) : I18NUtil.getLegalI18N(I18N._POLYGONS_, FONT, totFaces))
									+ (selFaces == 0 ? "" : I18NUtil.getLegalI18N(I18N._selFaceCount_SELECTED, FONT, selFaces)));

					final C3DColor textColor = new C3DColor(C3DColor.WHITE, 1.0f);
					context.bitmapString(gl, immutableState, matricesStack, FONT, sb1.toString(), textColor, new Vector3Df(XOFF, screenSizeY - YOFF, TXT_Z), true);
				}
			}
			// The development bar mirrors the top bar at the bottom edge, from y 0 to LINE_HEIGHT,
			// with its text at y LINE_HEIGHT - YOFF.
			if (Version.getType() == Version.Type.DEVELOPMENT && iCam.showInfoDisplay()) {
				if (context.renderHost instanceof C3DOnscreen) {

					final IRenderer.IImmutableState colorState = C3DColor.BLACK.iStateColor4(0.45f, context.getRenderer(), immutableState);
					vboBuilderInfo.beginUpdate();
					vboBuilderInfo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUADS);
					vboBuilderInfo.normal(0, 0, 1);
					vboBuilderInfo.vertex(0, 0, BOX_Z);
					vboBuilderInfo.vertex(0, LINE_HEIGHT, BOX_Z);
					vboBuilderInfo.vertex(screenSizeX, LINE_HEIGHT, BOX_Z);
					vboBuilderInfo.vertex(screenSizeX, 0, BOX_Z);
					vboBuilderInfo.endUpdateAndDraw(context, gl, colorState, matricesStack, GL4.GL_TRIANGLES);

					StringBuilder sb = new StringBuilder();
					sb.append("[DEV ONLY]");
					final Vector3D t = iCam.getTranslateWC();
					if (labelFormatter.getId().equals("world")) {
						/**
						 * world mode
						 */
						sb.append(iCam.perspective ? "Perspective " : "Orthographic ");
						final C3DRotateXYZ rot = iCam.getRotate();
						sb.append(labelFormatter.format(I18NUtil.getLegalI18N(I18N.CAMERA_S_S_, FONT), ICoordsFormatter.Type.COORD, t.c[0], t.c[1], t.c[2], 2));
						sb.append(labelFormatter.format(I18NUtil.getLegalI18N(I18N._ROT_S_S_S, FONT), ICoordsFormatter.Type.ANGLE_DEG, rot.x(), rot.y(), rot.z(), 1));
						final Vector3D poiWC = iCam.getPoIWC();
						sb.append(labelFormatter.format(I18NUtil.getLegalI18N(I18N._POINT_OF_INTEREST_, FONT) + "%s %s ", ICoordsFormatter.Type.COORD, poiWC.c[0], poiWC.c[1], poiWC.c[2], 2));
						sb.append(I18NUtil.getLegalI18N(I18N._DIST_TO_CAM_, FONT) + labelFormatter.format(ICoordsFormatter.Type.COORD, iCam.getDistance(), 1) + ")");
						final Vector3D poF = iCam.pointOfFocus;
						if (poF == null) {
							sb.append(I18NUtil.getLegalI18N(I18N._POINT_OF_FOCUS_, FONT) + "null");
						} else {
							sb.append(labelFormatter.format(I18NUtil.getLegalI18N(I18N._POINT_OF_FOCUS_, FONT) + "%s %s ", ICoordsFormatter.Type.COORD, poF.c[0], poF.c[1], poF.c[2], 2));
						}
					}
					final C3DColor textColor = new C3DColor(C3DColor.WHITE, 1.0f);
					context.bitmapString(gl, immutableState, matricesStack, FONT, sb.toString(), textColor, new Vector3Df(XOFF, LINE_HEIGHT - YOFF, TXT_Z), true);
				}
			}
		}
	}

	/**
	 * Returns the number of decimals to display from given value
	 */
	private static int cmpGridDecimals(float value) {
		// An order of magnitude of -2 gives 2 decimals; any order of 0 or more gives 0.
		return Math.max(0, -MathUtilities.orderOfMagnitude(value));
	}

	@Override
	public C3DBoundingBox getLocalBoundingBox() {
		return null;
	}

	@Override
	protected void disposeInternal(GL4 gl) {
		vboBuilderNoModel.dispose(gl);
		vboBuilderInfo.dispose(gl);
	}

	/**
	 * sets the background color shown when no model is loaded
	 */
	public void setBackgroundColor(C3DColor color) {
		this.backgroundColor = color;
	}

	/**
	 * Caches resolved label patterns by key and resource bundles by locale, in static maps. A
	 * key's pattern is resolved once, with the font handle of the first call, and reused for every
	 * later call.
	 */
	private static class I18NUtil {

		private static HashMap<I18N, String> legalI18NStrings = new HashMap<>();
		private static HashMap<Locale, ResourceBundle> bundleCache = new HashMap<>();

		public static String getLegalI18N(I18N i18N, C3DText.FontHandle fontHandle, Object... messageParams) {
			if (!legalI18NStrings.containsKey(i18N)) {
				legalI18NStrings.put(i18N, getLegalI18NUncached(i18N, fontHandle));
			}
			// The message parameters are substituted into the cached pattern's placeholders by
			// MessageFormat.
			return MessageFormat.format(legalI18NStrings.get(i18N), messageParams);
		}

		private static String getLegalI18NUncached(I18N i18N, C3DText.FontHandle fontHandle) {
			final Locale deflt = Locale.getDefault();
			String value = value(deflt, i18N);
			// If any character of the default-locale text is outside the font, the root-locale
			// text is used instead.
			if (!isLegal(value, fontHandle)) {
				value = value(Locale.ROOT, i18N);
			}
			assert isLegal(value, fontHandle);
			return value;
		}

		private static boolean isLegal(String value, C3DText.FontHandle fontHandle) {
			for (int index = 0; index < value.length(); ++index) {
				if (!fontHandle.isValidChar(value.charAt(index))) {
					return false;
				}
			}
			return true;
		}

		private static String value(Locale aLocale, I18N i18N) {
			ResourceBundle bundle = getBundle(aLocale);
			if (bundle != null && bundle.containsKey(i18N.toString())) {
				return bundle.getString(i18N.toString());
			}
			// A missing bundle or key yields the key name passed through flagText instead of a
			// translation.
			return I18Ncaf.flagText(i18N.toString());
		}

		private static ResourceBundle getBundle(Locale aLocale) {
			// A null bundle from a failed read is stored too, so that locale is not read again.
			if (!bundleCache.containsKey(aLocale)) {
				bundleCache.put(aLocale, readBundle(aLocale));
			}
			return bundleCache.get(aLocale);
		}

		private static ResourceBundle readBundle(Locale aLocale) {
			try {
				OSGILoadingControl control = new OSGILoadingControl();
				// Any failure while loading is printed and turned into a null bundle.
				final ResourceBundle bundle = ResourceBundle.getBundle("I18N", aLocale, control);
				return bundle;
			} catch (Throwable t) {
				t.printStackTrace();
				return null;
			}
		}

		private static class OSGILoadingControl extends ResourceBundle.Control {
		    @Override
		    public String toBundleName(final String baseName, final Locale locale) {
		        final String bundleName = super.toBundleName(baseName, locale);
		        // The standard name, such as "I18N_de" for German or "I18N" for the root locale,
		        // is looked up under "/OSGI-INF/l10n/".
		        return "/OSGI-INF/l10n/" + bundleName;
		    }
		}
	}
}
