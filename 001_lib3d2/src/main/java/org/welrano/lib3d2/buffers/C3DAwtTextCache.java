/*
 * Rasterizes characters of AWT fonts into 1024 by 1024 glyph mosaics and hands out text handles
 * that describe a string as one textured quad per character. The single shared cache maps each
 * Font to an array of GlyphMosaic objects. new_Handle passes that array to C3DTextHandle, which
 * asks mosaics for glyphs through getGlyph and appends a new mosaic when one fills. A mosaic draws
 * each new glyph into its BufferedImage, copies that region into its RGBA frame and uploads the
 * frame to its GL texture, so earlier texture coordinates stay valid as glyphs are added.
 */
package org.welrano.lib3d2.buffers;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.welrano.collections.SortedIntMap;
import org.welrano.img.ImageScaler;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.lib3d2.attrib.C3DTexture;
import org.welrano.lib3d2.misc.C3DGLTexture;
import org.welrano.util.ArrayUtilities;
import org.welrano.video.Frame;
import org.welrano.video.RGBA8Frame;

public final class C3DAwtTextCache {

    private static final int MOSAIC_SIZE = 1024;

    public static C3DAwtTextCache getDefault() {
        // Created on first use; later calls return the same instance.
        if (theCache == null) {
            theCache = new C3DAwtTextCache();
        }
        return theCache;
    }

    /**
     * One atlas for one font: glyphs are packed left to right in rows with a one-pixel gap, and
     * texCoords remembers each character's entry so that each character is drawn only once.
     */
    private static final class GlyphMosaic {

        private final RGBA8Frame frame = new RGBA8Frame(MOSAIC_SIZE, MOSAIC_SIZE, 1);
        private C3DGLTexture texture = newTexture(frame);
        private final BufferedImage image = new BufferedImage(MOSAIC_SIZE, MOSAIC_SIZE, BufferedImage.TYPE_INT_ARGB);
        private final Graphics2D graphics = image.createGraphics();
        final Font font;
        private final char[] tmpc = new char[1];
        private SortedIntMap<float[]> texCoords = new SortedIntMap<>();
        private boolean full;

