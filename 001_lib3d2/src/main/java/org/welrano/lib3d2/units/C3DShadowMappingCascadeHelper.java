/*
 * Computes per-cascade shadow-map transforms from a camera and a light view, and uploads them as
 * shader uniforms. prepareViewAwareTransforms splits the camera depth range geometrically into
 * cascades. For each cascade it unprojects the slice's eight corners, moves them into light view
 * space and bounds them. It then builds a trapezoid-warped or an orthographic projection, the
 * combined light matrix and a viewport inside the shadow map. Every step reads and overwrites the
 * caller's CascadeOcclusionTemporaries, so the steps must run in the order
 * prepareViewAwareTransformsInternal calls them.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.RendererHelper.ParameterHelper;

import java.awt.geom.NoninvertibleTransformException;
import java.util.Arrays;

import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.units.C3DShadowMappingData.AbstractOcclusionInfo;
import org.welrano.lib3d2.units.C3DShadowMappingData.CascadeOcclusionInfo;
import org.welrano.lib3d2.units.C3DShadowMappingData.OcclusionInfo;
import org.welrano.lib3d2.units.C3DShadowMappingData.OcclusionTransforms;
import org.welrano.lib3d2.units.C3DShadowMappingEffectUnit.CascadeOcclusionTemporaries;
import org.welrano.math.Matrix4x4;
import org.welrano.math.Vector2D;
import org.welrano.math.Vector3D;

/**
 * 
 * Collection of static shadow mapping cascade occlusion information routines.
 * 
 */
public class C3DShadowMappingCascadeHelper {

    static void getCascadeOcclusionInfoParams(ParameterHelper ph, CascadeOcclusionInfo oi) {
        // Always sends four near distances; after prepareViewAwareTransforms, slots past
        // numCascades hold Float.MAX_VALUE.
        ph.uniform4f("shadowMapDistance", (float) oi.cascadeNearDistances[0], (float) oi.cascadeNearDistances[1],
                (float) oi.cascadeNearDistances[2], (float) oi.cascadeNearDistances[3]);
        // Room for four column-major 4x4 matrices; entries for cascades past getNumCascades stay
        // zero.
        float[] tmp = new float[64];
        for (int i = 0; i < oi.getNumCascades(); ++i) {
            // Cascade i fills floats 16i to 16i+15, narrowed from double.
            double[] tmpD = oi.cascades[i].lightMat.toArrayColumnFirst(null);
            for (int counter = 0; counter < 16; ++counter) {
                tmp[i * 16 + counter] = (float) tmpD[counter];
            }
        }
        ph.uniformMatrix4fv("shadowMapMatrix", tmp);
    }

    static void prepareViewAwareTransforms(Matrix4x4 projMat, Matrix4x4 viewMat, Matrix4x4 bias, double nearClip,
            double farClip, boolean trapezoidEnabled, AbstractOcclusionInfo info,
            CascadeOcclusionTemporaries temporaries) {
        if (info instanceof CascadeOcclusionInfo) {
            CascadeOcclusionInfo cInfo = (CascadeOcclusionInfo) info;
            prepareViewAwareTransformsInternal(projMat, viewMat, bias, nearClip, farClip, trapezoidEnabled,
                    info.observerDir, info.observerView, info.occlusionMapSizeCurrent, cInfo.cascades,
                    cInfo.cascadeNearDistances, cInfo.getNumCascades(), temporaries);
        } else if (info instanceof OcclusionInfo) {
            // A single-map info is handled as one cascade; the one-entry distance array is scratch
            // and discarded afterwards.
            OcclusionTransforms[] transforms = new OcclusionTransforms[] { ((OcclusionInfo) info).transforms };
            double[] cascadeNearDistances = new double[1];
            prepareViewAwareTransformsInternal(projMat, viewMat, bias, nearClip, farClip, trapezoidEnabled,
                    info.observerDir, info.observerView, info.occlusionMapSizeCurrent, transforms,
                    cascadeNearDistances, 1, temporaries);
        } else {
            // Any other subclass is only logged, and its transforms stay as they were.
            Activator.getDefault().log.severe("Error: unhandled occlusion info type for cascade");
        }
    }

