/*
 * Builds the flat 3D geometry for one graph view node: a box, arrow or shelf-item shape with
 * colour-tile texture coordinates, plus an optional AWT-rendered label. doLayout sizes the node
 * and clears the cached shape. The next call to getVertexAttr, getIndices, getFaces or
 * getVertexCount then rebuilds the vertex arrays through genVertices, createShape and
 * defineTextLocation. Buffer filling, intersection tests and relocation go to a C3DBufferGeometry
 * built around this node, with bufferMask passed along to select buffers.
 */
package org.welrano.lib3d2.graph;

import java.awt.Font;
import java.util.Collection;

import org.welrano.collections.RefList;
import org.welrano.graph.Dimension;
import org.welrano.graph.GVNLook;
import org.welrano.graph.GVNode;
import org.welrano.graph.IGMNode;
import org.welrano.graph.IGVNodeLayouterSL;
import org.welrano.graph.IGraphModel;
import org.welrano.graph.IGraphRenderer;
import org.welrano.graph.StackNLSL;
import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DIntersection;
import org.welrano.lib3d2.C3DIntersectionRaster;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.lib3d2.IC3DIntersectableObject;
import org.welrano.lib3d2.IC3DUIVertexProvider;
import org.welrano.lib3d2.buffers.BuffersToBufferObjectSpan;
import org.welrano.lib3d2.buffers.BuffersToTypesSet;
import org.welrano.lib3d2.buffers.C3DAwtText;
import org.welrano.lib3d2.buffers.C3DBufferGeometry;
import org.welrano.lib3d2.buffers.C3DBufferMaterial;
import org.welrano.lib3d2.buffers.C3DBufferObjects;
import org.welrano.lib3d2.buffers.C3DMaterialUtilities;
import org.welrano.lib3d2.buffers.IC3DBufferObject;
import org.welrano.lib3d2.buffers.IC3DGeometryContainer;
import org.welrano.lib3d2.buffers.IC3DMaterial;
import org.welrano.lib3d2.leaf.C3DText;
import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Vector3Df;
import org.welrano.util.ArrayUtilities;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.services.IDisposable;

/**
 * 3D graph and graph view node
 */
