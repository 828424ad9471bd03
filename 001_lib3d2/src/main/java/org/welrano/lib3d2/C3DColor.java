/*
 * Holds one RGBA colour as four floats, normally on a 0..1 scale, and converts it to and from SWT,
 * AWT, hex strings, 0..255 integers, packed ints and byte arrays. Constructors fill the
 * four-element array through _set, and the copy constructors clone another instance's array
 * instead. The bake and iState methods hand the components to a VBO builder or to renderer state.
 * Static constants supply fixed colours and a brand palette. The static getters build theme and
 * preference colours from ColorRegistry on first use and keep the cached value afterwards.
 */
package org.welrano.lib3d2;

import com.esri.renderer.IRenderer;

import java.util.Arrays;

import org.welrano.lib3d2.buffers.C3DVboBuilder;
import org.welrano.lib3d2.preferences.PreferenceConstants;
import org.welrano.math.LinearInterpolation;
import org.welrano.math.MathUtilities;
import org.welrano.rcp.ColorRegistry;
import org.welrano.ui.SWTUtilities;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class C3DColor {

	/**
	 * Filled lazily by getSelectionColor; it stays null if building it threw, so each later call
	 * tries again.
	 */
	private static C3DColor SELECTION = null;

	/**
	 * Four int literals select the 0..255 overload with alpha 0, so all four components are zero.
	 */
	public static final C3DColor TRANSPARENT = new C3DColor(0, 0, 0, 0);

	public static final C3DColor BLACK = new C3DColor(0, 0, 0);
	public static final C3DColor WHITE = new C3DColor(1f, 1f, 1f);;
	public static final C3DColor MAGENTA = new C3DColor(1f, 0f, 1f);
	public static final C3DColor RED = new C3DColor(1f, 0f, 0f);
	/**
	 * Mixed int and float literals resolve to the float overload, so this is on the 0..1 scale:
	 * red 1, green 0.7, blue 0.
	 */
	public static final C3DColor ORANGE = new C3DColor(1, 0.7f, 0);
	/**
	 * All-int arguments pick the 0..255 overload: 155/255 ≈ 0.608 red, 40/255 ≈ 0.157 blue.
	 */
	public static final C3DColor DARK_RED = new C3DColor(155, 0, 40);
	public static final C3DColor GREEN = new C3DColor(0f, 1f, 0f);
	public static final C3DColor DARK_GREEN = new C3DColor(0, 70, 25);
	public static final C3DColor BLUE = new C3DColor(0f, 0f, 1f);
	public static final C3DColor LIGHT_BLUE = new C3DColor(0.3f, 0.3f, 1);
	public static final C3DColor DARK_BLUE = new C3DColor(0.1f, 0.1f, 0.7f);
	public static final C3DColor LIGTH_GREY = new C3DColor(0.7f, 0.7f, 0.7f);
	public static final C3DColor GREY_INSPECTOR = new C3DColor(240, 240, 240);
	public static final C3DColor GREY = new C3DColor(0.5f, 0.5f, 0.5f);
	public static final C3DColor GREY10 = new C3DColor(0.9f, 0.9f, 0.9f);
	public static final C3DColor GREY20 = new C3DColor(0.8f, 0.8f, 0.8f);
	public static final C3DColor GREY30 = new C3DColor(0.7f, 0.7f, 0.7f);
	public static final C3DColor GREY40 = new C3DColor(0.6f, 0.6f, 0.6f);
	public static final C3DColor GREY50 = new C3DColor(0.5f, 0.5f, 0.5f);
	public static final C3DColor GREY60 = new C3DColor(0.4f, 0.4f, 0.4f);
	public static final C3DColor GREY70 = new C3DColor(0.3f, 0.3f, 0.3f);
	public static final C3DColor GREY80 = new C3DColor(0.2f, 0.2f, 0.2f);
	public static final C3DColor GREY90 = new C3DColor(0.1f, 0.1f, 0.1f);
	public static final C3DColor YELLOW = new C3DColor(1f, 1f, 0f);
	public static final C3DColor TURQUISE = new C3DColor(0f, 1f, 1f);

	public static final C3DColor BRAND_BLUE = new C3DColor("#49b0f2");
	public static final C3DColor BRAND_YELLOW = new C3DColor("#f2d530");
	public static final C3DColor BRAND_ORANGE = new C3DColor("#ff9f33");
	public static final C3DColor BRAND_GREEN = new C3DColor("#50ad4e");
	public static final C3DColor BRAND_RED = new C3DColor("#e04f1d");
	public static final C3DColor BRAND_PURPLE = new C3DColor("#846ebf");
	public static final C3DColor BRAND_BROWN = new C3DColor("#bf813a");

	/**
	 * The order fixes which colour getColorFromPalette returns for each index.
	 */
	public static final C3DColor[] PALETTE0 = new C3DColor[] { BRAND_BLUE, BRAND_YELLOW, BRAND_ORANGE, BRAND_GREEN,
			BRAND_RED, BRAND_PURPLE, BRAND_BROWN };

	/**
	 * Wraps index by the array length: with the seven-entry PALETTE0, index 9 gives 9 % 7 = 2,
	 * BRAND_ORANGE. A negative index leaves a negative remainder and throws an out-of-bounds
	 * exception, and an empty array throws ArithmeticException on the modulo.
	 */
	public static C3DColor getColorFromPalette(C3DColor[] colors, int index) {
		return colors[index % colors.length];
	}

	/**
	 * Red, green, blue, alpha in that order. Constructors do not clamp, so values outside 0..1 are
	 * kept as given; only add clamps its result.
	 */
	protected float[] color = new float[4];

	public C3DColor() {
	}

	/**
	 * Clones the array, so the new instance does not share storage with other.
	 */
	public C3DColor(C3DColor other) {
		this.color = other.color.clone();
	}

	public C3DColor(float r, float g, float b) {
		_set(r, g, b, 1);
	}

	/**
	 * Components here are on a 0..255 scale and divided by 255. Any call whose three arguments are
	 * all int literals resolves to this overload rather than the float one, so colours on the 0..1
	 * scale are written with float literals.
	 */
	public C3DColor(int r, int g, int b) {
		this(r, g, b, 255);
	}

	/**
	 * Each component is divided by 255 as a float: 255 maps to 1.0 and 128 to about 0.502.
	 */
	public C3DColor(int r, int g, int b, int a) {
		_set(r / 255f, g / 255f, b / 255f, a / 255f);
	}

	public C3DColor(float r, float g, float b, float a) {
		_set(r, g, b, a);
	}

	/**
	 * Goes through the three-int overload, so alpha is always 1.0; this code reads no alpha from
	 * the SWT colour.
	 */
	public C3DColor(Color color) {
		this(color.getRed(), color.getGreen(), color.getBlue());
	}

	public C3DColor(java.awt.Color color) {
		this(color.getRed(), color.getGreen(), color.getBlue());
	}

	/**
	 * Dividing by 255 first selects the float overload, which lets alpha be given on the 0..1
	 * scale.
	 */
	public C3DColor(java.awt.Color color, float a) {
		this(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f, a);
	}

	/**
	 * Copies the other colour's RGB and replaces only alpha.
	 */
	public C3DColor(C3DColor color, float a) {
		this.color = color.color.clone();
		this.color[3] = a;
	}

	public C3DColor(RGB color, float a) {
		_set(color.red / 255f, color.green / 255f, color.blue / 255f, a);
	}

	public C3DColor(RGB color) {
		this(color, 1f);
	}

	/**
	 * Averages the two colours per channel, with alpha 1: red 255 and 0 gives 255/510 = 0.5.
	 */
	public C3DColor(RGB c1, RGB c2) {
		this((c1.red + c2.red) / (255f * 2), (c1.green + c2.green) / (255f * 2), (c1.blue + c2.blue) / (255f * 2));
	}

	/**
	 * Takes hex with or without a leading '#'. java.awt.Color.decode reads only RGB bits, so alpha
	 * is set to 1, and a malformed string throws NumberFormatException.
	 */
	public C3DColor(String hex) {
		if (hex.startsWith("#")) {
			hex = hex.substring(1);
		}
		final java.awt.Color color = java.awt.Color.decode("0x" + hex);
		_set(color.getRed() / 255f, color.getGreen() / 255f, color.getBlue() / 255f, 1f);
	}

	public int getRed255() {
		// Truncates instead of rounding: 0.7 * 255 = 178.5 becomes 178. Components outside 0..1
		// give results outside 0..255.
		return (int) (color[0] * 255);
	}

	public int getGreen255() {
		return (int) (color[1] * 255);
	}

	public int getBlue255() {
		return (int) (color[2] * 255);
	}

	public int getAlpha255() {
		return (int) (color[3] * 255);
	}

	/**
	 * Each 0..255 value is cast to a signed byte, so values above 127 wrap: 255 becomes -1 and 200
	 * becomes -56.
	 */
	public byte[] toByteArray() {
		final byte[] result = new byte[4];
		result[0] = (byte) getRed255();
		result[1] = (byte) getGreen255();
		result[2] = (byte) getBlue255();
		result[3] = (byte) getAlpha255();
		return result;
	}

	public int[] toIntArray() {
		final int[] result = new int[4];
		result[0] = getRed255();
		result[1] = getGreen255();
		result[2] = getBlue255();
		result[3] = getAlpha255();
		return result;
	}

	/**
	 * Packs as ARGB with alpha in the top byte. An alpha of 128 or more sets the sign bit, so
	 * opaque colours give a negative int: WHITE yields 0xFFFFFFFF, which is -1.
	 */
	public int toInt() {
		int result = 0;

		result += getAlpha255() << 24;
		result += getRed255() << 16;
		result += getGreen255() << 8;
		result += getBlue255();

		return result;
	}

	/**
	 * Returns a fresh array, so callers may change it without affecting this colour.
	 */
	public float[] getColor4f() {
		return new float[] { color[0], color[1], color[2], color[3] };
	}

	public float[] getColor3f() {
		return new float[] { color[0], color[1], color[2] };
	}

	public RGB getRGB() {
		return new RGB(getRed255(), getGreen255(), getBlue255());
	}

	public float[] getColorCustomAlpha4f(float customAlpha) {
		return new float[] { color[0], color[1], color[2], customAlpha };
	}

	@Override
	public String toString() {
		return "C3DColor(r:" + color[0] + ",g:" + color[1] + ",b:" + color[2] + ",a:" + color[3] + ")";
	}

	/**
	 * Writes four floats at array[offset] through array[offset + 3], so the array needs at least
	 * offset + 4 entries.
	 */
	public void toArray(float[] array, int offset) {
		array[offset + 0] = (float) color[0];
		array[offset + 1] = (float) color[1];
		array[offset + 2] = (float) color[2];
		array[offset + 3] = (float) color[3];
	}

	protected void _set(float r, float g, float b, float a) {
		color[0] = r;
		color[1] = g;
		color[2] = b;
		color[3] = a;
	}

	/**
	 * Any Throwable while reading the SWT selection colour falls back to YELLOW, and YELLOW is not
	 * cached.
	 */
	public static C3DColor getSelectionColor() {
		try {
			if (SELECTION == null) {
				SELECTION = new C3DColor(SWTUtilities.SELECTION);
			}
			return SELECTION;
		} catch (Throwable e) {
			return YELLOW;
		}
	}

	/**
	 * Passes the backing array itself to the builder. bakeColor4 and bakeColor3 instead pass
	 * single components with a given alpha or with alpha 1.
	 */
	public final void bakeColor(C3DVboBuilder builder) {
		builder.color(color);
	}

	public final void bakeColor4(float alpha, C3DVboBuilder builder) {
		builder.color(color[0], color[1], color[2], alpha);
	}

	public final void bakeColor3(C3DVboBuilder builder) {
		builder.color(color[0], color[1], color[2], 1);
	}

	/**
	 * The renderer returns a state value, and callers carry on with that returned state, as the
	 * dimming plane in C3DDebugFunctions does with setUnitOff and setBlendOn.
	 */
	public final IRenderer.IImmutableState iStateColor4(IRenderer renderer, IRenderer.IImmutableState state) {
		return renderer.setColor(state, color);
	}

	public final IRenderer.IImmutableState iStateColor4(float alpha, IRenderer renderer, IRenderer.IImmutableState state) {
		return renderer.setColor(state, color[0], color[1], color[2], alpha);
	}

	public final IRenderer.IImmutableState iStateColor3(IRenderer renderer, IRenderer.IImmutableState state) {
		return renderer.setColor(state, color[0], color[1], color[2], 1);
	}

	public final float getRed() {
		return color[0];
	}

	public final float getGreen() {
		return color[1];
	}

	public final float getBlue() {
		return color[2];
	}

	public final float getAlpha() {
		return color[3];
	}

	/**
	 * java.awt.Color's float constructor throws IllegalArgumentException if any component lies
	 * outside 0..1.
	 */
	public java.awt.Color getAWTColor() {
		return new java.awt.Color(color[0], color[1], color[2], color[3]);
	}

	/**
	 * Returns a new colour with each sum clamped to 0..1, so RED.add(0.5f, 0, 0, 0) keeps red at
	 * 1.0.
	 */
	public C3DColor add(float r, float g, float b, float a) {
		return new C3DColor(MathUtilities.clamp01(color[0] + r), MathUtilities.clamp01(color[1] + g),
				MathUtilities.clamp01(color[2] + b), MathUtilities.clamp01(color[3] + a));
	}

	@Override
	public boolean equals(Object obj) {
		// Compares all four components with Arrays.equals, which treats 0.0f and -0.0f as
		// different. An object of another class fails the cast, and the caught exception becomes
		// false.
		try {
			return obj != null && //
					Arrays.equals(color, //
							((C3DColor) obj).color);
		} catch(Throwable t) {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Uses only red and green. Colours equal under equals always hash equal, while colours
		// that differ only in blue or alpha share a hash.
		return Float.floatToIntBits(color[0]) ^ Float.floatToIntBits(color[1]);
	}

	/**
	 * The registry key is toString, which holds all four float components. On the first call for a
	 * key, a new Color is made for the current display and its RGB is stored in the JFace
	 * registry; later calls return the registry's Color for that key. Display.getCurrent is null
	 * off the UI thread.
	 */
	public Color getSWTColor() {
		final String key = toString();
		final Color c;
		if (!JFaceResources.getColorRegistry().hasValueFor(key)) {
			c = new Color(Display.getCurrent(), getRed255(), getGreen255(), getBlue255());
			JFaceResources.getColorRegistry().put(key, getRGB());
		} else {
			c = JFaceResources.getColorRegistry().get(key);
		}
		return c;
	}

	/**
	 * Converts to HSB, divides saturation and the distance from full brightness by factor, then
	 * converts back. With factor 2, saturation 0.8 becomes 0.4 and brightness 0.6 becomes 1 -
	 * 0.4/2 = 0.8. A factor below 1 darkens instead, within the clamps. Alpha is dropped and the
	 * result is opaque.
	 */
	public C3DColor lighter(float factor) {
		final float[] hsbs = new float[3];
		java.awt.Color.RGBtoHSB(getRed255(), getGreen255(), getBlue255(), hsbs);

		hsbs[1] = MathUtilities.clamp(0, 1, hsbs[1] / factor);
		hsbs[2] = 1 - MathUtilities.clamp(0, 1, (1 - hsbs[2]) / factor);

		final java.awt.Color c = new java.awt.Color(java.awt.Color.HSBtoRGB(hsbs[0], hsbs[1], hsbs[2]));
		return new C3DColor(c);
	}

	/**
	 * Interpolates each of the four channels, alpha included, with the same mu.
	 */
	public static C3DColor interpolateLinear(C3DColor from, C3DColor to, float mu) {
		final float red = LinearInterpolation.interpolate(from.getRed(), to.getRed(), mu);
		final float green = LinearInterpolation.interpolate(from.getGreen(), to.getGreen(), mu);
		final float blue = LinearInterpolation.interpolate(from.getBlue(), to.getBlue(), mu);
		final float alpha = LinearInterpolation.interpolate(from.getAlpha(), to.getAlpha(), mu);
		return new C3DColor(red, green, blue, alpha);
	}

	/**
	 * The alpha byte 255 is stored as -1 in the signed byte, and channels above 127 wrap the same
	 * way.
	 */
	public static byte[] RGBToByteArray(RGB rgb) {
		final byte[] result = new byte[4];
		result[0] = (byte) rgb.red;
		result[1] = (byte) rgb.green;
		result[2] = (byte) rgb.blue;
		result[3] = (byte) 255;
		return result;
	}

	private static C3DColor themeBackground = null;
	private static C3DColor themeWireframe = null;
	private static C3DColor themeText1 = null;					
	private static C3DColor themeText2 = null;
	private static C3DColor themeObject = null;
	private static C3DColor themeBorder = null;
	private static C3DColor themeHover = null;
	private static C3DColor themeSelection = null;

	/**
	 * Each theme getter reads ColorRegistry only on first use and returns the cached object
	 * afterwards. Nothing in this class resets these fields, so a later theme change does not
	 * reach them.
	 */
	public static C3DColor getThemeBackground() {
		if(themeBackground == null)
			themeBackground = new C3DColor(ColorRegistry.getBackgroundColor());
		return themeBackground;
	}

	/**
	 * Built from the same text1 colour as getThemeText1Color, but cached in its own field, so the
	 * two are separate objects.
	 */
	public static C3DColor getThemeWireframeColor() {
		if(themeWireframe == null)
			themeWireframe = new C3DColor(ColorRegistry.getText1Color());			
		return themeWireframe;
	}

	public static C3DColor getThemeText1Color() {
		if(themeText1 == null)
			themeText1 = new C3DColor(ColorRegistry.getText1Color());			
		return themeText1;
	}

	public static C3DColor getThemeText2Color() {
		if(themeText2 == null)
			themeText2 = new C3DColor(ColorRegistry.getText2Color());			
		return themeText2;
	}

	public static C3DColor getThemeBorderColor() {
		if(themeBorder == null)
			themeBorder = new C3DColor(ColorRegistry.getBorderColor());			
		return themeBorder;
	}

	public static C3DColor getThemeObjectColor() {
		if(themeObject == null)
			themeObject = new C3DColor(ColorRegistry.getForeground3Color());			
		return themeObject;
	}
	
	public static C3DColor getThemeHoverColor() {
		if(themeHover == null)
			themeHover = new C3DColor(ColorRegistry.getHoverColor());			
		return themeHover;
	}
	
	public static C3DColor getThemeSelectionColor() {
		if(themeSelection == null)
			themeSelection = new C3DColor(ColorRegistry.getPressColor());			
		return themeSelection;
	}

	private static RGB C3D_LIGHT_BACKGROUND = new RGB(255, 255, 255);
	private static RGB C3D_DARK_BACKGROUND = new RGB(90, 90, 90);

	/**
	 * Unlike the cached getters, checks for the dark theme on every call.
	 */
	public static RGB get3DBackground() {		
		return ColorRegistry.isDarkTheme() ? C3D_DARK_BACKGROUND : C3D_LIGHT_BACKGROUND;
	}
	
	private static C3DColor defaultPrefBackground = null;
	private static C3DColor defaultPrefWireframe = null;
	
	/**
	 * Caches whatever get3DBackground returned on the first call.
	 */
	public static C3DColor getDefaultPrefBackground() {
		if(defaultPrefBackground == null)
			defaultPrefBackground = new C3DColor(get3DBackground());
		return defaultPrefBackground;		
	}
	
	public static C3DColor getDefaultPrefWireframe() {
		if(defaultPrefWireframe == null)
			defaultPrefWireframe = new C3DColor(PreferenceConstants.WIREFRAME_COLOR);
		return defaultPrefWireframe;		
	}

}
