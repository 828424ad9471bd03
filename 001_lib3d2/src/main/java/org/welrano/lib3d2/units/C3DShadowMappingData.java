/*
 * Plain holders for shadow-map state: transform sets for each map or cascade, the observer
 * direction and view shared by single and cascaded infos, and map sizes. Fields are
 * package-private; C3DShadowMappingCascadeHelper writes them and C3DShadowMappingEffect reads
 * them.
 */
package org.welrano.lib3d2.units;

import org.welrano.math.Matrix4x4;
import org.welrano.math.Vector3D;

/**
 * 
 * Data structures to hold shadow mapping / occlusion information.
 * 
 */
public class C3DShadowMappingData {

    /**
     * One map's matrices as the helper fills them: the translated light view, the projection, near
     * and far, lightMat as their product with the bias, and the viewport as x, y, width and
     * height.
     */
    public static class OcclusionTransforms {
        Matrix4x4 mvMat = new Matrix4x4();
        Matrix4x4 projMat = new Matrix4x4();
        double near, far;
        Matrix4x4 lightMat = new Matrix4x4();
        double[] viewport = new double[4];
    }

    public static final class OcclusionInfo extends AbstractOcclusionInfo {

        public enum Type {
            PERSPECTIVE, OMNIDIRECTIONAL
        }

        private final Type type;

        public OcclusionInfo(Type type) {
            super();
            this.type = type;
        }

        public Type getType() {
            return type;
        }

        /**
         * cascadeIndex is ignored, so every index returns the single transform set.
         */
        public OcclusionTransforms getCurrentOcclusionTransforms(int cascadeIndex) {
            return transforms;
        }

    }

    public static class OcclusionData {
        Vector3D observerDir = new Vector3D();
        Matrix4x4 observerView = new Matrix4x4();
        OcclusionTransforms transforms = new OcclusionTransforms();
    }

    public static final class CascadeOcclusionInfo extends AbstractOcclusionInfo {

        static final int MAX_NUM_CASCADES = 4;
        /**
         * Stays -1 until set; it must stay between 1 and 4, because the arrays hold four entries
         * and computeViewport handles only 1 to 4.
         */
        int numCascades = -1;
        double[] cascadeNearDistances = new double[MAX_NUM_CASCADES];
        OcclusionTransforms[] cascades = new OcclusionTransforms[MAX_NUM_CASCADES];

        public CascadeOcclusionInfo() {
            super();
            for (int i = 0; i < MAX_NUM_CASCADES; ++i) {
                cascades[i] = new OcclusionTransforms();
            }
        }

        public int getNumCascades() {
            return numCascades;
        }

        public void setNumCascades(int numCascades) {
            this.numCascades = numCascades;
        }

    }

    public abstract static class AbstractOcclusionInfo extends OcclusionData {
        int occlusionMapSizeTarget = -1;
        /**
         * Passed to computeViewport as the map size, 32 * 256 = 8192.
         */
        int occlusionMapSizeCurrent = 32 * 256;
    }

}
