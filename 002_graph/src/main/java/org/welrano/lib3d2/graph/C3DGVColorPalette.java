/*
 * Packs two-colour gradient fills into 16 by 16 pixel tiles of one 256 by 256 ARGB image, which is
 * mirrored into a single texture so nodes can refer to a fill by texture coordinates. getColorInfo
 * looks a ColorInfo up by value in a cache; on a miss, allocate paints the next tile, copies it
 * into the frame and reloads the texture. The static block creates the image, frame, texture and
 * graphics, then paints the six preset colours into tiles 0 to 5. Once all 256 tiles are used,
 * allocation wraps to tile 6 and evicts the earlier occupant from the cache.
 */
package org.welrano.lib3d2.graph;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

import org.welrano.graph.GVNLook;
import org.welrano.graph.IGMNode;
import org.welrano.lib3d2.misc.C3DGLNamedObject;
import org.welrano.lib3d2.misc.C3DGLTexture;
import org.welrano.video.Frame;
import org.eclipse.swt.graphics.RGB;

public final class C3DGVColorPalette {

	static final int NUM_COLUMNS = 16;
	static final float FNUM_COLUMNS = (float) NUM_COLUMNS;
	/**
	 * Half a tile width in texture coordinates: 0.5 / 16 = 1/32.
	 */
	static final float FNUM_COLUMNS_REZ2 = 0.5f / FNUM_COLUMNS;
	private static final int TILE_SIZE = 256 / NUM_COLUMNS;
	static final float TEXEL_SIZE = 1.0f / 256f;
	
	// tile size in texture coordinates without a one-texel border on each side
	static final float TILE_SCALE = TEXEL_SIZE * (float) (TILE_SIZE - 2);


	/**
	 * white color.
	 */
	public static ColorInfo WHITE;
	/**
	 * black color.
	 */
	public static ColorInfo BLACK;
	/**
	 * grey color.
	 */
	public static ColorInfo GREY;
	/**
	 * light grey color.
	 */
	public static ColorInfo LIGHT_GREY;
	/**
	 * dark grey color.
	 */
	public static ColorInfo DARK_GREY;
	/**
	 * translucent shadow color.
	 */
	public static ColorInfo SHADOW;
	/**
	 * handle color.
	 */
	public static ColorInfo HANDLE;
	
	static C3DGLTexture TEXTURE;
	static C3DGLNamedObject.C3DGLHandle TEXTURE_HANDLE;
	
	static Frame FRAME;
	static final BufferedImage PALETTE;
	static final Graphics2D GRAPHICS;
	