    /**
     * Precondition: tmpProjViewMatInv already holds the inverse of proj·view.
     */
    private static void computeFrustum(double near, double far, Matrix4x4 projMat, CascadeOcclusionTemporaries tmp) {
        // Evaluates projection rows 2 and 3 at view z = -near to get an NDC depth; dividing by the
        // absolute w keeps the sign of the projected z.
        double nearN = (-projMat.m22 * near + projMat.m23) / Math.abs(-projMat.m32 * near + projMat.m33);
        double farN = (-projMat.m22 * far + projMat.m23) / Math.abs(-projMat.m32 * far + projMat.m33);
        for (int i = 0; i < 8; ++i) {
            // Corners run counter-clockwise on each plane: i=0 (-1,-1), 1 (1,-1), 2 (1,1), 3
            // (-1,1); indices 0-3 lie on the near plane and 4-7 on the far plane, which
            // calcTrapezoid relies on.
            double x = i % 4 == 0 || i % 4 == 3 ? -1.0 : 1.0;
            double y = i % 4 == 0 || i % 4 == 1 ? -1.0 : 1.0;
            double z = i < 4 ? nearN : farN;

            tmp.tmpP.set(x, y, z, 1.0);
            tmp.tmpProjViewMatInv.multiply4v(tmp.tmpP, tmp.tmpP);

            for (int j = 0; j < 3; ++j) {
                // World-space corner after the perspective divide; w itself is kept for the
                // trapezoid test in computeProjMatrix.
                tmp.tmpFrustum[i].c[j] = tmp.tmpP.c[j] / tmp.tmpP.c[3];
                tmp.tmpFrustumW[i] = tmp.tmpP.c[3];
            }
        }
    }

    private static void computeMvMatrix(Matrix4x4 lightViewMat, OcclusionTransforms transforms,
            CascadeOcclusionTemporaries tmp) {
        // Reads world-space corner 0, so this must run before the corners are moved into light
        // space; the translation sends that corner to wherever the light view sends the world
        // origin.
        tmp.tmpFrustum[0].negate(tmp.tmpTransl);
        transforms.mvMat.set(lightViewMat);
        transforms.mvMat.translate(tmp.tmpTransl.c[0], tmp.tmpTransl.c[1], tmp.tmpTransl.c[2]);
    }

    private static void computeNearFar(double zDotView, OcclusionTransforms transforms, CascadeOcclusionTemporaries tmp) {

        // The corners are in light view space here; the padded box is left in tmpMin/tmpMax for
        // computeProjMatrix.
        tmp.tmpMin.set(tmp.tmpFrustum[0]);
        tmp.tmpMax.set(tmp.tmpFrustum[0]);

        for (int i = 1; i < 8; ++i) {
            for (int j = 0; j < 3; ++j) {
                tmp.tmpMin.c[j] = Math.min(tmp.tmpMin.c[j], tmp.tmpFrustum[i].c[j]);
                tmp.tmpMax.c[j] = Math.max(tmp.tmpMax.c[j], tmp.tmpFrustum[i].c[j]);
            }
        }

        tmp.tmpMin.c[2] -= 200.0; // add a bit extra to the minimum and maximum
        // Padding grows from 200 at zDotView 0 to 600 at zDotView 1; at 0.5 it is 100 + 300 = 400.
        tmp.tmpMax.c[2] += 200.0 * (1.0 - zDotView) + 600.0 * zDotView; // depth for stability

        // the rectangular view volume found above is used as input to Matrix4x4#ortho in computeProjMatrix --
        // for an orthogonal projection the near and far planes directly correspond to the near and far planes
        // of the view volume (with flipped signs)
        transforms.near = -tmp.tmpMax.c[2];
        transforms.far = -tmp.tmpMin.c[2];
    }

