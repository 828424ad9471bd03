/*
 * Renders a string as a batch of textured quads cut from a bitmap font atlas; the string may span
 * several lines split on newline. It is placed either at a screen position or at a world position
 * projected to the viewport. FontHandle pairs a low-DPI and a high-DPI BitmapFont and picks one
 * from the display scale, and BitmapFont reads per-glyph atlas coordinates and sizes from its
 * frame when the enum is initialised. setupVBO lays out glyph and padding quads in pixel units
 * divided by the viewport scale. render then sets position, colour and background uniforms,
 * attaches the atlas texture of the font the buffer was built with, and draws. Of the setters,
 * only setFont and setText mark the buffer dirty; colour, position, alignment and background are
 * uniforms applied each frame.
 */
package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.buffers.C3DVboBuilder;
import org.welrano.lib3d2.misc.C3DAssets;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.misc.C3DGLTexture;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.math.Vector2Df;
import org.welrano.math.Vector3Df;
import org.welrano.util.DPIUtilities;
import org.welrano.util.Version;
import org.welrano.video.Frame;

public class C3DText extends C3DLeaf {

    /**
     * Each size holds one FontHandle created with the enum, so every text using the same size
     * shares its two fonts.
     */
    public enum Size {
        NORMAL(BitmapFont.AVENIR_NEXT_10, BitmapFont.AVENIR_NEXT_20),
        LARGE(BitmapFont.AVENIR_NEXT_16, BitmapFont.AVENIR_NEXT_32);
        private final FontHandle handle;

        private Size(BitmapFont loDpiFont, BitmapFont hiDpiFont) {
            this.handle = new FontHandle(loDpiFont, hiDpiFont);
        }
    }

    private static final char INVALID_CHAR = '?';
    private static final int N_CHARS = 256;

    private FontHandle font;
    private String text;
    private C3DColor color;
    private Vector3Df position = new Vector3Df(0, 0, 0);
    private boolean screenSpace = false;

    public enum Align {
        LEFT, RIGHT, CENTERED
    }
    private Align align = Align.LEFT;
    private boolean padded = false;

    private C3DColor bgColor = C3DColor.GREY30;
    private boolean hasBackground = false;

    private C3DVboBuilder vbo = null;
    private boolean isDirty = true;
    C3DGLTexture.C3DGLTextureHandle textureHandle = null;
    private BitmapFont vboFont = null;
    private BitmapFont textureFont = null;

    public static final class FontHandle {
        private final BitmapFont fontLoDPI;
        private final BitmapFont fontHiDPI;

        private FontHandle(BitmapFont fontLoDPI, BitmapFont fontHiDPI) {
            this.fontLoDPI = fontLoDPI;
            this.fontHiDPI = fontHiDPI;
        }

        /**
         * The choice is made per call from the current context, so the same handle can measure and
         * draw with different fonts as the display scale changes.
         */
        private BitmapFont getBitmapFont(C3DContext context) {
            return isHiDPI(context) ? fontHiDPI : fontLoDPI;
        }

        public boolean isValidChar(char c) {
            return fontLoDPI.isValidChar(c);
        }

        /**
         * Return the height of a string in pixels
         */
        public int getTextHeight(C3DContext context, String text) {
            // Height is the line count times the height of the space glyph; for example, two lines
            // with a 12-pixel space give 24. String.split drops trailing empty strings, so a final
            // newline adds no line.
            String[] lines = text.split("\n");
            return lines.length * getBitmapFont(context).getCharInfo(' ', BitmapFont.CharInfo.HEIGHT);
        }

        /**
         * Return the width of a string in pixels
         */
        public int getTextLength(C3DContext context, String text, boolean padded) {
            // The result is the widest line, and padding adds two space widths to each line.
            // Example: with space 4, 'a' 6 and 'b' 7 pixels, "ab" padded measures 2 × 4 + 6 + 7 =
            // 21.
            BitmapFont font = getBitmapFont(context);
            int result = 0;

            String[] lines = text.split("\n");
            for (String line : lines) {
                int xCurrent = 0;

                if (padded) {
                    int prefixWidth = font.getCharInfo(' ', BitmapFont.CharInfo.WIDTH);
                    xCurrent += 2 * prefixWidth;
                }

                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);
                    int charWidth = font.getCharInfo(c, BitmapFont.CharInfo.WIDTH);
                    xCurrent += charWidth;
                }

                if (xCurrent > result) {
                    result = xCurrent;
                }
            }