        GlyphMosaic(Font font) {
            this.font = font;
            graphics.setColor(Color.BLACK);
            graphics.setFont(font);
            graphics.setRenderingHint(
                    RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // Height of "M" in this font, used by addGlyph to scale the width of images supplied
            // as glyphs.
            fHeight = (float) font.getStringBounds("M", graphics.getFontRenderContext()).getHeight();
            frame.setMemoryTrackerLabel("GlyphMosaic");
        }
        /**
         * x and y are the top-left of the next free slot; hinc is the tallest height in the
         * current row plus the one-pixel gap.
         */
        private float x = 0;
        private float y = 0;
        private float hinc = 0;

        /**
         * Wraps to a new row when the glyph plus its gap would pass the right edge: with x = 1000
         * and width 30, 1000 + 30 + 1 = 1031 > 1024, so x becomes 0 and y moves down by hinc.
         * Marks the mosaic full and returns false when the row would pass the bottom edge.
         */
        private boolean updatePosition(float width, float height) {
            hinc = Math.max(hinc, height + 1);
            if (x + width + 1 > MOSAIC_SIZE) {
                x = 0;
                y += hinc;
                hinc = height + 1;
            }
            if (y + hinc > MOSAIC_SIZE) {
                full = true;
                return false;
            }
            return true;
        }

        float[] updateUVandFrame(float width, float height, float uOff, char c) {
            // Corners run bottom-left, bottom-right, top-right, top-left, with v flipped because
            // image rows run downward: a 10 by 20 glyph at x = 0, y = 0 gets u from 0 to 10/1024
            // and v from 1 - 20/1024 to 1. Entries 8 and 9 are the quad width (width scaled by
            // uOff / height) and the height.
            float[] uv = new float[]{
                x / MOSAIC_SIZE, 1f - (y + height) / MOSAIC_SIZE,
                (x + width) / MOSAIC_SIZE, 1f - (y + height) / MOSAIC_SIZE,
                (x + width) / MOSAIC_SIZE, 1f - y / MOSAIC_SIZE,
                x / MOSAIC_SIZE, 1f - y / MOSAIC_SIZE,
                width * uOff / height, height
            };
            texCoords.put(c, uv);
            // The truncating casts plus one cover the last partial pixel, so the copied region
            // includes the gap.
            frame.setPixels((int) x, (int) y, (int) width + 1, (int) height + 1, image);
            x += width + 1;
            // The whole frame is uploaded again after each new glyph.
            setTexture();
            return uv;
        }
        private final float fHeight;

        float[] getGlyph(C3DTextHandle text, String string, int glyphIndex) {
            // A cached character is returned even when the mosaic is full; only new characters
            // need space.
            float[] uv = texCoords.get(string.charAt(glyphIndex));
            if (uv != null) {
                return uv;
            }
            if (full) {
                return null;
            }
            Rectangle2D bounds = font.getStringBounds(string, glyphIndex, glyphIndex + 1, graphics.getFontRenderContext());
            float width = (float) bounds.getWidth();
            float height = (float) bounds.getHeight();
            // getStringBounds measures from the baseline, with y negative above it, so drawing at
            // y + baseline puts the glyph's top at the slot's top edge.
            float baseline = (float) -bounds.getY();
            if (!updatePosition(width, height)) {
                return null;
            }
            tmpc[0] = string.charAt(glyphIndex);
            graphics.drawGlyphVector(font.createGlyphVector(graphics.getFontRenderContext(), tmpc), x, y + baseline);
            // Passing height as uOff makes entry 8 equal to the measured width.
            return updateUVandFrame(width, height, height, string.charAt(glyphIndex));
        }

        /**
         * Places a supplied image as the glyph for c without looking in texCoords first, so a
         * second call for the same character replaces its entry; entry 8 becomes image width times
         * fHeight over image height, so a 32 by 64 image with fHeight 16 gives 8.
         */
        public float[] addGlyph(char c, BufferedImage image) {
            float width = image.getWidth();
            float height = image.getHeight();
            if (!updatePosition(width, height)) {
                return null;
            }
            graphics.drawImage(image, (int) x, (int) y, ImageScaler.AWT_OBSERVER);
            return updateUVandFrame(width, height, fHeight, c);
        }

        private void setTexture() {
            // A disposed texture is rebuilt from the frame, which already holds every glyph drawn
            // so far.
            if (texture.isDisposed()) {
                texture = newTexture(frame);
            } else {
                texture.setTexture(frame);
            }
        }

        C3DGLTexture.C3DGLTextureHandle newTextureHandle() {
            if (texture.isDisposed()) {
                texture = newTexture(frame);
            }
            return texture.newHandle();
        }
    }
    /**
     * Per font, the mosaics in creation order; the outer addGlyph uses only the last one, while a
     * text handle starts from the first.
     */
    Map<Font, GlyphMosaic[]> fonts = new HashMap<>();
    private static C3DAwtTextCache theCache;

    public C3DTextHandle new_Handle(Font font, String s) {
        return new C3DTextHandle(getMosaics(font), s);
    }

    public void addGlyph(char c, Font font, BufferedImage image) {
        boolean fresh = false;
        // Tries the last mosaic, then once a freshly appended one; an image that does not fit even
        // an empty mosaic is dropped when the loop ends.
        while (true) {
            GlyphMosaic[] mosaics = getMosaics(font);
            if (mosaics[mosaics.length - 1].addGlyph(c, image) != null || fresh) {
                break;
            }
            fonts.put(font, (GlyphMosaic[]) ArrayUtilities.append(mosaics, new GlyphMosaic(font)));
            fresh = true;
        }
    }

    public GlyphMosaic[] getMosaics(Font font) {
        GlyphMosaic[] mosaics = fonts.get(font);
        if (mosaics == null) {
            mosaics = new GlyphMosaic[]{new GlyphMosaic(font)};
            fonts.put(font, mosaics);
        }
        return mosaics;
    }

    static C3DGLTexture newTexture(Frame frame) {
        // Linear mipmap filtering for minification, linear for magnification, and clamp-to-edge so
        // sampling near the atlas border does not wrap to the opposite side.
        return new C3DGLTexture(frame, C3DTexture.FilterMode.LINEAR_MIPMAP_LINEAR, C3DTexture.FilterMode.LINEAR, C3DTexture.WrapMode.CLAMP_TO_EDGE);
    }