    private static void computeProjMatrix(double zDotView, boolean trapezoidEnabled, OcclusionTransforms transforms,
            CascadeOcclusionTemporaries tmp) {

        // Starts as the caller's switch; each later test can only clear it.
        boolean success = trapezoidEnabled;

        // convert from [-1,+1] to [1/far,1/near], points with lower (but
        // positive) inverse z coordinate are nearer to the camera
        double s0 = 1.0 / tmp.tmpFrustumW[0];
        double s1 = 1.0 / tmp.tmpFrustumW[4];

        // the usual abort conditions
        if (!(Math.abs(zDotView) < 0.99) || !(s0 < s1)) {
            // A NaN zDotView or w also fails these comparisons and takes the orthographic path.
            success = false;
        }

        Trapezoid trapezoid = null;
        if (success) {
            // Apex distance: s0 = 1 and s1 = 100 give s = 1 + 10 = 11; with zDotView 0.6 the sine
            // is 0.8, so s_rho = 11 / 0.8 = 13.75.
            double s = s0 + Math.sqrt(s0 * s1);
            double s_rho = s / Math.sin(Math.acos(zDotView));
            // tmpFrustum2 is overwritten as 2D scratch space and must hold eight entries.
            trapezoid = calcTrapezoid(tmp.tmpFrustum, tmp.tmpFrustum2, s_rho, Math.sin(Math.acos(zDotView)));
            success = trapezoid != null;
        }

        if (success) {
            // Overwrites every entry of projMat with the 2D warp; the z row is then replaced
            // below.
            mapTrapezoidToSquare(trapezoid.q, trapezoid.t0, trapezoid.t2, trapezoid.t3, transforms.projMat);

            // change the near and far plane distances by setting the appropriate entries in the projection
            // matrix
            transforms.projMat.m22 = 2.0 / (tmp.tmpMin.c[2] - tmp.tmpMax.c[2]);
            // Orthographic depth row: z = tmpMax maps to -1 and z = tmpMin to +1, matching the
            // near and far set by computeNearFar.
            transforms.projMat.m23 = -(tmp.tmpMin.c[2] + tmp.tmpMax.c[2]) / (tmp.tmpMin.c[2] - tmp.tmpMax.c[2]);

        } else {
            // no trapezoid, use the orthographic projection of the view volume
            transforms.projMat = Matrix4x4.ortho(tmp.tmpMin.c[0], tmp.tmpMax.c[0], tmp.tmpMin.c[1], tmp.tmpMax.c[1],
                    transforms.near, transforms.far);
        }
    }

    /**
     * Needs the current projMat and mvMat of this cascade; the product is chained in the order
     * projMat, mvMat, biasMat.
     */
    static void computeFullMatrix(OcclusionTransforms transforms, Matrix4x4 biasMat) {
        transforms.lightMat.set(transforms.projMat);
        transforms.lightMat.multiply(transforms.mvMat);
        transforms.lightMat.multiply(biasMat);
    }

    static void computeViewport(int size, OcclusionTransforms transforms, int cascadeIndex, int numCascades) {
        // Two to four cascades use half-size quadrants: index 0 at (0,0), 1 at (size/2,0), 2 at
        // (0,size/2) and 3 at (size/2,size/2); with size 8192 each is 4096 wide.
        if (numCascades > 1 && numCascades <= 4) {
            transforms.viewport[0] = cascadeIndex % 2 == 0 ? 0 : (size / 2);
            transforms.viewport[1] = Math.floor(cascadeIndex / 2) == 0 ? 0 : (size / 2);
            transforms.viewport[2] = size / 2;
            transforms.viewport[3] = size / 2;
        } else if (numCascades == 1) {
            transforms.viewport[0] = 0;
            transforms.viewport[1] = 0;
            transforms.viewport[2] = size;
            transforms.viewport[3] = size;
        } else {
            // Zero, negative or more than four cascades are logged and leave the viewport
            // unchanged.
            Activator.getDefault().log.severe("Error during shadow mapping matrix computation");
        }
    }

