/*
 * Represents an AWT-rendered string as a row of textured quads, one per character, for the buffer
 * renderer. Glyph quads, texture coordinates and texture handles come from a C3DAwtTextCache
 * handle. Bounding boxes, buffer filling, intersection and vertex copying are passed to a
 * C3DBufferGeometry built over this object. Positions are computed lazily in getVertexAttr and
 * cached; setPosition, update and refresh drop that cache before notifying the geometry, so the
 * next read rebuilds it at the current x, y, z.
 */
package org.welrano.lib3d2.buffers;

import java.awt.Font;
import java.util.Collection;

import org.welrano.collections.RefList;
import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DIntersection;
import org.welrano.lib3d2.C3DIntersectionRaster;
import org.welrano.lib3d2.IC3DIntersectableObject;
import org.welrano.lib3d2.IC3DUIVertexProvider;
import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.lib3d2.trans.IC3DOriginProvider;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Vector3Df;
import org.welrano.util.ArrayUtilities;
import org.eclipse.ui.services.IDisposable;

public final class C3DAwtText implements IC3DGeometryContainer, IC3DBufferObject, IDisposable, IC3DUIVertexProvider {

    private IC3DOriginProvider origin;

    public C3DAwtText(Font f, String text) {
        this(null, 0, 0, 0, f, text);
    }

    public C3DAwtText(float x, float y, float z, Font font, String text) {
        this(null, x, y, z, font, text);
    }

    public C3DAwtText(IC3DOriginProvider origin, Font f, String text) {
        this(origin, 0, 0, 0, f, text);
    }

    public C3DAwtText(IC3DOriginProvider origin, float x, float y, float z, Font font, String text) {
        // A null provider becomes C3DOrigin.ZERO_PROVIDER, so getOrigin never has to check for
        // null.
        this.origin = (origin == null) ? C3DOrigin.ZERO_PROVIDER : origin;
        this.x = x;
        this.y = y;
        this.z = z;
        // The handle lays out glyphs in the shared cache's mosaics for this font, so texts in the
        // same font share mosaic textures.
        handle = C3DAwtTextCache.getDefault().new_Handle(font, text);
        geometry = new C3DBufferGeometry(this);
        // Must stay after the geometry assignment; called earlier, refresh would dereference a
        // null geometry field.
        refresh();
    }

    @Override
    public void dispose() {
        // Releases the handle's texture handle; clearing material makes a later getMaterials build
        // a new material, and getTextureHandles then creates a fresh texture handle.
        handle.dispose();
        material = null;
    }