	static int PALETTE_IDX;
	/** The info drawn in each tile, dropped from the cache when its tile is drawn over */
	static final ColorInfo[] TILES = new ColorInfo[NUM_COLUMNS * NUM_COLUMNS];
	static final Composite ALPHA_1_0 = AlphaComposite.getInstance(AlphaComposite.SRC);
	static final Composite ALPHA_0_5 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);

	/**
	 * A gradient made of two ARGB colours, a direction in radians and a length in tile widths
	 * whose sign selects the hook lines; allocate fills in u and v.
	 */
	public static class ColorInfo {
		int color0;
		int color1;
		float angleRad;
		float len;
		float u;
		float v;
		
		public ColorInfo(GVNLook look, IGMNode theNode) {
			this(look.getBackgroundColor0(theNode),
				 look.getBackgroundColor1(theNode),
				 look.getBackgroundColorAngleRad(theNode),
				 look.getBackgroundColorLength(theNode));
		}
		public ColorInfo(RGB rgb0, RGB rgb1, float angle_rad, float len) {
			this.color0 = 0xFF000000 | rgb0.red << 16 | rgb0.green << 8 | rgb0.blue;
			this.color1 = 0xFF000000 | rgb1.red << 16 | rgb1.green << 8 | rgb1.blue;
			this.angleRad = angle_rad;
			this.len = len;
		}

		public ColorInfo(int rgb0, int rgb1, float angle_rad, float len) {
			this.color0 = rgb0;
			this.color1 = rgb1;
			this.angleRad = angle_rad;
			this.len = len;
		}
		
		public ColorInfo allocate() {
			// A negative length hides the white hook lines, and its magnitude is used as the
			// length, as with the presets that use -1.
			boolean showHook = len >= 0;
			float tmpLen = showHook ? len : -len;
			Color c0 = new Color(color0, true);
			Color c1 = new Color(color1, true);
			if (c0.getAlpha() == 255 && c1.getAlpha() == 255) {
				GRAPHICS.setComposite(ALPHA_1_0);
			}
			
			// A full palette starts again after the six preset tiles.
			if (PALETTE_IDX == TILES.length)
				PALETTE_IDX = 6;
			// Removing the previous occupant from the cache makes a later request for that colour
			// repaint a tile instead of getting coordinates that now point at another fill.
			if (TILES[PALETTE_IDX] != null)
				ciCache.remove(TILES[PALETTE_IDX]);
			TILES[PALETTE_IDX] = this;
			int x = PALETTE_IDX % NUM_COLUMNS;
			int y = PALETTE_IDX / NUM_COLUMNS;
			// The coordinates sit one texel inside the tile's top-left corner; for tile 34 (x 2, y
			// 2), u = 2/16 + 1/256 ≈ 0.129 and v = 1 - 2/16 - 1/256 ≈ 0.871.
			u = (float)x / FNUM_COLUMNS + TEXEL_SIZE;
			v = 1f - (float)y / FNUM_COLUMNS - TEXEL_SIZE;

			float startX = x * TILE_SIZE;
			float startY = y * TILE_SIZE;

			// The gradient runs from the tile's top-left corner along (sin, cos) of the angle for
			// |len| tile widths; angle 0 with length 1 ends 16 pixels straight below the start.
			float stopX = x * TILE_SIZE + (float)Math.sin(angleRad) * tmpLen * TILE_SIZE;
			float stopY = y * TILE_SIZE + (float)Math.cos(angleRad) * tmpLen * TILE_SIZE;

			// This is passed as GradientPaint's cyclic flag, so only the angles 0 and PI repeat
			// the gradient past its end point.
			boolean noNeedCorrect = angleRad == 0  ||  angleRad == Math.PI;
			GRAPHICS.setPaint(new GradientPaint(startX, startY, c0, stopX, stopY, c1, noNeedCorrect));

			int paletteStartX = x * TILE_SIZE;
			int paletteStartY = y * TILE_SIZE;

			GRAPHICS.fillRect(paletteStartX, paletteStartY, TILE_SIZE, TILE_SIZE);
			
			// Draws half-transparent white lines along the tile's top and left edges; the left
			// line starts one row lower so the corner pixel is not blended twice.
			if (showHook) {
				GRAPHICS.setComposite(ALPHA_0_5);
				GRAPHICS.setPaint(Color.WHITE);
				GRAPHICS.drawLine(paletteStartX, paletteStartY, paletteStartX + TILE_SIZE, paletteStartY);
				GRAPHICS.drawLine(paletteStartX, paletteStartY + 1, paletteStartX, paletteStartY + TILE_SIZE);
			}
			
			// Only the repainted tile is copied into the frame, and then the texture is reloaded
			// from the frame.
			FRAME.setPixels(paletteStartX, paletteStartY, TILE_SIZE, TILE_SIZE, PALETTE);
			TEXTURE.setTexture(FRAME);
			// Every allocation takes the next tile.
			PALETTE_IDX++;
			
			return this;
		}
		/**
		 * Equality compares the colours, angle and length but not u and v, so a freshly built key
		 * matches the allocated entry; hashCode uses only the colours, which stays consistent with
		 * this.
		 */
		@Override
		public boolean equals(Object other) {
			if (!(other instanceof ColorInfo)) return false;
			ColorInfo other2 = (ColorInfo)other;
			if (color0 != other2.color0) return false;
			if (color1 != other2.color1) return false;
			if (angleRad != other2.angleRad) return false;
			if (len != other2.len) return false;
			return true;
		}
		@Override
		public int hashCode() {
			return color0 ^ color1;
		}
		
	}

	/**
	 * Maps a ColorInfo to the equal instance that holds tile coordinates. It is declared before
	 * the static block, so it exists when the presets are cached.
	 */
	private static final Map<ColorInfo, ColorInfo> ciCache = new HashMap<ColorInfo, ColorInfo>();

	static {
		FRAME = Frame.newFrame(PALETTE = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB));
		FRAME.setMemoryTrackerLabel("C3DGVColorPalette");
		TEXTURE = new C3DGLTexture(FRAME);
		TEXTURE_HANDLE = TEXTURE.newHandle();
		GRAPHICS = (Graphics2D) PALETTE.getGraphics();
		
		
		WHITE = getColorInfo(new ColorInfo(new RGB(0xff, 0xff, 0xff), new RGB(0xff, 0xff, 0xff), 0, -1));
		BLACK = getColorInfo(new ColorInfo(new RGB(0, 0, 0), new RGB(0, 0, 0), 0, -1));
		GREY = getColorInfo(new ColorInfo(new RGB(0x80, 0x80, 0x80), new RGB(0x80, 0x80, 0x80), 0, -1));
		LIGHT_GREY = getColorInfo(new ColorInfo(new RGB(0xc8, 0xc8, 0xc8), new RGB(0xc8, 0xc8, 0xc8), 0, -1));
		DARK_GREY = getColorInfo(new ColorInfo(new RGB(0x50, 0x50, 0x50), new RGB(0x50, 0x50, 0x50), 0, -1));
		// With length 0 and not negative, the shadow tile gets the hook lines.
		SHADOW = getColorInfo(new ColorInfo(0x30303030, 0x30303030, 0, 0));
		
	}

	static ColorInfo getColorInfo(GVNLook nodeLook, IGMNode theNode) {
		return getColorInfo(new ColorInfo(nodeLook, theNode));
	}
	/**
	 * On a miss, key itself is allocated and stored, so the argument becomes the cached entry.
	 */
	public static ColorInfo getColorInfo(ColorInfo key) {
		ColorInfo ci = ciCache.get(key);
		if (ci == null) {
			ci = key.allocate();
			ciCache.put(key, ci);
		}
		return ci;
	}


	public static C3DGLTexture.C3DGLTextureHandle newColorHandle() {
		return TEXTURE.newHandle();
	}


}