    private static void prepareViewAwareTransformsInternal(Matrix4x4 projMat, Matrix4x4 viewMat, Matrix4x4 biasMat,
            double nearClip, double farClip, boolean trapezoidEnabled, Vector3D observerDir, Matrix4x4 lightViewMat,
            int mapSize, OcclusionTransforms[] transforms, double[] cascadeNearDistances, int numCascades,
            CascadeOcclusionTemporaries temporaries) {
        // proj·view is inverted in place, for computeFrustum to unproject NDC corners.
        temporaries.tmpProjViewMatInv.set(projMat);
        temporaries.tmpProjViewMatInv.multiply(viewMat);
        try {
            temporaries.tmpProjViewMatInv.createInverse(temporaries.tmpProjViewMatInv);
        } catch (NoninvertibleTransformException e) {
            // On a singular matrix the trace is printed and the cascades are still computed from
            // whatever the matrix holds.
            e.printStackTrace();
        }

        // Geometric split: near 1, far 1000 and three cascades give scale 10 and ranges 1-10,
        // 10-100 and 100-1000.
        double scale = Math.pow(farClip / nearClip, 1.0 / numCascades);
        // Slots past numCascades keep Float.MAX_VALUE, and getCascadeOcclusionInfoParams still
        // uploads them.
        Arrays.fill(cascadeNearDistances, Float.MAX_VALUE);

        for (int cascadeIndex = 0; cascadeIndex < numCascades; cascadeIndex++) {
            cascadeNearDistances[cascadeIndex] = nearClip * Math.pow(scale, cascadeIndex);
        }
        // Absolute z of observerDir rotated by the view's upper 3x3; for a unit vector and an
        // orthonormal view this is the |cos| of its angle to the view axis, and it drives the
        // depth padding and the trapezoid choice.
        double zDotView = Math.abs(viewMat.m20 * observerDir.c[0] + viewMat.m21 * observerDir.c[1]
                + viewMat.m22 * observerDir.c[2]);

        for (int cascadeIndex = 0; cascadeIndex < numCascades; ++cascadeIndex) {
            // get the frustum corners in world space
            OcclusionTransforms transform = transforms[cascadeIndex];

            // Order matters: computeMvMatrix reads world-space corner 0, the loop below moves all
            // corners into light space, computeNearFar's box feeds computeProjMatrix, and its
            // result feeds computeFullMatrix.
            computeFrustum(cascadeNearDistances[cascadeIndex], cascadeNearDistances[cascadeIndex] * scale, projMat,
                    temporaries);
            computeMvMatrix(lightViewMat, transform, temporaries);
            for (int i = 0; i < 8; ++i) {
                transform.mvMat.multiply4v(temporaries.tmpFrustum[i], temporaries.tmpFrustum[i]);
            }
            computeNearFar(zDotView, transform, temporaries);
            computeProjMatrix(zDotView, trapezoidEnabled, transform, temporaries);
            computeFullMatrix(transform, biasMat);
            computeViewport(mapSize, transform, cascadeIndex, numCascades);
        }

    }

    /**
     * Apex q and corners in light-space xy: t0 and t1 lie on the cross line at wmax, t2 and t3 on
     * the one at wmin; t0 and t3 are on the side through p[M], t1 and t2 on the side through p[m].
     */
    private static class Trapezoid {
        Vector2D q = new Vector2D();
        Vector2D t0 = new Vector2D();
        Vector2D t1 = new Vector2D();
        Vector2D t2 = new Vector2D();
        Vector2D t3 = new Vector2D();
    }

    /**
     * r may be the same object as s, because each component of s is read before that component of
     * r is written; the in-place blend of v relies on this.
     */
    private static void lerp(Vector2D s, Vector2D e, double t, Vector2D r) {
        r.c[0] = s.c[0] + t * (e.c[0] - s.c[0]);
        r.c[1] = s.c[1] + t * (e.c[1] - s.c[1]);
    }