public final class C3DGVNode extends GVNode
        implements IC3DGeometryContainer, IC3DBufferObject, IC3DUIVertexProvider, IDisposable {

    /**
     * Smallest width given to a leaf in doLayout; like the paddings and the corner, it scales with
     * the font size factor, so larger fonts give larger nodes.
     */
    private static final int MIN_LEAF_WIDTH = 25 * C3DText.getFontSizeFactor();
    /** The padding between text and border */
    private static final float TEXT_LEFT_PADDING = 3.0f * C3DText.getFontSizeFactor();
    /**
     * Space kept to the right of the label, added both to layout widths and to the bounding box;
     * subclasses can change it by overriding getTextRightPadding.
     */
    private static final float TEXT_RIGHT_PADDING = 8f * C3DText.getFontSizeFactor();
    /** The factor for vertical distance between nodes */
    public static final float Z_FACTOR = 10.0f;
    /** A non-rotated corner for every shape */
    public static final float CORNER = 10.0f * C3DText.getFontSizeFactor();
    /** Drag corner width */
    public static final float DRAG_HANDLE_WIDTH = CORNER * 2;
    /**
     * Span of texture space that one node maps onto, measured from the colour's u/v origin; vertex
     * scales each position's fraction of the node size by it.
     */
    private static final float TILE_SCALE = 0.0546875f;
    /**
     * Label font shared by every node; its point size uses the same font size factor as the
     * geometry constants.
     */
    public static final Font FONT = new Font("Dialog", Font.PLAIN, 24 * C3DText.getFontSizeFactor());
    /**
     * Vertex positions (three floats per vertex) and texture coordinates (two per vertex), sized
     * by alloc and filled in order by vertex.
     */
    private float[] vertices, texCoords;
    /**
     * Index array shared by the position and texture attributes; its length equals the total
     * vertex count.
     */
    private int[] indices;
    /**
     * Vertex count of each face in build order; it starts as one face of zero vertices, so the
     * first alloc(int) with a nonzero count always allocates.
     */
    private int[] counts = new int[1];
    /**
     * Delegate that does the buffer, bounding box and intersection work; genVertices calls its
     * refresh after each rebuild.
     */
    private C3DBufferGeometry geometry = new C3DBufferGeometry(this, false);
    /**
     * Write cursors into vertices and texCoords; alloc resets both to zero, and each vertex call
     * advances them by 3 and 2.
     */
    private int vindx, tindx;
    /**
     * Depth written into each new vertex; defineTextLocation changes it temporarily while building
     * a shelf item.
     */
    private float z;
    /**
     * Shape of the last build; genVertices skips work while the look still returns it, and
     * doLayout sets it to null to force a rebuild.
     */
    private GVNShape shape;
    /**
     * Colour tile whose u/v origin offsets the texture coordinates; set at the start of every
     * build.
     */
    private C3DGVColorPalette.ColorInfo colorInfo;
    private C3DAwtText text;
    /**
     * Buffer selection mask handed to the geometry when filling and marking buffers; the
     * constructor and doLayout keep it at 1, or 3 when the look draws a border for the model node.
     */
    private int bufferMask;
    /**
     * Single lazily created material; dispose releases it and clears the field, so a later
     * getMaterials makes a fresh one.
     */
    private IC3DMaterial[] material;

    /**
     * Coordinate pairs for the six vertices of the expand/collapse marker, each multiplied by the
     * marker unit; COLLAPSED.length / 2 also gives the marker's vertex count.
     */
    private static final float[] COLLAPSED = new float[] { 3, 4, 6, 1, 5, 0, 3, 2, 1, 0, 0, 1 };
    private static final float[] EXPANDED = new float[] { 3, 0, 0, 3, 1, 4, 3, 2, 5, 4, 6, 3 };
    /**
     * One-element array of zero, returned as the second row of getFaces next to the face counts.
     */
    private static final int[] TEX2FACESTART = new int[1];

    /**
     * Creates a new 3D graph view node
     * @param graph the graph
     * @param model the graph model node
     */
    public C3DGVNode(C3DGraph graph, IGMNode model) {
        super(graph, model);
        // The label object exists only when the model node has a label; the other methods check
        // text for null, except doLayout, which relies on the same hasGraphLabel test.
        if (model.hasGraphLabel()) {
            text = new C3DAwtText(graph, FONT, getLabel());
        }
        bufferMask = 1;
        if (graph.getLook().drawBorder(model)) {
            bufferMask |= 2;
        }
    }

    @Override
    public String getLabel() {
        return getGMNode().getGraphLabel();
    }

    /**
     * Hides the label while the node is not visible, so an invisible node returns null even when
     * it has a label.
     */
    public final C3DAwtText getText3DObj() {
        return isVisible() ? text : null;
    }

    /**
     * Uses the node's own origin and the current colour, so texture coordinates run from the tile
     * origin across the node.
     */
    protected void vertex(float absX, float absY, float width, float height) {
        vertex(absX, absY, this.absX, this.absY, width, height, colorInfo);
    }

    private void vertex(float absX, float absY, float width, float height, C3DGVColorPalette.ColorInfo colorInfo) {
        vertex(absX, absY, this.absX, this.absY, width, height, colorInfo);
    }

    /**
     * Converts a layout position to render space and stores it with the current z, then derives
     * the texture coordinate from the position's fraction of the given width and height. Example:
     * with minX 10, width 100 and absX 60, u is colorInfo.u + 0.5 * TILE_SCALE; v goes the other
     * way, decreasing as absY grows. Callers must alloc enough room first, or the writes run past
     * the arrays.
     */
    private void vertex(float absX, float absY, float minX, float minY, float width, float height,
            C3DGVColorPalette.ColorInfo colorInfo) {
        float[] v = vertices, uv = texCoords;
        int vindx = this.vindx, tindx = this.tindx;
        v[vindx] = getRenderer().x2render(absX);
        v[vindx + 1] = getRenderer().y2render(absY);
        v[vindx + 2] = z;
        uv[tindx] = colorInfo.u + (absX - minX) / width * TILE_SCALE;
        uv[tindx + 1] = colorInfo.v - (absY - minY) / height * TILE_SCALE;
        this.vindx += 3;
        this.tindx += 2;
    }

    protected void alloc(int vertexCount) {
        // Reuses the arrays when the node already has this one face; the write cursors are always
        // reset.
        if (counts.length != 1 || counts[0] != vertexCount) {
            counts = new int[] { vertexCount };
            indices = ArrayUtilities.countUp(vertexCount);
            vertices = new float[3 * indices.length];
            texCoords = new float[2 * indices.length];
        }
        vindx = 0;
        tindx = 0;
    }

    /**
     * Starts a multi-face build: counts becomes the varargs array itself, and the arrays are
     * always reallocated for the sum. Example: alloc(4, 4, 4, 4, 4, 4, 4, 6) reserves 34 vertices,
     * 102 position floats and 68 texture floats.
     */
    private void alloc(int... counts) {
        /* Allocate */
        int allVertices = 0;
        for (int i = 0; i < counts.length; i++) {
            allVertices += counts[i];
        }
        this.counts = counts;
        indices = ArrayUtilities.countUp(allVertices);
        vertices = new float[3 * indices.length];
        texCoords = new float[2 * indices.length];
        vindx = 0;
        tindx = 0;
    }

    private void genVertices(GVNLook look) {
        GVNShape newShape = look.getShape(getGMNode());
        // Rebuilds only when the look's shape differs from the cached one, so repeated getter
        // calls cost one comparison until doLayout clears the cache.
        if (newShape == shape) {
            return;
        }
        shape = newShape;
        // Depth grows with the hierarchy offset and shrinks a little with level: offset 0 at level
        // 1 gives (0 + 2) * 10 - 10 / 1 = 10, and at level 2 gives 20 - 5 = 15.
        z = (getHierarchyOffet() + 2) * Z_FACTOR - Z_FACTOR / getHierarchyLevel();
        colorInfo = C3DGVColorPalette.getColorInfo(getRenderer().getLook(), getGMNode());
        float w = getRenderWidth();
        float h = getRenderHeight();

        createShape(look, w, h);

        // The label is placed after the shape because, for a shelf item with a visible label, this
        // step also allocates and writes the whole shape.
        if (text != null && isVisible()) {
            defineTextLocation(w, h);
        }

        // Reached only after a real rebuild, never after the early return.
        refresh();
    }

    /**
     * Picks the label anchor from the model's label position and the layouter orientation; textX
     * and textY are in render space, while clipY stays in layout space so the shelf-item deck
     * below can be sized from it. Positions without a matching case, and infix positions on a node
     * without children, leave the anchor at 0, 0.
     */
    protected void defineTextLocation(float w, float h) {
        float textX = 0;
        float textY = 0;
        float clipY = 0;
        // Label height from its bounding box, used to put the anchor one label height below the
        // reference edge.
        float ascend = text.getBoundingBox().getExtentY();
        IGraphRenderer renderer = getRenderer();
        switch (getGMNode().getGraphLabelPosition()) {
        case CENTER_LEFT_SPC:
            if (getLayouter().getOrientation() == IGVNodeLayouterSL.Orientation.EAST) {
                textX = renderer.x2render(absX + 3);
                // Centres the label vertically: absY 0, height 40 and ascend 20 give clipY 40 -
                // (40 - 20) / 2 = 30.
                clipY = absY + height - (height - ascend) / 2;
                textY = renderer.y2render(clipY);
            } else {
                textX = renderer.x2render(absX + 3);
                clipY = absY + ascend;
                textY = renderer.y2render(clipY);
            }
            break;
        case INFIX_TOP: {
            GVNode[] children = getGVNodeChildren();
            if (children.length > 0) {
                IGVNodeLayouterSL layouter = getLayouter();
                GVNode child = children[0];
                int topGap = 0;
                if (layouter instanceof StackNLSL) {
                    topGap = ((StackNLSL) layouter).getTopGap();
                }
                if (layouter.getOrientation() == IGVNodeLayouterSL.Orientation.EAST) {
                    // East layouts put the label to the right of the first child; other
                    // orientations put it below that child.
                    textX = renderer.x2render(child.absX + 3 + child.width);
                    clipY = absY + ascend + topGap + 1;
                    textY = renderer.y2render(clipY);
                } else {
                    textX = renderer.x2render(absX + 3);
                    clipY = child.absY + ascend + child.height;
                    textY = renderer.y2render(clipY);
                }
            }
            break;
        }
        case INFIX_CENTER: {
            GVNode[] children = getGVNodeChildren();
            if (children.length > 0) {
                GVNode child = children[0];
                if (getLayouter().getOrientation() == IGVNodeLayouterSL.Orientation.EAST) {
                    textX = renderer.x2render(child.absX + 3 + child.width);
                    clipY = absY + height - (height - ascend) / 2;
                    textY = renderer.y2render(clipY);
                } else {
                    textX = renderer.x2render(absX + 3);
                    clipY = child.absY + ascend + child.height;
                    textY = renderer.y2render(clipY);
                }
            }
            break;
        }
        case TOP_LEFT:
            // Stack layouters reserve a top gap that moves the label down; other layouters add
            // nothing.
            int topGap = getLayouter() instanceof StackNLSL ? ((StackNLSL) getLayouter()).getTopGap() : 0;
            textX = renderer.x2render(absX + 3);
            clipY = absY + ascend + topGap;
            textY = renderer.y2render(clipY);
            break;
        default:
            break;
        }

        setTextPosition(textX, textY);

        // A shelf item with a visible label is built here, not in createShape, because the deck
        // height depends on clipY: eight faces for the deck, a slide, five shadow layers and the
        // expand/collapse marker.
        if (shape == GVNShape.PSHELF_ITEM) {
            float TOP_SIDE_HEIGHT = 4f;
            float topY = clipY + TOP_SIDE_HEIGHT;
            // Deck height runs from the node top to four units below the label anchor; absY 0 and
            // clipY 30 give topY 34 and topHeight 34.
            float topHeight = topY - absY;
            alloc(4, 4, 4, 4, 4, 4, 4, COLLAPSED.length / 2);
            // A deck side
            float right = absX + width;
            vertex(absX, absY, absX, absY, w, topHeight, colorInfo);
            vertex(absX, topY, absX, absY, w, topHeight, colorInfo);
            vertex(right, topY, absX, absY, w, topHeight, colorInfo);
            vertex(right, absY, absX, absY, w, topHeight, colorInfo);
            // The slide
            float z1 = this.z;
            // The slide sits 2.5 below the deck's depth; the colorInfo field is overwritten here,
            // but genVertices sets it again before the next build.
            float slideDepth = -2.5f;
            this.z = z1 + slideDepth;
            colorInfo = C3DGVColorPalette.getColorInfo(
                    new C3DGVColorPalette.ColorInfo(colorInfo.color1, colorInfo.color1, 0, -1));
            vertex(absX, absY, absX, absY, width, height, colorInfo);
            vertex(absX, absY + height, absX, absY, width, height, colorInfo);
            vertex(absX + width, absY + height, absX, absY, width, height, colorInfo);
            vertex(absX + width, absY, absX, absY, width, height, colorInfo);
            // Shadow
            this.z = -20;
            float shadowXY = 1.3f;
            float sideXUi = width + shadowXY * 5;
            float sideYUi = height + shadowXY * 5;
            for (int i = 0; i < 5; i++) {
                vertex(absX, absY, absX, absY, sideXUi, sideYUi, C3DGVColorPalette.SHADOW);
                vertex(absX, absY + sideYUi, absX, absY, sideXUi, sideYUi, C3DGVColorPalette.SHADOW);
                vertex(absX + sideXUi, absY + sideYUi, absX, absY, sideXUi, sideYUi, C3DGVColorPalette.SHADOW);
                vertex(absX + sideXUi, absY, absX, absY, sideXUi, sideYUi, C3DGVColorPalette.SHADOW);
                this.z += 5;
                sideXUi -= shadowXY;
                sideYUi -= shadowXY;
            }
            // The marker is drawn at z1 + 5, the same depth setTextPosition gives the label.
            this.z = z1 + 5;
            // Expand/collapse shape
            float size = ascend * 0.5f;
            float item = size / 4;
            float offset = item / 1.5f;
            float topOffset = topHeight - size - (size - item);
            float centeringOffset = (topHeight - item) / 2;
            float xPos = absX - topOffset + w - size;
            float yPos = absY + centeringOffset - offset;
            // Both tables have the same length, so the loop bound taken from COLLAPSED works for
            // either state.
            float[] en = isCollapsed() ? COLLAPSED : EXPANDED;
            for (int i = 0; i < COLLAPSED.length; i += 2) {
                vertex(xPos + en[i] * item, yPos + en[i + 1] * item, w, topHeight, C3DGVColorPalette.DARK_GREY);
            }
        }
    }

    protected void setTextPosition(float textX, float textY) {
        // Adds the left padding and lifts the label 5 above the node's depth.
        text.setPosition(textX + TEXT_LEFT_PADDING, textY, z + 5);
    }

    /**
     * Allocates and writes the outline for box and arrow shapes. A shelf item with a visible label
     * is skipped because defineTextLocation builds it, and other shapes leave the arrays from the
     * last build as they are.
     */
    protected void createShape(GVNLook look, float w, float h) {
        GVNShape shape = look.getShape(getGMNode());
        switch (shape) {
        case BOX:
            alloc(4);
            vertex(absX, absY, w, h);
            vertex(absX, absY + height, w, h);
            vertex(absX + width, absY + height, w, h);
            vertex(absX + width, absY, w, h);
            break;
        case EAST_ARROW:
            alloc(5);
            vertex(absX, absY, w, h);
            vertex(absX, absY + height, w, h);
            vertex(absX + width, absY + height, w, h);
            // The arrow tip sticks out by half the height at mid-height: width 100 and height 40
            // put it at absX + 120, absY + 20.
            vertex(absX + width + (height / 2), absY + (height / 2), w, h);
            vertex(absX + width, absY, w, h);
            break;
        case PSHELF_ITEM:
            if (text != null && isVisible()) {
                break;
            }
            alloc(4);
            vertex(absX, absY, w, h);
            vertex(absX, absY + height, w, h);
            vertex(absX + width, absY + height, w, h);
            vertex(absX + width, absY, w, h);
            break;
        default:
            break;
        }
    }

    @Override
    public final C3DBoundingBox getBoundingBox() {
        // Widens the geometry box by the label box and by a point the right padding past the
        // label's far corner, so intersectsRay also covers the padding.
        C3DBoundingBox bb = geometry.getBoundingBox();
        if (text != null) {
            bb.add(text.getBoundingBox());
            bb.add(text.getBoundingBox().getMaxX() + getTextRightPadding(), text.getBoundingBox().getMaxY(),
                    text.getBoundingBox().getMaxZ());
        }
        return bb;
    }

    @Override
    public final int getFaceCount() {
        // Face count is the number of entries in counts plus the label's faces; calling getFaces
        // may trigger a rebuild.
        return getFaces()[0].length + (text == null ? 0 : text.getFaceCount());
    }

    @Override
    public Dimension doLayout(IGraphModel model, int givenWidth, int givenHeight) {
        if (isVisible()) {
            IGMNode gmNode = getGMNode();
            int aboveTextWidth = 0;
            int aboveTextHeight = 0;
            if (gmNode.hasGraphLabel() && isVisible()) {
                if (gmNode.getGraphLabelPosition().addSpace()) {
                    aboveTextWidth = (int) Math.max(CORNER,
                            text.getBoundingBox().getExtentX() + TEXT_LEFT_PADDING + getTextRightPadding());
                    aboveTextHeight = (int) (text.getBoundingBox().getExtentY() + 3);
                } else {
                    infixTextWidth = (int) Math.max(CORNER,
                            text.getBoundingBox().getExtentX() + TEXT_LEFT_PADDING + getTextRightPadding());
                    infixTextHeight = (int) (text.getBoundingBox().getExtentY() + 3);
                }
            }
            if (model.isLeaf(gmNode)) {
                // Leaves take the largest of the minimum width, the given size and the label
                // needs.
                width = Math.max(MIN_LEAF_WIDTH, Math.max(givenWidth, Math.max(aboveTextWidth, infixTextWidth)));
                height = Math.max(givenHeight, Math.max(aboveTextHeight, infixTextHeight));
            } else {
                Dimension size = getLayouter().layout(model, givenWidth, givenHeight, this);
                switch (getLayouter().getOrientation()) {
                case NORTH:
                case SOUTH:
                    width = Math.max(aboveTextWidth, size.width);
                    // A negative given height makes the node take the layouter height plus the
                    // label reserve; otherwise the given height is kept.
                    height = givenHeight < 0 ? size.height + aboveTextHeight : givenHeight;
                    // Children are shifted down by the label reserve so they clear the label; east
                    // and west layouts shift them right instead.
                    for (GVNode vChild : getRenderer().getGVChildren(this)) {
                        vChild.addY(aboveTextHeight);
                    }
                    break;
                case EAST:
                case WEST:
                    width = givenWidth < 0 ? size.width + aboveTextWidth : givenWidth;
                    height = Math.max(aboveTextHeight, size.height);
                    for (GVNode vChild : getRenderer().getGVChildren(this)) {
                        vChild.addX(aboveTextWidth);
                    }
                    break;
                }
            }
            // Forces genVertices to rebuild on next use, since size and position may have changed.
            shape = null;
            bufferMask = getRenderer().getLook().drawBorder(gmNode) ? 3 : 1;
        } else { // Collapsed
            // A node that is not visible, with all its descendants, moves to the origin and takes
            // the given size clamped at zero; a given -1 becomes 0.
            setSizeRecr(Math.max(0, givenWidth), Math.max(0, givenHeight));
        }
        return this;
    }

    protected float getTextRightPadding() {
        return TEXT_RIGHT_PADDING;
    }

    /**
     * Sets the size recursively
     */
    private final void setSizeRecr(int w, int h) {
        // Every descendant must be a C3DGVNode, as each child is cast before recursing.
        setLocation(0, 0);
        width = w;
        height = h;
        GVNode[] vChildren = getGVNodeChildren();
        if (vChildren != null) {
            for (GVNode vChild : vChildren) {
                ((C3DGVNode) vChild).setSizeRecr(w, h);
            }
        }
    }

    @Override
    public final float[][] getVertexAttr() {
        // Each geometry getter rebuilds first, so the returned arrays match the current look and
        // layout.
        genVertices(getRenderer().getLook());
        return new float[][] { vertices, texCoords };
    }

    @Override
    public final int[][] getIndices() {
        genVertices(getRenderer().getLook());
        // Positions and texture coordinates share one index array.
        return new int[][] { indices, indices };
    }

    @Override
    public final int[][] getFaces() {
        genVertices(getRenderer().getLook());
        return new int[][] { counts, TEX2FACESTART };
    }

    @Override
    public IC3DMaterial[] getMaterials() {
        if (material == null) {
            material = new IC3DMaterial[] {
                    new C3DMaterialUtilities.C3DSimpleMaterial(C3DGVColorPalette.newColorHandle(), false)
            };
        }
        return material;
    }

    @Override
    public boolean allFacesAreConvex() {
        return true;
    }

    @Override
    public final C3DOrigin<?> getOrigin() {
        return ((C3DGraph) getRenderer()).getOrigin();
    }

    @Override
    public final void refresh() {
        geometry.refresh();
    }

    @Override
    public final void update() {
        geometry.update();
    }

    @Override
    public final void copyVertices(float[] vertices, int offset) {
        geometry.copyVertices(vertices, offset);
    }

    @Override
    public final void copyVertices(double[] vertices, int offset, C3DOrigin<?> origin) {
        geometry.copyVertices(vertices, offset, origin);
    }

    @Override
    public final void updateVertices(float[] vertices, int offset) {
        geometry.updateVertices(vertices, offset);
    }

    @Override
    public void relocate(double x, double y, double z) {
        geometry.relocate(x, y, z);
    }

    @Override
    public final Matrix4x4f getBasisTransformation() {
        return geometry.getBasisTransformation();
    }

    @Override
    public final boolean getIntersection(C3DContext context, float[] mat,
            IC3DIntersectableObject.IntersectionMode intersectionMode,
            Collection<IC3DIntersectableObject> collection) {
        return geometry.getIntersection(context, mat, intersectionMode, collection);
    }

    @Override
    public final boolean getIntersection(C3DIntersectionRaster cir,
            IC3DIntersectableObject.IntersectionMode intersectionMode,
            Collection<IC3DIntersectableObject> collection) {
        return geometry.getIntersection(cir, intersectionMode, collection);
    }

    @Override
    public final boolean getRayIntersection(C3DContext context, float[] mat,
            IC3DIntersectableObject.IntersectionModeRay intersectionMode, Vector3Df rayOrigin, Vector3Df ray,
            IC3DIntersectableObject.RayIntersectionResult wrapper) {
        return geometry.getRayIntersection(context, mat, intersectionMode, rayOrigin, ray, wrapper);
    }

    @Override
    public final boolean fillBuffers(C3DContext context, C3DBufferObjects[] buffersList, BuffersToBufferObjectSpan buffers,
            BuffersToTypesSet buffersToTypes, RefList<C3DBufferMaterial> renderer,
            IC3DBufferObject.FillType refillFaceIndices, BuffersToBufferObjectSpan indexBuffers) {
        // bufferMask is the one argument the node adds to the delegated call, so the border
        // setting decides which buffers are filled.
        return geometry.fillBuffers(context, buffersList, buffers, buffersToTypes, renderer,
                refillFaceIndices, bufferMask, indexBuffers);
    }

    @Override
    public void markUsedBuffers(BuffersToTypesSet buffersToTypes, boolean b) {
        geometry.markUsedBuffers(buffersToTypes, bufferMask, b);
    }

    @Override
    public final void updateBufferWithValue(C3DContext context, C3DBufferObjects[] buffersList,
            BuffersToBufferObjectSpan buffers, int type, C3DBufferObjects.Type name, float v) {
        geometry.updateBufferWithValue(context, buffersList, buffers, type, name, v);
    }

    @Override
    public boolean hasHoles() {
        return false;
    }

    @Override
    public final int getVertexCount() {
        genVertices(getRenderer().getLook());
        // Counts rebuilt vertices, three floats each, plus the label's vertices.
        return vertices.length / 3 + (text == null ? 0 : text.getVertexCount());
    }

    @Override
    public boolean hasTextures() {
        return false;
    }

    @Override
    public final String getName() {
        return toString();
    }

    @Override
    public final void dispose() {
        // Releases the label and the material; the material field is cleared so getMaterials can
        // create a new one afterwards.
        if (text != null) {
            text.dispose();
        }
        if (material != null) {
            C3DUtilities.dispose(material[0]);
            material = null;
        }
    }

    @Override
    public void updateSubComponent(Object contained) {
    }

    @Override
    public boolean openEditor(Point tmpPoint) {
        return false;
    }

    @Override
    public boolean intersectsRay(Vector3Df rayOrigin, Vector3Df rayDirection) {
        // Tests the bounding box, label included, not the individual faces.
        return C3DIntersection.intersectsRayBBox(getBoundingBox(), rayOrigin, rayDirection);
    }
}