            return result;
        }

        /**
         * On macOS the viewport X scale decides, elsewhere the device zoom in percent. A scale of
         * 1.5 or a zoom of 150 switches to the high-DPI font.
         */
        private boolean isHiDPI(C3DContext context) {
            boolean isHiDPI;

            if (Version.getOS() == Version.OS.MACOSX) {
                if (context.viewportScaleX >= 1.5f) {
                    isHiDPI = true;
                } else {
                    isHiDPI = false;
                }
            } else {
                if (DPIUtilities.getDeviceZoom() >= 150) {
                    isHiDPI = true;
                } else {
                    isHiDPI = false;
                }
            }

            return isHiDPI;
        }
    }

    public static FontHandle getFont(Size size) {
        return size.handle;
    }

    /**
     * Unlike isHiDPI, this looks only at the device zoom, whatever the OS.
     */
    public static int getFontSizeFactor() {
        return DPIUtilities.getDeviceZoom() < 150 ? 1 : 2;
    }

    public C3DText(FontHandle font, String text, C3DColor color) {
        // The node name is fixed from the initial text; setText does not change it.
        super("text:" + text);
        this.font = font;
        this.text = text;
        this.color = color;
    }

    public FontHandle getFont() {
        return font;
    }

    public void setFont(FontHandle font) {
        this.font = font;
        isDirty = true;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        if (!this.text.equals(text)) {
            this.text = text;
            isDirty = true;
        }
    }

    public void setColor(C3DColor color) {
        this.color = color;
    }

    public void setPosition(Vector3Df position, boolean screenSpace) {
        this.position = position;
        this.screenSpace = screenSpace;
    }

    public void setAlignment(Align alignment) {
        align = alignment;
    }

    /**
     * Padding changes the width used both by the buffer layout and by the alignment shift, but
     * this setter does not set isDirty.
     */
    public void setPadded(boolean padded) {
        this.padded = padded;
    }

    public void setBackground(boolean enabled, C3DColor bgColor) {
        hasBackground = enabled;
        this.bgColor = bgColor;
    }

    @Override
    protected void render(GL4 gl, C3DContext context, MatricesStack mstack, IRenderer.IImmutableState initialState) {
        C3DGLSLProgram textProgram = C3DShaderRegistry.getGLSLProgram(context.renderHost, "text");

        // Nothing in this class sets isDirty back to false, so setupVBO runs on each render. It
        // must run at least once before the texture block below, which reads vboFont.
        if (isDirty) {
            setupVBO(context);
        }

        IRenderer.IImmutableState shaderState = context.getRenderer().setProgram(initialState, textProgram);

        // In screen space the position's x and y are used as they are; otherwise they are replaced
        // by the projection of the world position.
        Vector2Df uiPosition = new Vector2Df(position.x(), position.y());

        if (!screenSpace) {
            float clipPlane = context.updateAndGetNearFar().getNear();
            // skip text that lies behind the near plane
            if (position.sub(context.getCamera().getTranslate(context.getRenderCore().getOrigin()))
                    .dot(context.getCamera().getNegatedViewVector()) > -clipPlane) {
                return;
            }
            uiPosition = context.mapToViewport(position, mstack).getScreenPos().getGL();
        }

        RendererHelper.ParameterHelper params = new RendererHelper.ParameterHelper();

        // shift is in pixels and is divided by viewportScaleX below. Example: RIGHT with a
        // 100-pixel text and scale 2 moves the anchor 50 units left, and CENTERED moves it 25.
        float shift = 0;
        switch (align) {
            case RIGHT: {
                int textWidth = font.getTextLength(context, text, padded);
                shift -= textWidth;
                break;
            }
            case CENTERED: {
                int textWidth = font.getTextLength(context, text, padded);
                shift -= textWidth / 2f;
                break;
            }
            default:
                break;
        }

        Vector2Df viewportSize = context.getViewport().getSize().getGL();
        // The Y coordinate is flipped against the viewport height, so posScreenspace counts from
        // the opposite edge to uiPosition.
        params.uniform2f("posScreenspace", uiPosition.x() + shift / context.viewportScaleX, viewportSize.y() - uiPosition.y());
        params.uniform2f("viewportSize", viewportSize.x(), viewportSize.y());
        params.uniform4f("color", color.getColor4f());
        // A null background colour leaves the bgColor uniform unset, while hasBackground is still
        // sent.
        if (bgColor != null) {
            params.uniform4f("bgColor", bgColor.getColor4f());
        }
        params.uniform1i("hasBackground", hasBackground ? 1 : 0);

        // Created from the atlas of the font the VBO was built with, and again when that font changes.
        if (textureHandle == null || textureFont != vboFont) {
            // The previous handle is disposed before the new one is made, so a font switch leaves
            // one live handle.
            if (textureHandle != null) {
                textureHandle.dispose(gl);
            }
            textureHandle = vboFont.frames.getGLTexture().newHandle();
            textureFont = vboFont;
        }

        shaderState = context.getRenderer().setUniforms(shaderState, params);
        IRenderer.IImmutableState textureState = textureHandle.getImmutableState(gl, context, shaderState, "bitmapText", C3DGLTexture.TextureUnit.COLOR_MAP_UNIT);

        vbo.draw(gl, context, textureState, mstack, 4);
    }

    /**
     * Geometry is built around the anchor: X starts at 0 and grows to the right. Lines step down
     * by the space-glyph height, starting from a first line raised by half the extra lines.
     * Example: three lines, height 20 and yOffset 5 give y = -5 + 20 = 15, then -5 and -25.
     */
    private void setupVBO(C3DContext context) {
        if (vbo == null) {
            vbo = new C3DVboBuilder();
        }

        BitmapFont font = this.font.getBitmapFont(context);
        vboFont = font;

        float texScaleX = 1f / (float) font.frames.getFrame().dimI;
        float texScaleY = 1f / (float) font.frames.getFrame().dimJ;
        final int charHeight = font.getCharInfo(' ', BitmapFont.CharInfo.HEIGHT);
        int textWidth = this.font.getTextLength(context, text, padded);

        vbo.beginUpdate(true);

        // Pixel offsets are divided by the viewport scale, so a 20-pixel glyph at scale 2 spans 10
        // units.
        float xScale = 1f / context.viewportScaleX;
        float yScale = 1f / context.viewportScaleY;

        String[] lines = text.split("\n");
        int y = -font.yOffset + Math.round((lines.length - 1) * 0.5f * charHeight);

        int xCurrent;

        for (String line : lines) {
            int lineWidth = this.font.getTextLength(context, line, false);

            // Each line is centred within the full text width, and the gaps on both sides are
            // filled with padding quads. Example: textWidth 100 and a 60-pixel line start the
            // glyphs at 20, with padding over 0 to 20 and 80 to 100.
            xCurrent = Math.round((textWidth - lineWidth) * 0.5f);
            addPadding(font, 0, xCurrent, y, charHeight, xScale, yScale, texScaleX, texScaleY);

            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                int charWidth = addChar(font, c, xCurrent, y, xScale, yScale, texScaleX, texScaleY);
                xCurrent += charWidth;
            }

            addPadding(font, xCurrent, textWidth - xCurrent, y, charHeight, xScale, yScale, texScaleX, texScaleY);

            y -= charHeight;
        }

        vbo.endUpdate();
    }

    /**
     * Returns the glyph's advance, which equals its quad width. Characters the font cannot index
     * are drawn as '?'.
     */
    private int addChar(BitmapFont font, char c, int xIn, int yIn, float xScale, float yScale, float texScaleX, float texScaleY) {

        if (!font.isValidChar(c)) {
            c = INVALID_CHAR;
        }

        int u = font.getCharInfo(c, BitmapFont.CharInfo.U);
        int v = font.getCharInfo(c, BitmapFont.CharInfo.V);
        int wF = font.getCharInfo(c, BitmapFont.CharInfo.WIDTH);
        int hF = font.getCharInfo(c, BitmapFont.CharInfo.HEIGHT);

        float x0 = xIn * xScale;
        float x1 = (xIn + wF) * xScale;
        float y0 = yIn * yScale;
        float y1 = (yIn + hF) * yScale;
        float u0 = u * texScaleX;
        float u1 = (u + wF) * texScaleX;
        // V is mirrored as 1 minus the scaled row. With a 256-row atlas, v = 0 and height 16 give
        // v0 = 0.9375 and v1 = 1.
        float v0 = 1 - (v + hF) * texScaleY;
        float v1 = 1 - v * texScaleY;

        addQuad(x0, x1, y0, y1, u0, u1, v0, v1);

        return wF;
    }

    private void addPadding(BitmapFont font, int xIn, int width, int yIn, int height, float xScale, float yScale, float texScaleX, float texScaleY) {
        // Zero-width padding, such as on a line that already fills the text width, adds no quad.
        if (width == 0) {
            return;
        }

        float u = font.getCharInfo(' ', BitmapFont.CharInfo.U);
        float v = font.getCharInfo(' ', BitmapFont.CharInfo.V);

        float x0 = xIn * xScale;
        float x1 = (xIn + width) * xScale;
        float y0 = yIn * yScale;
        float y1 = (yIn + height) * yScale;
        u *= texScaleX;

        v = 1 - v * texScaleY;

        // Both U values and both V values are the same, so the whole padding quad samples the
        // single texel at the space glyph's corner.
        addQuad(x0, x1, y0, y1, u, u, v, v);
    }

    /**
     * Emits two triangles sharing the diagonal from (x1,y0) to (x0,y1): (x0,y0),(x1,y0),(x0,y1)
     * and (x1,y0),(x1,y1),(x0,y1).
     */
    private void addQuad(float x0, float x1, float y0, float y1, float u0, float u1, float v0, float v1) {
        vbo.texcoord(u0, v0);
        vbo.vertex(x0, y0);

        vbo.texcoord(u1, v0);
        vbo.vertex(x1, y0);

        vbo.texcoord(u0, v1);
        vbo.vertex(x0, y1);

        vbo.texcoord(u1, v0);
        vbo.vertex(x1, y0);

        vbo.texcoord(u1, v1);
        vbo.vertex(x1, y1);

        vbo.texcoord(u0, v1);
        vbo.vertex(x0, y1);
    }

    @Override
    public C3DBoundingBox getLocalBoundingBox() {
        return null;
    }

    @Override
    protected void disposeInternal(GL4 gl) {
        if (vbo != null) {
            vbo.dispose(gl);
        }

        if (textureHandle != null) {
            textureHandle.dispose(gl);
        }
    }

    /**
     * Each constant loads its frame and fills its glyph table in its constructor, once per font,
     * when the enum is first used. The table holds four shorts per character code: U, V, width and
     * height.
     */
    private enum BitmapFont {
        AVENIR_NEXT_10(C3DAssets.Frames.FONT_AVENIR_NEXT_10, 5),
        AVENIR_NEXT_16(C3DAssets.Frames.FONT_AVENIR_NEXT_16, 8),
        AVENIR_NEXT_20(C3DAssets.Frames.FONT_AVENIR_NEXT_20, 10),
        AVENIR_NEXT_32(C3DAssets.Frames.FONT_AVENIR_NEXT_32, 16);

        final C3DAssets.Frames frames;
        final int yOffset;
        final short offsets[] = new short[4 * N_CHARS];

        private BitmapFont(C3DAssets.Frames frames, int yOffset) {
            this.frames = frames;
            this.yOffset = yOffset;

            Frame offsetsFrame = frames.getFrame();
            int y = offsetsFrame.dimJ;

            byte[] rgb = new byte[3];

            // glyph metrics are encoded in the last two pixel rows of the font frame
            for (int i = 0; i < N_CHARS; i++) {
                int offsetsIndex = 4 * i;
                offsetsFrame.getRGB(i, y - 1, 0, rgb);
                // Column i holds character i. The last row gives U and the width, and the
                // second-last row gives V and the height. In each pixel the first two bytes form a
                // 16-bit value, high byte first, and the third byte is the size.
                offsets[offsetsIndex + 0] = (short) (((rgb[0] & 0xff) << 8) | (rgb[1] & 0xff));
                byte hLast = rgb[2];
                offsetsFrame.getRGB(i, y - 2, 0, rgb);
                offsets[offsetsIndex + 1] = (short) (((rgb[0] & 0xff) << 8) | (rgb[1] & 0xff));
                byte hSecondLast = rgb[2];
                offsets[offsetsIndex + 2] = hLast;
                offsets[offsetsIndex + 3] = hSecondLast;

            }
        }

        enum CharInfo {
            U, V, WIDTH, HEIGHT
        }

        /**
         * Characters at or above 256 read the '?' entry. The lookup index is 4 × code plus the
         * field position, matching the layout filled in the constructor.
         */
        public int getCharInfo(char c, CharInfo charInfo) {
            if (!isValidChar(c)) {
                c = INVALID_CHAR;
            }

            int offsetsIndex = 4 * (int) c;

            switch (charInfo) {
                case U:
                    return offsets[offsetsIndex + 0];
                case V:
                    return offsets[offsetsIndex + 1];
                case WIDTH:
                    return offsets[offsetsIndex + 2];
                case HEIGHT:
                    return offsets[offsetsIndex + 3];
                default:
                    throw new IllegalStateException("Supplied non-existant CharInfo enum value");
            }
        }

        public boolean isValidChar(char c) {
            return c < N_CHARS;
        }
    }

}