    /**
     * Intersects the infinite lines p-p_ and q-q_; min selects the coordinate index used as second
     * axis (every call passes 1). Returns false and leaves r untouched when the lines are
     * parallel.
     */
    private static boolean rayRay2D(Vector2D p, Vector2D p_, Vector2D q, Vector2D q_, int min, Vector2D r) {
        double s = ((q_.c[min] - q.c[min]) * (p_.c[0] - p.c[0]) - (q_.c[0] - q.c[0]) * (p_.c[min] - p.c[min]));
        double t = ((q_.c[0] - q.c[0]) * (p.c[min] - q.c[min]) - (q_.c[min] - q.c[min]) * (p.c[0] - q.c[0]));

        if (s == 0.0) {
            return false;
        }

        // t is the parameter along p to p_ and is not clamped, so the hit may lie outside the
        // segment.
        t /= s;

        r.c[0] = p.c[0] + t * (p_.c[0] - p.c[0]);
        r.c[1] = p.c[min] + t * (p_.c[min] - p.c[min]);

        return true;
    }

    private static Trapezoid calcTrapezoid(Vector3D[] frustum3D, Vector2D[] p, double s_rho, double top) {

        Trapezoid T = new Trapezoid();

        for (int i = 0; i < 8; ++i) {
            p[i].set(frustum3D[i].c[0], frustum3D[i].c[1]);
        }

        // Centroid of near-plane corners 0-3.
        Vector2D ptsMid = new Vector2D(0.0, 0.0);
        for (int i = 0; i < 4; ++i) {
            ptsMid.c[0] += p[i].c[0];
            ptsMid.c[1] += p[i].c[1];
        }
        ptsMid.mulEq(0.25);

        // Centroid of far-plane corners 4-7.
        Vector2D vtsMid = new Vector2D(0.0, 0.0);
        for (int i = 4; i < 8; ++i) {
            vtsMid.c[0] += p[i].c[0];
            vtsMid.c[1] += p[i].c[1];
        }
        vtsMid.mulEq(0.25);

        // Find the midpoints of the four edges on the far plane/quad
        Vector2D[] vM = new Vector2D[4];
        for (int i = 0; i < vM.length; i++) {
            vM[i] = new Vector2D();
        }
        lerp(p[4], p[5], 0.5, vM[0]);
        lerp(p[5], p[6], 0.5, vM[1]);
        lerp(p[6], p[7], 0.5, vM[2]);
        lerp(p[7], p[4], 0.5, vM[3]);

        // Find the line l=[vm,d]
        int m = 0;
        // m selects the far edge whose midpoint is closest to the near centroid.
        double l2 = vM[0].distanceSquared(ptsMid);
        for (int i = 1; i < 4; ++i) {
            double l2i = vM[i].distanceSquared(ptsMid);
            if (l2i < l2) {
                m = i;
                l2 = l2i;
            }
        }

        // Construct a coordinate system
        Vector2D v=new Vector2D();
        Vector2D tmp1 = new Vector2D();
        Vector2D tmp2 = new Vector2D();
        Vector2D wUnit = new Vector2D();
        Vector2D dUnit = new Vector2D();

        // Half-edge vector from far corner m+4 to its edge midpoint, then rotated by 90 degrees.
        vM[m].sub(new Vector2D(p[m + 4]), v);
        double vY = v.c[0];
        v.c[0] = -v.c[1];
        v.c[1] = vY;
        vtsMid.sub(ptsMid, tmp1);
        // Blends the edge normal toward the near-to-far centroid direction by top =
        // sin(acos(zDotView)); top 1 gives the centroid direction and top 0 the edge normal.
        lerp(v, tmp1, top, v);
        v.normalize();

        // Find a strip that cuts the b-quad into two parts and is oriented
        // horizontally in this projection
        double wmin = p[0].sub(ptsMid, tmp1).dot(v);
        // wmin and wmax bound all eight points along v, measured from the near centroid.
        double wmax = wmin;
        for (int i = 1; i < 8; ++i) {
            double w = p[i].sub(ptsMid, tmp1).dot(v);
            if (w < wmin) {
                wmin = w;
            } else if (w > wmax) {
                wmax = w;
            }
        }

        // The projection point q always lies at a predetermined distance
        // in projected space
        T.q.set(ptsMid);
        // q lies s_rho beyond wmin, on the side facing away from the frustum.
        v.mul(wmin - s_rho, tmp1);
        T.q.addEq(tmp1);

        // Calculate the point with maximum angle to the left of the line
        // between q and d.  That is find the point with minimal angle to the
        // right of the line between d and q.
        double c_max = -1;
        m = 0;
        double c_min = 1;
        int M = 0;
        for (int i = 0; i < 8; ++i) {
            p[i].sub(T.q, tmp1);
            tmp1.normalize();
            // 2D cross product of v with the unit direction to p[i], which is the signed sine of
            // their angle; zero counts with the negative side.
            double c = v.c[0] * tmp1.c[1] - v.c[1] * tmp1.c[0];
            if (c > 0) {
                if (c > c_max) {
                    c_max = c;
                    m = i;
                }
            } else {
                if (c < c_min) {
                    c_min = c;
                    M = i;
                }
            }
        }

        // No valid trapezoid unless there are points on both sides of the line
        if (c_max <= 0) {
            return null;
        }
        // If the only points on the non-positive side have c == 0, c_min is 0 and no trapezoid is
        // built.
        if (c_min >= 0) {
            return null;
        }

        // Compute the points on the center line at wmin and wmax
        v.mul(wmin, wUnit);
        wUnit.addEq(ptsMid);
        v.mul(wmax, dUnit);
        dUnit.addEq(ptsMid);

        // Find the sidelines
        tmp1.c[0] = -v.c[1];
        // tmp1 is v turned by 90 degrees, the direction of both cross lines.
        tmp1.c[1] = v.c[0];
        boolean success = true;
        // Each call sets one corner where a side line from q meets a cross line; the t1 call
        // reuses tmp2 from the t0 call, and && stops at the first parallel pair, leaving later
        // corners unset.
        success = success && rayRay2D(T.q, p[M], dUnit, dUnit.add(tmp1, tmp2), 1, T.t0);
        success = success && rayRay2D(T.q, p[m], dUnit, tmp2, 1, T.t1);
        success = success && rayRay2D(T.q, p[m], wUnit, wUnit.add(tmp1, tmp2), 1, T.t2);
        success = success && rayRay2D(T.q, p[M], wUnit, tmp2, 1, T.t3);

        // Test the validity of the trapezoid
        if (!success) {
            return null;
        }
        return T;
    }