    public final class C3DTextHandle {

        private GlyphMosaic mosaic;
        private float[] w, texCoords, vertices;
        private float h;
        private int[] indices, counts;
        C3DGLTexture.C3DGLTextureHandle[] textureHandle;

        public C3DTextHandle(GlyphMosaic[] mosaics, String s) {
            // An empty string is laid out as one space so the arrays are never empty; its width is
            // set to zero afterwards.
            boolean spaced = s.length() == 0;
            if (spaced) {
                s = " ";
            }
            mosaic = mosaics[0];
            counts = new int[s.length()];
            w = new float[s.length()];
            Arrays.fill(counts, 4);
            // Four indices per character, with three position floats and two texture coordinates
            // per index.
            indices = ArrayUtilities.countUp(s.length() * 4);
            vertices = new float[indices.length * 3];
            texCoords = new float[indices.length * 2];
            // Each character tries mosaics from the one in use. When the last one is full, a new
            // mosaic is appended and stored under the font so later handles find it.
            int first = 0;
            final int made = mosaics.length;
            for (int si = 0; si < s.length(); si++) {
                int moI = first;
                float[] glyph;
                while (true) {
                    // mosaic ends as the one that served the characters; getTextureHandles binds its
                    // texture.
                    mosaic = mosaics[moI];
                    glyph = mosaic.getGlyph(this, s, si);
                    if (glyph != null) {
                        break;
                    }
                    // current mosaic is full: continue in the next one, appending it if needed
                    if (moI + 1 == mosaics.length) {
                        mosaics = (GlyphMosaic[]) ArrayUtilities.append(mosaics, new GlyphMosaic(mosaic.font));
                        fonts.put(mosaic.font, mosaics);
                    }
                    moI++;
                }
                if (moI != first && first < made) {
                    // A later mosaic served: all characters start again in it, so one texture
                    // holds them. A mosaic made for this text gets no second start.
                    first = moI;
                    si = -1;
                    continue;
                }
                // Each character's eight corner coordinates go to offset si * 8 in texCoords.
                System.arraycopy(glyph, 0, texCoords, si * 8, 8);
                w[si] = glyph[8];
                // h is overwritten per character, so every quad takes the last character's height.
                h = glyph[9];
            }
            if (spaced) {
                // w[0] = 0 makes getVertices produce a zero-width quad for the empty text.
                w[0] = 0;
                vertices[3] = vertices[0];
                vertices[6] = vertices[9];
            }
        }

        /**
         * Lays the quads side by side from x, each w[si] wide and h tall, all at depth z: widths 7
         * and 9 starting at x = 0 give quads from 0 to 7 and from 7 to 16. The same array is
         * overwritten and returned on every call.
         */
        public float[] getVertices(float x, float y, float z) {
            int v = 0;
            for (int si = 0; si < w.length; si++) {
                vertices[v++] = x;
                vertices[v++] = y;
                vertices[v++] = z;
                vertices[v++] = x + w[si];
                vertices[v++] = y;
                vertices[v++] = z;
                vertices[v++] = x + w[si];
                vertices[v++] = y + h;
                vertices[v++] = z;
                vertices[v++] = x;
                vertices[v++] = y + h;
                vertices[v++] = z;
                x += w[si];
            }
            return vertices;
        }

        public float[] getTexCoords() {
            return texCoords;
        }

        public int[] getFaceIndices() {
            return indices;
        }

        public int[] getTexCoordIndices() {
            return indices;
        }

        public int[] getFaceCounts() {
            return counts;
        }

        public C3DGLTexture.C3DGLTextureHandle[] getTextureHandles() {
            if (textureHandle == null) {
                // Created once from the mosaic the constructor left in the field, the last one
                // that served a character.
                textureHandle = new C3DGLTexture.C3DGLTextureHandle[]{mosaic.newTextureHandle()};
            }
            return textureHandle;
        }

        public void dispose() {
            if (textureHandle != null) {
                // Clearing the field lets a later getTextureHandles create a new handle.
                C3DUtilities.tryDispose(textureHandle[0]);
                textureHandle = null;
            }
        }
    }
}