    public void setPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        vertices = null;
        geometry.update();
    }
    /**
     * Handle from the shared cache; it owns the glyph layout, the texture coordinates and the
     * texture handle released in dispose.
     */
    private final C3DAwtTextCache.C3DTextHandle handle;
    /**
     * Lower-left corner of the first glyph quad; getVertices adds each glyph width to x for the
     * next one.
     */
    private float x, y, z;

    public float[][] getVertexAttr() {
        if (vertices == null) {
            // handle.getVertices writes into the handle's own array and returns it, so vertices
            // refers to that array, not a private copy.
            vertices = handle.getVertices(x, y, z);
        }
        // Index 0 holds 12 floats per character (four corners times x, y, z); index 1 holds 8
        // texture coordinates per character.
        return new float[][]{vertices, handle.getTexCoords()};
    }

    public int[][] getIndices() {
        // Face and texture-coordinate indices are the same array, so each corner reads the texture
        // coordinate with its own index.
        return new int[][]{handle.getFaceIndices(), handle.getTexCoordIndices()};
    }
    private static int[] TEXTURE_TO_FACE_START_INDEX = ArrayUtilities.countUp(1);

    public int[][] getFaces() {
        // The handle's face counts are 4 for each character, so every face is a quad.
        return new int[][]{handle.getFaceCounts(), TEXTURE_TO_FACE_START_INDEX};
    }
    private final C3DBufferGeometry geometry;
    /**
     * Cached positions; null until the next getVertexAttr after a position change, update or
     * refresh.
     */
    private float[] vertices;

    public IC3DMaterial[] getMaterials() {
        if (material == null) {
            // One material serves every character, built from the first texture handle only.
            material = new IC3DMaterial[]{new C3DMaterialUtilities.C3DSimpleMaterial(handle.getTextureHandles()[0], true)};
        }
        return material;
    }
    /**
     * Built lazily in getMaterials and dropped in dispose.
     */
    private IC3DMaterial[] material;

    /**
     * @return for {@link  C3DAwtText}: always true
     */
    public boolean hasTextures() {
        return true;
    }

    public String getName() {
        // C3DTextHandle has no toString of its own, so the name is the handle's default identity
        // string rather than the text.
        return handle.toString();
    }

    @Override
    public void update() {
        vertices = null;
        geometry.update();
    }

    @Override
    public final void refresh() {
        vertices = null;
        geometry.refresh();
    }

    public C3DOrigin<?> getOrigin() {
        return origin.getOrigin();
    }

    @Override
    public C3DBoundingBox getBoundingBox() {
        return geometry.getBoundingBox();
    }

    public boolean hasHoles() {
        return false;
    }

    public int getFaceCount() {
        // Each face has 4 corners of 3 floats: for "abc" the position array holds 36 floats,
        // giving 36 / 4 / 3 = 3 faces.
        return getVertexAttr()[0].length / 4 / 3;
    }

    public int getVertexCount() {
        // The same 36 floats for "abc" give 12 vertices; both counts go through getVertexAttr and
        // may rebuild the vertex cache.
        return getVertexAttr()[0].length / 3;
    }

    public void copyVertices(float[] data, int begin) {
        geometry.copyVertices(data, begin);
    }

    public void copyVertices(double[] data, int begin, C3DOrigin<?> target) {
        geometry.copyVertices(data, begin, target);
    }

    public void updateVertices(float[] data, int begin) {
        geometry.updateVertices(data, begin);
    }

    public void relocate(double dx, double dy, double dz) {
        geometry.relocate(dx, dy, dz);
    }

    public boolean getIntersection(final C3DContext context, final float[] v, final IC3DIntersectableObject.IntersectionMode mode, final Collection<IC3DIntersectableObject> resultObjects) {
        return geometry.getIntersection(context, v, mode, resultObjects);
    }

    public final boolean getIntersection(final C3DIntersectionRaster raster, final IC3DIntersectableObject.IntersectionMode mode, final Collection<IC3DIntersectableObject> resultObjects) {
        return geometry.getIntersection(raster, mode, resultObjects);
    }

    public boolean getRayIntersection(final C3DContext context, final float[] buffer, final IC3DIntersectableObject.IntersectionModeRay mode, final Vector3Df rayStart, final Vector3Df rayDir, final IC3DIntersectableObject.RayIntersectionResult resultObjects) {
        return geometry.getRayIntersection(context, buffer, mode, rayStart, rayDir, resultObjects);
    }

    public void updateSubComponent(Object subComponent) {
        // nothing
    }

    /**
     * getVertices builds every face as an axis-aligned rectangle, so faces are convex, matching
     * hasHoles reporting none.
     */
    public final boolean allFacesAreConvex() {
        return true;
    }

    public boolean fillBuffers(final C3DContext context, final C3DBufferObjects[] objToBuffer, final  BuffersToBufferObjectSpan limits, final BuffersToTypesSet typesToAdjust, RefList<C3DBufferMaterial> bufferMaterial, IC3DBufferObject.FillType fillType, BuffersToBufferObjectSpan resultStartCount) {
        return geometry.fillBuffers(context, objToBuffer, limits, typesToAdjust, bufferMaterial, fillType, 1, resultStartCount);
    }

    public void markUsedBuffers(BuffersToTypesSet geometryBufferTypes, boolean used) {
        geometry.markUsedBuffers(geometryBufferTypes, 1, used);
    }

    public Matrix4x4f getBasisTransformation() {
        return geometry.getBasisTransformation();
    }

    public void updateBufferWithValue(C3DContext context, C3DBufferObjects[] objToBuffer, BuffersToBufferObjectSpan spanLimits, int faceIndex, C3DBufferObjects.Type type, final float newValue) {
        geometry.updateBufferWithValue(context, objToBuffer, spanLimits, faceIndex, type, newValue);

    }

    @Override
    public boolean intersectsRay(Vector3Df rayStart, Vector3Df rayDirection) {
        // The ray is tested against the bounding box only, not against the individual glyph quads.
        return C3DIntersection.intersectsRayBBox(getBoundingBox(), rayStart, rayDirection);
    }
}