    // Index of an entry of a 3x3 matrix stored column by column
    private static int elem(int row, int col) {
        // Column-major layout: (row 1, col 2) is 2*3 + 1 = 7.
        return col * 3 + row;
    }

    private static Vector2D row(double[] Ms, int row3_, Vector2D r) {
        // the first two entries of the given row
        r.set(Ms[row3_], Ms[row3_ + 3]);
        return r;
    }

    private static void mapTrapezoidToSquare(Vector2D q, Vector2D p0, Vector2D p2, Vector2D p3, Matrix4x4 Msa) {
        // Builds a 3x3 projective map in M, stored column-major as in elem; after division by w it
        // sends p2 to (1,1), p3 to (-1,1) and p0 to y = -1. Each step reads the rows left by the
        // one before, so the order is fixed.
        double M[] = new double[16];
        Vector2D temp = new Vector2D();
        Vector2D temp1 = new Vector2D();
        double Ms[] = new double[16];

        // Rotate so that the edge from p3 to p2 points along the x axis
        p2.sub(p3, temp1).mulEq(0.5);
        // Row 0 becomes u = (p2 - p3) / 2 and row 1 its perpendicular (u.y, -u.x); the translation
        // entries set here are replaced just below.
        M[0] = temp1.c[0];
        M[1] = temp1.c[1];
        M[2] = 0;
        M[3] = temp1.c[1];
        M[4] = -temp1.c[0];
        M[5] = 0;
        M[6] = temp1.c[0] * temp1.c[0] + temp1.c[1] * temp1.c[1];
        M[7] = temp1.c[0] * temp1.c[1] - temp1.c[1] * temp1.c[0];
        M[8] = 1;

        // Move q to the origin
        M[elem(0, 2)] = -row(M, 0, temp).dot(q);
        M[elem(1, 2)] = -row(M, 1, temp).dot(q);

        // Shear so that the center of the edge p2-p3 lies on the y axis
        double gamma = -((row(M, 0, temp).dot(p2) + M[elem(0, 2)]) + (row(M, 0, temp).dot(p3) + M[elem(0, 2)]))
                / ((row(M, 1, temp).dot(p2) + M[elem(1, 2)]) + (row(M, 1, temp).dot(p3) + M[elem(1, 2)]));
        // gamma makes x(p2) + x(p3) = 0; row 1 dotted with p2 - p3 is zero, so p2 and p3 also
        // share one y.
        M[elem(0, 0)] += gamma * M[elem(1, 0)];
        M[elem(0, 1)] += gamma * M[elem(1, 1)];
        M[elem(0, 2)] += gamma * M[elem(1, 2)];

        // Rows 0 and 1 to unit length at p2
        gamma = 1 / (row(M, 0, temp).dot(p2) + M[elem(0, 2)]);
        // After both scalings p2 sits at (1, 1) and p3 at (-1, 1).
        M[elem(0, 0)] *= gamma;
        M[elem(0, 1)] *= gamma;
        M[elem(0, 2)] *= gamma;
        gamma = 1 / (row(M, 1, temp).dot(p2) + M[elem(1, 2)]);
        M[elem(1, 0)] *= gamma;
        M[elem(1, 1)] *= gamma;
        M[elem(1, 2)] *= gamma;

        // Use the y coordinate as homogeneous coordinate
        M[elem(2, 0)] = M[elem(1, 0)];
        // Rows 1 and 2 are equal here, so p2 and p3 get w = 1.
        M[elem(2, 1)] = M[elem(1, 1)];
        M[elem(2, 2)] = M[elem(1, 2)];

        // Center y between p0 and p2, then scale so that p0 maps to y = -1
        M[elem(1, 2)] += 1;
        // After the +1 shift p2 has y/w = 2; gamma moves p0 and p2 symmetrically about zero.
        gamma = -0.5 * ((row(M, 1, temp).dot(p0) + M[elem(1, 2)]) / (row(M, 2, temp).dot(p0) + M[elem(2, 2)])
                + (row(M, 1, temp).dot(p2) + M[elem(1, 2)]) / (row(M, 2, temp).dot(p2) + M[elem(2, 2)]));
        M[elem(1, 0)] += gamma * M[elem(2, 0)];
        M[elem(1, 1)] += gamma * M[elem(2, 1)];
        M[elem(1, 2)] += gamma * M[elem(2, 2)];
        // Scaling sets p0 to -1, so p2, and p3 with the same y and w, end at +1.
        gamma = -(row(M, 2, temp).dot(p0) + M[elem(2, 2)]) / (row(M, 1, temp).dot(p0) + M[elem(1, 2)]);
        M[elem(1, 0)] *= gamma;
        M[elem(1, 1)] *= gamma;
        M[elem(1, 2)] *= gamma;

        // Embed the 3x3 matrix into a 4x4 matrix, leaving z unchanged
        Ms[0] = M[0];
        // Row 2 of the 3x3 becomes the 4x4 w row and its column 2 becomes column 3; the z row is
        // an identity row that computeProjMatrix replaces.
        Ms[1] = M[1];
        Ms[2] = 0;
        Ms[3] = M[2];
        Ms[4] = M[3];
        Ms[5] = M[4];
        Ms[6] = 0;
        Ms[7] = M[5];
        Ms[8] = 0;
        Ms[9] = 0;
        Ms[10] = 1;
        Ms[11] = 0;
        Ms[12] = M[6];
        Ms[13] = M[7];
        Ms[14] = 0;
        Ms[15] = M[8];
        // Overwrites all 16 entries of Msa.
        Msa.setColumnFirst(Ms);
    }
}
