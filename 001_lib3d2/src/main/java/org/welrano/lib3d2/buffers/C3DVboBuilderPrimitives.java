/*
 * Builds vertex data for quadric shapes (rectangle, cube, cylinder or cone, full and partial disk,
 * sphere, hemisphere and a spherical patch) and draws it. Each builder first calls
 * quad.beginUpdate(), which begins all three of the quadric's vertex builders and clears its
 * error. It then checks its arguments and, on bad ones, sets INVALID_VALUE and returns. Otherwise
 * it fills the static sine and cosine tables and emits normals, texture coordinates and vertices
 * into vboTriangles, vboLines or vboPoints according to the quadric's drawStyle, normals and
 * orientation. The static tables are shared scratch space that every builder call overwrites, and
 * their contents matter only during that call. C3DQuadric.render later draws the three builders as
 * triangles, lines and points, and draws nothing while an error is recorded.
 */
package org.welrano.lib3d2.buffers;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.IC3DDisposable;
import org.welrano.math.Matrix4x4;

public class C3DVboBuilderPrimitives {

    /* quadric data */
    enum QuadricNormals {
        /**
         * SMOOTH gives each emitted vertex a normal taken from its own angle. FLAT, except with
         * the POINT style, reads tables whose angles are shifted back by half a step, so each
         * normal points through the middle of a facet. NONE emits no normals at all.
         */
        SMOOTH,
        FLAT,
        NONE
    };

    /**
     * INSIDE negates the radial normal components in the tables and reverses the order of vertex
     * pairs and fan rims, so the front faces turn inward.
     */
    public enum QuadricOrientation {
        OUTSIDE,
        INSIDE
    };

    /**
     * The shape builders send POINT to vboPoints (PartialSphere sends it to vboLines), LINE and
     * SILHOUETTE to vboLines, and FILL to vboTriangles. Rect and Cube ignore the style and always
     * fill triangles.
     */
    public enum QuadricDrawStyle {
        POINT,
        LINE,
        FILL,
        SILHOUETTE
    };

    /**
     * A builder sets INVALID_VALUE when it rejects its arguments; C3DQuadric.render then draws
     * nothing until the next beginUpdate resets the value to NONE.
     */
    static enum Errors {
        INVALID_VALUE,
        NONE
    };

    /**
     * This is the single place where a builder records rejected arguments on the quadric. Callers
     * return right after calling it.
     */
    static private void quadricError(C3DQuadric quad, Errors error) {
        quad.error = error;
    }

    /**
     * Every builder clamps its slice and stack counts to CACHE_SIZE-1 (239), because it writes the
     * entry at index count as a wrap-around copy of entry 0. That needs count + 1 slots.
     */
    static final int CACHE_SIZE = 240;
    /**
     * The tables without a letter suffix hold Cylinder and PartialDisk angles: plain for
     * positions, 2 for smooth normals, 3 for half-step flat normals. The a and b tables hold
     * Sphere longitude and latitude values. PartialSphere reuses sinCache1a/1b and cosCache1a/1b
     * with its own contents.
     */
    static float[] sinCache   = new float[CACHE_SIZE];
    static float[] cosCache   = new float[CACHE_SIZE];
    static float[] sinCache2  = new float[CACHE_SIZE];
    static float[] cosCache2  = new float[CACHE_SIZE];
    static float[] sinCache3  = new float[CACHE_SIZE];
    static float[] cosCache3  = new float[CACHE_SIZE];
    static float[] sinCache1a = new float[CACHE_SIZE];
    static float[] cosCache1a = new float[CACHE_SIZE];
    static float[] sinCache2a = new float[CACHE_SIZE];
    static float[] cosCache2a = new float[CACHE_SIZE];
    static float[] sinCache3a = new float[CACHE_SIZE];
    static float[] cosCache3a = new float[CACHE_SIZE];
    static float[] sinCache1b = new float[CACHE_SIZE];
    static float[] cosCache1b = new float[CACHE_SIZE];
    static float[] sinCache2b = new float[CACHE_SIZE];
    static float[] cosCache2b = new float[CACHE_SIZE];
    static float[] sinCache3b = new float[CACHE_SIZE];
    static float[] cosCache3b = new float[CACHE_SIZE];

    /**
     * Emits one quad with corners (x1,y1), (x2,y1), (x2,y2), (x1,y2). The texture coordinates map
     * (x1,y1) to (0,0) and (x2,y2) to (1,1).
     */
    static public void Rect(C3DQuadric quad, float x1, float y1, float x2, float y2) {
        quad.beginUpdate();
        C3DVboBuilder vbo = quad.vboTriangles;
        vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUADS);

        // A single normal facing -z is given before all four corners; the quad is grouped as one
        // QUADS face.
        vbo.normal(0,0,-1);
        vbo.texcoord(0,0);
        vbo.vertex(x1,y1);
        vbo.texcoord(1,0);
        vbo.vertex(x2,y1);
        vbo.texcoord(1,1);
        vbo.vertex(x2,y2);
        vbo.texcoord(0,1);
        vbo.vertex(x1,y2);

        vbo.endUpdate();
    }

    /**
     * Emits a cube centred on the origin whose faces lie at ±w, so w is half the edge length: w =
     * 1 gives an edge of 2. Six faces of four vertices each make 24 vertices, grouped in fours by
     * QUADS triangulation.
     */
    static public void Cube(C3DQuadric quad, float w) {
        quad.beginUpdate();
        C3DVboBuilder vbo = quad.vboTriangles;
        vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUADS);

        // generate front face
        vbo.normal(0.0f, 0.0f, 1.0f);
        // Each face gives its outward normal once, ahead of its four corners. The corner order
        // differs between faces so that each face is wound consistently as seen from its normal
        // side.
        vbo.texcoord(0, 1);vbo.vertex(-w, -w,  w);
        vbo.texcoord(1, 1);vbo.vertex( w, -w,  w);
        vbo.texcoord(1, 0);vbo.vertex( w,  w,  w);
        vbo.texcoord(0, 0);vbo.vertex(-w,  w,  w);

        // generate back face
        vbo.normal(0.0f, 0.0f, -1.0f);
        vbo.texcoord(0, 0);vbo.vertex(-w, -w, -w);
        vbo.texcoord(0, 1);vbo.vertex(-w,  w, -w);
        vbo.texcoord(1, 1);vbo.vertex( w,  w, -w);
        vbo.texcoord(1, 0);vbo.vertex( w, -w, -w);

        // generate top face
        vbo.normal( 0.0f, 1.0f, 0.0f);
        vbo.texcoord(1, 1);vbo.vertex(-w, w, -w);
        vbo.texcoord(1, 0);vbo.vertex(-w, w,  w);
        vbo.texcoord(0, 0);vbo.vertex( w, w,  w);
        vbo.texcoord(0, 1);vbo.vertex( w, w, -w);

        // generate bottom face
        vbo.normal(0.0f, -1.0f, 0.0f);
        vbo.texcoord(0, 1);vbo.vertex(-w, -w, -w);
        vbo.texcoord(1, 1);vbo.vertex( w, -w, -w);
        vbo.texcoord(1, 0);vbo.vertex( w, -w,  w);
        vbo.texcoord(0, 0);vbo.vertex(-w, -w,  w);

        // generate right face
        vbo.normal(1.0f, 0.0f, 0.0f);
        vbo.texcoord(0, 0);vbo.vertex(w, -w, -w);
        vbo.texcoord(0, 1);vbo.vertex(w,  w, -w);
        vbo.texcoord(1, 1);vbo.vertex(w,  w,  w);
        vbo.texcoord(1, 0);vbo.vertex(w, -w,  w);

        // generate left face
        vbo.normal( -1.0f, 0.0f, 0.0f);
        vbo.texcoord(1, 0);vbo.vertex(-w, -w, -w);
        vbo.texcoord(0, 0);vbo.vertex(-w, -w,  w);
        vbo.texcoord(0, 1);vbo.vertex(-w, w,  w);
        vbo.texcoord(1, 1);vbo.vertex(-w, w, -w);

        vbo.endUpdate();
    }

    /**
     * Builds a surface of revolution around the z axis from radius base at z = 0 to radius top at
     * z = height, split into slices around the axis and stacks along it. If top is 0 the shape is
     * a cone. The angle is applied as (sin, cos), so slice 0 lies on the +y axis and the following
     * slices run toward +x.
     */
    static public void Cylinder(C3DQuadric quad, float base, float top, float height, int slices, int stacks) {
        int i,j;
        // The slice count is held as a float so the angle and texture divisions are done in
        // floating point. It also serves as the loop bound and as the index of the wrap-around
        // entry.
        float subdivisions = (float)slices;
        quad.beginUpdate();
        Errors tube_error = null;
        boolean createNormals = false;
        boolean flatNormals = false;

        // Example: slices = 500 becomes 239, so the wrap entry at index 239 still fits in the
        // 240-slot tables.
        if (subdivisions >= CACHE_SIZE)
            subdivisions = CACHE_SIZE-1;

        // Rejects fewer than 2 slices, fewer than 1 stack, and negative radii or height. A height
        // of 0 alone is allowed here and is caught by the slant check below.
        if (subdivisions < 2 || stacks < 1 || base < 0 || top < 0 || height < 0)
        {
            quadricError(quad,Errors.INVALID_VALUE);
            return;
        }

        // The slant is the length of the side line. With base 2, top 1 and height 3 it is sqrt(1 +
        // 9) ≈ 3.162. It is 0 only when base equals top and height is 0.
        float da = (float) Math.abs(base-top);
        float db = (float)height;
        float slant = (float) Math.sqrt(da*da + db*db);

        if (slant == 0) 
        {
            /* invalid base-height */
            quadricError(quad,Errors.INVALID_VALUE);
            return;
        }
        else {

            // SMOOTH always fills the smooth tables. FLAT fills the half-step tables for every
            // style but POINT, and LINE also fills the smooth tables because its slice lines read
            // them.
            if (quad.normals == QuadricNormals.SMOOTH)
                createNormals = true;
            else if (quad.normals == QuadricNormals.FLAT)
            {
                if (quad.drawStyle != QuadricDrawStyle.POINT)
                    flatNormals = true;
                if (quad.drawStyle == QuadricDrawStyle.LINE)
                    createNormals = true;
            }

            // da and db become the radial and axial parts of the unit side normal, with da² + db²
            // = 1. For base 2, top 1 and height 3, da ≈ 0.949 and db ≈ 0.316, so the normal tilts
            // toward +z as the side narrows.
            da = (float) db/slant;
            db = (float) (base-top)/slant;

            for (i = 0; i < subdivisions; i++)
            {
                // The angle of slice i is 2π·i/subdivisions. With 4 slices this gives 0°, 90°,
                // 180° and 270°.
                float ThetaPI = (float)(2.0 * Math.PI * (float)i / (float)subdivisions);
                if (createNormals)
                {
                    if (quad.orientation == QuadricOrientation.OUTSIDE)
                    {
                        sinCache2[i] = da*(float) Math.sin(ThetaPI);
                        cosCache2[i] = da*(float) Math.cos(ThetaPI);
                    }
                    else
                    {
                        // Inward orientation flips only the radial components; the axial component
                        // db is still emitted unchanged.
                        sinCache2[i] = -da*(float) Math.sin(ThetaPI);
                        cosCache2[i] = -da*(float) Math.cos(ThetaPI);
                    }
                }
                sinCache[i] = (float) Math.sin(ThetaPI);
                cosCache[i] = (float) Math.cos(ThetaPI);
            }

            if (flatNormals)
            {
                for (i = 0; i < subdivisions; i++)
                {
                    // The flat angle is moved back half a slice. With 4 slices this gives −45°,
                    // 45°, 135° and 225°, so the normal at slice j points through the middle of
                    // the facet between slices j−1 and j.
                    float ThetaPI = (float)(2.0 * Math.PI * (i-0.5f) / (float)subdivisions);

                    if (quad.orientation == QuadricOrientation.OUTSIDE)
                    {
                        sinCache3[i] = da*(float) Math.sin(ThetaPI);
                        cosCache3[i] = da*(float) Math.cos(ThetaPI);
                    }
                    else
                    {
                        sinCache3[i] = -da*(float) Math.sin(ThetaPI);
                        cosCache3[i] = -da*(float) Math.cos(ThetaPI);
                    }
                }
            }

            // After the loops i equals the slice count. Copying entry 0 there lets the loops that
            // run to j <= subdivisions close each ring on exactly the first vertex, instead of on
            // sin(2π), which rounds off zero.
            sinCache[i] = sinCache[0];
            cosCache[i] = cosCache[0];
            if (createNormals)
            {
                sinCache2[i] = sinCache2[0];
                cosCache2[i] = cosCache2[0];
            }
            if (flatNormals)
            {
                sinCache3[i] = sinCache3[0];
                cosCache3[i] = cosCache3[0];
            }

            // POINT returns directly, LINE falls into SILHOUETTE to add the outline, and FILL
            // breaks out.
            switch(quad.drawStyle)
            {
            case  POINT:
                {
                    C3DVboBuilder vbo = quad.vboPoints;
                    for (j = 0; j < subdivisions; j++)
                    {
                        switch (quad.normals)
                        {
                        case FLAT:
                        case SMOOTH:
                            // The point normals read the smooth tables for both FLAT and SMOOTH,
                            // with db as the z component.
                            vbo.normal(sinCache2[j], cosCache2[j], db);
                            break;
                        default:
                            break;
                        }
                        float x = sinCache[j];
                        float y = cosCache[j];
                        for (i = 0; i <= stacks; i++)
                        {
                            // Along a slice, z rises linearly and the radius moves linearly from
                            // base to top. With base 2, top 1, height 4 and 2 stacks, the points
                            // are r = 2, 1.5, 1 at z = 0, 2, 4.
                            float z = i * height / stacks;
                            float r = base - (base - top) * ((float)i / stacks);
                            if (quad.textureCoords) {
                                // u runs from 1 down toward 0 as the slice index grows, and v runs
                                // from 0 at the base to 1 at the top.
                                vbo.texcoord(1-(float)j / subdivisions,
                                        (float)i / stacks);
                            }
                            vbo.vertex(r * x, r * y, z);
                        }
                    }
                    vbo.endUpdate();
                    vbo = null;
                }
                // Only slices 0..subdivisions−1 are emitted, so the wrap entry never adds a
                // duplicate point on the seam.
                return;
            case  FILL:
                {

                    C3DVboBuilder vbo = quad.vboTriangles;
                    // Each stack is one quad strip of subdivisions + 1 vertex pairs, one pair per
                    // slice line, from ring i to ring i+1.
                    vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUAD_STRIP);
                    for (i = 0; i < stacks; i++)
                    {
                        float z0 = i * height / stacks;
                        float z1 = (i + 1) * height / stacks;
                        float r0 = base - (base - top) * ((float)i / stacks);
                        float r1 = base - (base - top) * ((float)(i+1) / stacks);
                        // The bound is inclusive so the last pair repeats slice 0 through the wrap
                        // entry, which closes the band.
                        for (j = 0; j <= subdivisions; j++)
                        {
                            switch (quad.normals)
                            {
                            case SMOOTH:
                                vbo.normal(sinCache2[j], cosCache2[j], db);
                                break;
                            case FLAT:
                                vbo.normal(sinCache3[j], cosCache3[j], db);
                                break;
                            case NONE:
                            default:
                                break;
                            }
                            // Outward orientation emits the lower vertex and then the upper one;
                            // inward emits the upper one first. This reverses the winding of every
                            // quad in the strip.
                            if (quad.orientation == QuadricOrientation.OUTSIDE) {
                                if (quad.textureCoords) {
                                    vbo.texcoord(1-(float)j / subdivisions,
                                            (float)i / stacks);
                                }
                                vbo.vertex(r0 * sinCache[j],
                                        r0 * cosCache[j],
                                        z0);
                                if (quad.textureCoords) {
                                    vbo.texcoord(1-(float)j / subdivisions,
                                            (float)(i+1) / stacks);
                                }
                                vbo.vertex(r1 * sinCache[j],
                                        r1 * cosCache[j],
                                        z1);
                            } else {
                                if (quad.textureCoords) {
                                    vbo.texcoord(1-(float)j / subdivisions,
                                            (float)(i+1) / stacks);
                                }
                                vbo.vertex(r1 * sinCache[j],
                                        r1 * cosCache[j],
                                        z1);
                                if (quad.textureCoords) {
                                    vbo.texcoord(1-(float)j / subdivisions,
                                            (float)i / stacks);
                                }
                                vbo.vertex(r0 * sinCache[j],
                                        r0 * cosCache[j],
                                        z0);

                            }
                        }
                        // The strip is restarted after each stack so the next band does not
                        // continue from this one.
                        vbo.restartRuntimeTriangulation();
                    }
                    vbo.endUpdate();
                    vbo = null;
                }
                break;
            case  LINE:
                {
                    /* inner stack circles */
                    C3DVboBuilder vbo = quad.vboLines;
                    // LINE first draws the circles strictly between the two end rings; the end
                    // rings themselves come from the silhouette code it falls into.
                    vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.LINE_STRIP);
                    // With stacks = 1 this loop draws nothing, and only the silhouette rings and
                    // slice lines are produced.
                    for (i = 1; i < stacks; i++)
                    {
                        float z = i * height / stacks;
                        float r = base - (base - top) * ((float)i / stacks);
                        for (j = 0; j <= subdivisions; j++)
                        {
                            switch (quad.normals)
                            {
                            case SMOOTH:
                                vbo.normal(sinCache2[j], cosCache2[j], db);
                                break;
                            case FLAT:
                                vbo.normal(sinCache3[j], cosCache3[j], db);
                                break;
                            case NONE:
                            default:
                                break;
                            }
                            if (quad.textureCoords) {
                                vbo.texcoord(1-(float)j / subdivisions,
                                        (float)i / stacks);
                            }
                            vbo.vertex(r * sinCache[j], r * cosCache[j], z);
                        }
                        vbo.restartRuntimeTriangulation();
                    }
                    vbo.endUpdate();
                    vbo = null;
                }
                /* fall through: lines also get the outline */
            case  SILHOUETTE:
                {
                    /* bottom and top circles */
                    C3DVboBuilder vbo = quad.vboLines;
                    vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.LINE_STRIP);
                    // The step of size stacks makes the loop run exactly twice, at i = 0 (the base
                    // circle) and at i = stacks (the top circle).
                    for (i = 0; i <= stacks; i += stacks)
                    {
                        float z = i * height / stacks;
                        float r = base - (base - top) * ((float)i / stacks);
                        for (j = 0; j <= subdivisions; j++)
                        {
                            switch (quad.normals)
                            {
                            case SMOOTH:
                                vbo.normal(sinCache2[j], cosCache2[j], db);
                                break;
                            case FLAT:
                                vbo.normal(sinCache3[j], cosCache3[j], db);
                                break;
                            case NONE:
                            default:
                                break;
                            }
                            if (quad.textureCoords) {
                                vbo.texcoord(1-(float)j / subdivisions,
                                        (float)i / stacks);
                            }
                            vbo.vertex(r * sinCache[j], r * cosCache[j], z);
                        }
                        vbo.restartRuntimeTriangulation();
                    }
                    vbo.endUpdate();
                    vbo.restartRuntimeTriangulation();
                    /* Draw lines along the slices */
                    for (j = 0; j < subdivisions; j++)
                    {
                        switch (quad.normals)
                        {
                        case FLAT:
                        case SMOOTH:
                            // The slice lines get normals with a zero z component, made only from
                            // the radial smooth values.
                            vbo.normal(sinCache2[j], cosCache2[j], 0.0);
                            break;
                        case NONE:
                        default:
                            break;
                        }
                        float x = sinCache[j];
                        float y = cosCache[j];
                        for (i = 0; i <= stacks; i++)
                        {
                            float z = i * height / stacks;
                            float r = base - (base - top) * ((float)i / stacks);
                            if (quad.textureCoords) {
                                vbo.texcoord(1-(float)j / subdivisions,
                                        (float)i / stacks);
                            }
                            vbo.vertex(r * x, r * y, z);
                        }
                        vbo.restartRuntimeTriangulation();
                    }
                    vbo.endUpdate();
                    vbo = null;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * A full disk is a partial disk starting at 0° and sweeping 360°.
     */
    static public void Disk(C3DQuadric quad, float inner, float outer, int slices, int loops) {
        PartialDisk(quad, inner, outer, slices, loops, 0.0f, 360.0f);
    }

    /**
     * Builds a flat disk or ring in the z = 0 plane between radii inner and outer, split into
     * slices by angle and loops by radius. start and sweep are in degrees. Angles are applied as
     * (sin, cos), so 0° points along +y and 90° along +x.
     */
    static public void PartialDisk(C3DQuadric quad, float inner, float outer, int slices, int loops, float start, float sweep) {
        int i, j;

        quad.beginUpdate();
        Errors error = null;
        float dr;

        // The count is clamped because sinCache[slices] is written below; for example 300 becomes
        // 239.
        if (slices >= CACHE_SIZE)
            slices = CACHE_SIZE-1;

        // An outer radius of 0 or less, a negative inner radius, or an inner radius larger than
        // the outer one is rejected. inner == outer is allowed and draws a single circle.
        if (slices < 2 || loops < 1 || outer <= 0 || inner < 0 ||
                inner > outer) {
            /* invalid disk value */
            quadricError(quad,Errors.INVALID_VALUE);
            return;
        }
        else {
            // A negative sweep is moved into start so the arc always runs forward. For example,
            // start 90 and sweep −30 become start 60 and sweep 30.
            if (sweep < -360.0f) sweep = 360.0f;
            if (sweep > 360.0) sweep = 360.0f;
            if (sweep < 0) {
                start += sweep;
                sweep = -sweep;
            }

            final int slices_1;
            // A full circle gets slices radial lines, because the last one would repeat the first.
            // A partial arc gets slices + 1 so both of its edges are drawn.
            if (sweep == 360.0f) 
            {
                slices_1 = slices;
            }
            else
                slices_1 = slices+1;

            // Radius of loop i is outer − dr·i/loops. With outer 4, inner 1 and 3 loops this gives
            // 4, 3, 2, 1, from the rim inward.
            dr = outer-inner;

            // From here on start is in radians, for example 90° becomes π/2.
            start = (float) (Math.PI * (start / 180.0f));


            for (i = 0; i <= slices; i++)
            {
                // Entry i holds the angle start + sweep·i/slices. With start 0, sweep 90 and 3
                // slices the angles are 0°, 30°, 60° and 90°.
                float a = (float)(start + Math.PI * sweep / 180.0f * (float)i / (float)slices);

                sinCache[i] = (float)Math.sin(a);
                cosCache[i] = (float)Math.cos(a);
            }

            // For a full sweep the last entry is overwritten with the first, so closed rings end
            // exactly where they began.
            if (sweep == 360.0f)
            {
                sinCache[slices] = sinCache[0];
                cosCache[slices] = cosCache[0];
            }


            switch(quad.drawStyle)
            {
            case POINT:
                {
                    C3DVboBuilder vbo = quad.vboPoints;
                    // The single face normal is given once, before every point of the disk.
                    setVboNormal(quad, vbo);
                    for (j = 0; j < slices_1; j++)
                    {
                        float x = sinCache[j];
                        float y = cosCache[j];
                        for (i = 0; i <= loops; i++)
                        {
                            float r = outer - dr * ((float)i / loops);
                            if (quad.textureCoords) {
                            	// Texture coordinates map radius outer onto a circle of radius 0.5
                            	// around (0.5, 0.5). For example, the rim point at 90° gets (1.0,
                            	// 0.5).
                            	float txr = r / outer / 2.0f;
                                vbo.texcoord(0.5 + txr* sinCache[j],
                                        0.5 + txr* cosCache[j]);
                            }
                            vbo.vertex(r * x, r * y, 0.0);
                        }
                    }
                    vbo.endUpdate();
                    vbo = null;
                }
                return;
            case LINE:
                {
                    // A zero-width ring becomes one circle of slices + 1 vertices, and the method
                    // returns without radial lines.
                    if (inner == outer) {
                        C3DVboBuilder vbo = quad.vboLines;
                        vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.LINE_STRIP);
                        setVboNormal(quad, vbo);
                        for (j = 0; j <= slices; j++)
                        {
                            if (quad.textureCoords) {
                                vbo.texcoord(0.5 + sinCache[j]/2,
                                        0.5 + cosCache[j]/2);
                            }
                            vbo.vertex(inner * sinCache[j], inner * cosCache[j], 0.0);
                        }
                        vbo.endUpdate();
                        vbo = null;
                        return;
                    }
                    else
                    {
                        // One line strip per loop, from the outer rim inward, each of slices + 1
                        // vertices so the ring or arc is complete.
                        for (i = 0; i <= loops; i++)
                        {
                            float r = outer - dr * ((float) i / loops);
                            float tr = 0;
                            if (quad.textureCoords) {
                            	tr = r / outer / 2.0f;
                            }
                            {
                                C3DVboBuilder vbo = quad.vboLines;
                                vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.LINE_STRIP);
                                setVboNormal(quad, vbo);
                                for (j = 0; j <= slices; j++)
                                {
                                    if (quad.textureCoords) {
                                        vbo.texcoord(0.5 + tr* sinCache[j],
                                                0.5 + tr* cosCache[j]);
                                    }
                                    vbo.vertex(r * sinCache[j], r * cosCache[j], 0.0);
                                }
                                vbo.endUpdate();
                                vbo = null;
                            }
                        }
                    }
                    // Radial lines run from the outer rim to the inner radius, one per slice; for
                    // a partial arc one more is drawn at the far edge.
                    for (j = 0; j < slices_1; j++)
                    {
                        float x = sinCache[j];
                        float y = cosCache[j];
                        float tr=0;
                        {
                            C3DVboBuilder vbo = quad.vboLines;
                            vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.LINE_STRIP);
                            setVboNormal(quad, vbo);
                            for (i = 0; i <= loops; i++)
                            {
                                float r = outer - dr * ((float)i / loops);
                                if (quad.textureCoords) {
                                    tr = r / outer / 2.0f;
                                }
                                if (quad.textureCoords) {
                                    vbo.texcoord(0.5 + tr* sinCache[j],
                                            0.5 + tr* cosCache[j]);
                                }
                                vbo.vertex(r * x, r * y, 0.0);

                            }
                            vbo.endUpdate();
                            vbo = null;

                        }
                    }
                }
                break;
            case  SILHOUETTE:
                {
                    // Only a partial arc has straight edges; j steps by slices, so it visits just
                    // the first and last angle.
                    if (sweep < 360.0f)
                    {
                        for (j = 0; j <= slices; j+=slices)
                        {
                            float x = sinCache[j];
                            float y = cosCache[j];
                            float tr = 0;
                            {
                                C3DVboBuilder vbo = quad.vboLines;
                                vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.LINE_STRIP);
                                setVboNormal(quad, vbo);
                                for (i = 0; i <= loops; i++)
                                {
                                    float r = outer - dr * ((float)i / loops);
                                    if (quad.textureCoords) {
                                        tr = r / outer / 2.0f;
                                    }
                                    if (quad.textureCoords) {
                                        vbo.texcoord(0.5 + tr* sinCache[j],
                                                0.5 + tr* cosCache[j]);
                                    }
                                    vbo.vertex(r * x, r * y, 0.0);
                                }
                                vbo.endUpdate();
                                vbo = null;
                            }
                        }
                    }
                    // i steps by loops, so only the outer rim (i = 0) and the inner rim (i =
                    // loops) are drawn.
                    for (i = 0; i <= loops; i+=loops)
                    {
                        float r = outer - dr * ((float) i / loops);
                        float tr = 0;
                        if (quad.textureCoords) {
                        	tr = r / outer / 2.0f;
                        }
                        {
                            C3DVboBuilder vbo = quad.vboLines;
                            vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.LINE_STRIP);
                            setVboNormal(quad, vbo);
                            for (j = 0; j <= slices; j++)
                            {
                                if (quad.textureCoords) {
                                    vbo.texcoord(0.5 + tr* sinCache[j],
                                            0.5 + tr* cosCache[j]);
                                }
                                vbo.vertex(r * sinCache[j], r * cosCache[j], 0.0);
                            }
                            vbo.endUpdate();
                            vbo = null;
                        }
                        // When inner equals outer both rims are the same circle, so the loop stops
                        // after the first one.
                        if (inner == outer) break;
                    }
                }
                break;
            case  FILL:
                /* rings are drawn as quad strips; a disk without a hole
                 * gets a triangle fan from the center to the innermost ring.
                 */
                {
                    int loops_1 = loops;

                    // With no hole, the innermost band is a fan from the centre. Its texture
                    // centre is (0.5, 0.5).
                    if (inner == 0.0f) {
                        /* center to innermost ring */
                        C3DVboBuilder vbo = quad.vboTriangles;
                        vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.TRIANGLE_FAN);
                        setVboNormal(quad, vbo);
                        if (quad.textureCoords) {
                            vbo.texcoord(0.5f, 0.5f);
                        }
                        vbo.vertex(0.0,0.0,0.0);
                        // The fan rim is ring loops−1, at radius outer/loops when inner is 0. With
                        // outer 4 and 4 loops the fan reaches radius 1.
                        j = loops-1;
                        {
                            float r = outer - dr * ((float)j / loops);
                            float tr = 0;
                            if (quad.textureCoords) {
                             tr = r / outer / 2.0f;
                            }
                            if (quad.orientation == QuadricOrientation.OUTSIDE)
                            {
                                // Outward orientation walks the rim from the last angle back to
                                // the first, and inward walks it forward; this sets the fan's
                                // winding.
                                for (i = slices; i >= 0; i--)
                                {
                                    if (quad.textureCoords)
                                    {
                                        vbo.texcoord(0.5f + tr* sinCache[i],
                                                0.5f + tr* cosCache[i]);
                                    }
                                    vbo.vertex(r * sinCache[i], r * cosCache[i], 0.0);
                                }
                            }
                            else
                            {
                                for (i = 0; i <= slices; i++)
                                {
                                    if (quad.textureCoords)
                                    {
                                        vbo.texcoord(0.5 + tr* sinCache[i],
                                                0.5 + tr* cosCache[i]);
                                    }
                                    vbo.vertex(r * sinCache[i], r * cosCache[i], 0.0);
                                }
                            }
                        }
                        vbo.endUpdate();
                        vbo = null;
                        // The fan replaced the innermost band, so one fewer quad strip is needed
                        // below.
                        --loops_1;
                    }
                    // Each band pairs the ring at radius r with the next ring inward at r2, one
                    // pair per angle, including the closing entry.
                    for (j = 0; j < loops_1; j++)
                    {
                        float r = outer - dr * ((float)j / loops);
                        float r2 = outer - dr * ((float)(j+1) / loops);
                        float tr = 0;
                        float tr2 = 0;
                        if (quad.textureCoords) {
                         tr = r / outer / 2.0f;
                         tr2 = r2 / outer / 2.0f;
                        }
                        {
                            C3DVboBuilder vbo = quad.vboTriangles;
                            vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUAD_STRIP);
                            setVboNormal(quad, vbo);
                            for (i = 0; i <= slices; i++)
                            {
                                // The pair order is swapped for inward orientation, which reverses
                                // the winding of every quad in the band.
                                if (quad.orientation == QuadricOrientation.OUTSIDE) {
                                    if (quad.textureCoords) {
                                        vbo.texcoord(0.5 + tr* sinCache[i],
                                                0.5 + tr* cosCache[i]);
                                    }
                                    vbo.vertex(r * sinCache[i], r * cosCache[i], 0.0);
                                    if (quad.textureCoords) {
                                        vbo.texcoord(0.5 + tr2* sinCache[i],
                                                0.5 + tr2* cosCache[i]);
                                    }
                                    vbo.vertex(r2 * sinCache[i], r2 * cosCache[i], 0.0);
                                } else {
                                    if (quad.textureCoords) {
                                        vbo.texcoord(0.5 + tr2* sinCache[i],
                                                0.5 + tr2* cosCache[i]);
                                    }
                                    vbo.vertex(r2 * sinCache[i], r2 * cosCache[i], 0.0);
                                    if (quad.textureCoords) {
                                        vbo.texcoord(0.5 + tr* sinCache[i],
                                                0.5 + tr* cosCache[i]);
                                    }
                                    vbo.vertex(r * sinCache[i], r * cosCache[i], 0.0);

                                }
                            }
                            vbo.endUpdate();
                            vbo = null;
                        }
                    }
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Flat and smooth normals are the same for a disk: +z facing outward, −z facing inward. NONE
     * emits nothing.
     */
    private static void setVboNormal(C3DQuadric quad, C3DVboBuilder vbo) {
        switch (quad.normals)
        {
        case FLAT:
        case SMOOTH:
            if (quad.orientation == QuadricOrientation.OUTSIDE) {
                vbo.normal(0.0, 0.0, 1.0);
            }
            else
                vbo.normal(0.0, 0.0, -1.0);
            break;
        default:
            break;
        }
    }

    /**
     * Builds a sphere of the given radius centred on the origin, with poles on the z axis. stacks
     * runs from the north pole (z = +radius) to the south pole, and slices runs around z, with
     * angle 0 on +y as in the other builders.
     */
    public static void Sphere(C3DQuadric quad, double radius, int slices, int stacks) {

        int i, j;

        quad.beginUpdate();
        Errors error = null;
        float rho, theta; // Spherical
        boolean createNormals = false, flatNormals = false;

        // Both counts are clamped because the entries at index slices and at index stacks are
        // written below.
        if (slices >= CACHE_SIZE)
        {
            slices = CACHE_SIZE-1;
        }
        if (stacks >= CACHE_SIZE)
        {
            stacks = CACHE_SIZE-1;
        }

        // Check arguments
        if (slices < 2 || stacks < 1 || radius < 0)
        {
            // Signal error
            quadricError(quad,Errors.INVALID_VALUE);
            return;
        }
        else {
            // The normal tables are chosen as in Cylinder: FLAT fills the half-step tables except
            // for POINT, and LINE also needs the smooth tables.
            if (quad.normals == QuadricNormals.SMOOTH)
                createNormals = true;
            else if (quad.normals == QuadricNormals.FLAT)
            {
                if (quad.drawStyle != QuadricDrawStyle.POINT)
                    flatNormals = true;
                if (quad.drawStyle == QuadricDrawStyle.LINE)
                    createNormals = true;
            }
            // The longitude angle of slice i is 2π·i/slices; the smooth normal tables copy it
            // unchanged.
            for (i = 0; i < slices; i++)
            {
                theta = (float)(2.0 * Math.PI * (float)i / (float)slices);
                sinCache1a[i] = (float) Math.sin(theta);
                cosCache1a[i] = (float) Math.cos(theta);
                if (createNormals)
                {
                    sinCache2a[i] = sinCache1a[i];
                    cosCache2a[i] = cosCache1a[i];
                }
            }

            // Latitude rho runs from 0 to π in stacks steps, giving stacks + 1 entries from pole
            // to pole.
            for (i = 0; i <= stacks; i++)
            {
                rho = (float)(Math.PI * (float)i / (float)stacks);
                if (createNormals)
                {
                    if (quad.orientation == QuadricOrientation.OUTSIDE)
                    {
                        sinCache2b[i] = (float) Math.sin(rho);
                        cosCache2b[i] = (float) Math.cos(rho);
                    }
                    else
                    {
                        sinCache2b[i] = (float)-Math.sin(rho);
                        cosCache2b[i] = (float)-Math.cos(rho);
                    }
                }
                // sinCache1b holds the ring radius and cosCache1b the ring height. With radius 2
                // and 4 stacks, entry 1 (rho = 45°) holds about 1.414 for both.
                sinCache1b[i] = (float)radius * (float) Math.sin(rho);
                cosCache1b[i] = (float)radius * (float) Math.cos(rho);
            }
            // sin(π) in floating point is not exactly zero, so both pole rings are forced to
            // radius 0 and collapse onto their pole.
            sinCache1b[0] = sinCache1b[stacks] = 0;

            if (flatNormals)
            {
                for (i = 0; i < slices; i++)
                {
                    // The half-step angles put flat normals at mid-facet. Entry j+1 of the
                    // latitude table is at (j + 0.5)·π/stacks, the middle of stack j.
                    theta = (float)(2.0 * Math.PI * (i-0.5f) / (float)slices);
                    sinCache3a[i] = (float) Math.sin(theta);
                    cosCache3a[i] = (float) Math.cos(theta);
                }
                for (i = 0; i <= stacks; i++)
                {
                    rho = (float)(Math.PI * (i-0.5f) / (float)stacks);
                    if (quad.orientation == QuadricOrientation.OUTSIDE)
                    {
                        sinCache3b[i] = (float) Math.sin(rho);
                        cosCache3b[i] = (float) Math.cos(rho);
                    }
                    else
                    {
                        sinCache3b[i] = (float)-Math.sin(rho);
                        cosCache3b[i] = (float)-Math.cos(rho);
                    }
                }
            }
            // The wrap-around entries close every ring at exactly the angle of slice 0.
            sinCache1a[slices] = sinCache1a[0];
            cosCache1a[slices] = cosCache1a[0];
            if (createNormals)
            {
                sinCache2a[slices] = sinCache2a[0];
                cosCache2a[slices] = cosCache2a[0];
            }
            if (flatNormals)
            {
                sinCache3a[slices] = sinCache3a[0];
                cosCache3a[slices] = cosCache3a[0];
            }

            switch (quad.drawStyle)
            {
            case POINT:
                {
                    // Points are emitted for every ring, including both poles, at slices angles
                    // each. Each pole therefore gives slices identical points.
                    C3DVboBuilder vbo = quad.vboPoints;
                    for (j = 0; j <= stacks; j++) {
                        float p1 = sinCache1b[j];
                        float p2 = cosCache1b[j];
                        float nx = 0, ny = 0;
                        switch (quad.normals)
                        {
                        case FLAT:
                        case SMOOTH:
                            nx = sinCache2b[j]; ny = cosCache2b[j];
                            break;
                        default:
                            break;
                        }
                        for (i = 0; i < slices; i++) {
                            switch (quad.normals)
                            {
                            case FLAT:
                            case SMOOTH:
                                // The normal combines longitude and latitude: (sin θ·sin ρ, cos
                                // θ·sin ρ, cos ρ), with the latitude values already negated for
                                // inward orientation.
                                vbo.normal(sinCache2a[i]*nx, cosCache2a[i]*nx, ny);
                                break;
                            default:
                                break;
                            }
                            float z = j * (float)radius / stacks;
                            if (quad.textureCoords) {
                                vbo.texcoord(1.0f-(float)i / (float)slices,
                                        1.0f-(float)j / (float)stacks);
                            }
                            // A vertex is (ring radius·sin θ, ring radius·cos θ, ring height).
                            vbo.vertex(p1 * sinCache1a[i], p1 * cosCache1a[i], p2);
                        }
                    }

                    vbo.endUpdate();
                    vbo = null;
                }
                return;
            case LINE:
            case SILHOUETTE:
                    {
                        // LINE draws every inner latitude ring (from 1) and a meridian at every
                        // slice.
                        int stripStart, stripInterval, arcStart, arcInterval;
                        stripStart = 1;
                        stripInterval = 1;
                        arcStart = 0;
                        arcInterval = 1;

                        if (quad.drawStyle == QuadricDrawStyle.SILHOUETTE) {
                            stripStart = 0;
                            // SILHOUETTE starts at ring 0 and steps rings by max(1, stacks/4) and
                            // meridians by slices/2. With 16 slices and 8 stacks it draws rings 0,
                            // 2, 4, 6 (ring 0 is the collapsed north pole) and the meridians at 0°
                            // and 180°.
                            stripInterval = slices/2;
                            arcStart = 0;
                            arcInterval = Math.max(1, stacks/4);
                        }
                        // The rings stop before index stacks, so the south pole ring is never
                        // drawn. Each ring has slices + 1 vertices and closes on the wrap entry.
                        for (j = stripStart; j < stacks; j+=arcInterval) {
                            float p1 = sinCache1b[j];
                            float p2 = cosCache1b[j];
                            float nx = 0, ny = 0;
                            switch (quad.normals)
                            {
                            case FLAT:
                            case SMOOTH:
                                nx = sinCache2b[j]; ny = cosCache2b[j];
                                break;
                            default:
                                break;
                            }
                            {
                                C3DVboBuilder vbo = quad.vboLines;
                                vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.LINE_STRIP);
                                for (i = 0; i <= slices; i++) {
                                    switch (quad.normals)
                                    {
                                    case SMOOTH:
                                        vbo.normal(sinCache2a[i]*nx, cosCache2a[i]*nx, ny);
                                        break;
                                    case FLAT:
                                        vbo.normal(sinCache3a[i]*nx, cosCache3a[i]*nx, ny);
                                        break;
                                    default:
                                        break;
                                    }
                                    if (quad.textureCoords) {
                                        vbo.texcoord(1.0f-(float)i / (float)slices,
                                                1.0f-(float)j / (float)stacks);
                                    }
                                    vbo.vertex(p1 * sinCache1a[i], p1 * cosCache1a[i], p2);
                                }
                                vbo.endUpdate();
                                vbo = null;
                            }
                        }
                        // Each meridian runs from the north pole (i = 0) to the south pole (i =
                        // stacks) at a fixed longitude.
                        for (j = arcStart; j < slices; j+=stripInterval) {
                            float p1 = sinCache1a[j];
                            float p2 = cosCache1a[j];
                            float nx = 0, ny = 0;
                            switch (quad.normals)
                            {
                            case FLAT:
                            case SMOOTH:
                                nx = sinCache2a[j]; ny = cosCache2a[j];
                                break;
                            default:
                                break;
                            }
                            {
                                C3DVboBuilder vbo = quad.vboLines;
                                vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.LINE_STRIP);
                                for (i = 0; i <= stacks; i++) {
                                    switch (quad.normals)
                                    {
                                    case SMOOTH:
                                        vbo.normal(nx*sinCache2b[i], ny*sinCache2b[i], cosCache2b[i]);
                                        break;
                                    case FLAT:
                                        vbo.normal(nx*sinCache3b[i], ny*sinCache3b[i], cosCache3b[i]);
                                        break;
                                    default:
                                        break;
                                    }
                                    if (quad.textureCoords) {
                                        vbo.texcoord(1.0f-(float)j / (float)slices,
                                                1.0f-(float)i / (float)stacks);
                                    }
                                    // p1 and p2 hold sin θ and cos θ here, so the vertex is (sin
                                    // θ·ring radius, cos θ·ring radius, ring height).
                                    vbo.vertex(p1 * sinCache1b[i], p2 * sinCache1b[i], cosCache1b[i]);
                                }
                                vbo.endUpdate();
                                vbo = null;
                            }

                        }
                    }
                    break;
                case FILL:
                    /* Do ends of sphere as TRIANGLE_FAN's (if not texturing)
                     * We don't do it when texturing because we need to respecify the
                     * texture coordinates of the apex for every adjacent vertex (because
                     * it isn't a constant for that point)
                     */
                    int startStrip, endStrip;

                    // With texture coordinates every stack is a quad strip, including the pole
                    // stacks. Without them, stacks 1..stacks−2 are strips and the two pole stacks
                    // become fans.
                    if (quad.textureCoords)
                    {
                        startStrip = 0;
                        endStrip = stacks;
                    }
                    else
                    {
                        startStrip = 1;
                        endStrip = stacks-1;
                        /* Draw north cap */
                        {
                            // The north cap fans from the pole to ring 1.
                            float p1 = sinCache1b[1];
                            float p2 = cosCache1b[1];
                            float nx = 0, nz = 0;
                            C3DVboBuilder vbo = quad.vboTriangles;
                            vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.TRIANGLE_FAN);
                            switch (quad.normals)
                            {
                            case SMOOTH:
                                nx = sinCache2b[1]; nz = cosCache2b[1];
                                // Under SMOOTH the pole gets the normal at rho = 0, pointing
                                // straight along the axis.
                                vbo.normal(sinCache2a[0]*sinCache2b[0], cosCache2a[0]*sinCache2b[0], cosCache2b[0]);
                                break;
                            case FLAT:
                                nx = sinCache3b[1]; nz = cosCache3b[1];
                                break;
                            default:
                                break;
                            }
                            // The apex is the north pole. It is emitted without a texture
                            // coordinate, which this branch never needs.
                            vbo.vertex(0.0, 0.0, radius);
                            if (quad.orientation == QuadricOrientation.OUTSIDE) {
                                // Outward orientation walks the rim backwards, from the wrap entry
                                // down to slice 0, to match the winding used for the strips.
                                for (i = slices; i >= 0; i--) {
                                    switch (quad.normals)
                                    {
                                    case SMOOTH:
                                        vbo.normal(sinCache2a[i]*nx, cosCache2a[i]*nx, nz);
                                        break;
                                    case FLAT:
                                        // The flat normal comes from the next slice's half-step
                                        // angle. It is skipped at i == slices, where i+1 would
                                        // pass the wrap entry.
                                        if (i!=slices)
                                            vbo.normal(sinCache3a[i+1]*nx, cosCache3a[i+1]*nx, nz);
                                        break;
                                    default:
                                        break;
                                    }
                                    vbo.vertex(p1 * sinCache1a[i], p1 * cosCache1a[i], p2);
                                }
                            }
                            else {
                                for (i = 0; i <= slices; i++) {
                                    switch (quad.normals)
                                    {
                                    case SMOOTH:
                                        vbo.normal(sinCache2a[i]*nx, cosCache2a[i]*nx, nz);
                                        break;
                                    case FLAT:
                                        vbo.normal(sinCache3a[i]*nx, cosCache3a[i]*nx, nz);
                                        break;
                                    default:
                                        break;
                                    }
                                    vbo.vertex(p1 * sinCache1a[i], p1 * cosCache1a[i], p2);
                                }
                            }
                            vbo.endUpdate();
                            vbo = null;
                        }
                        // Draw south cap
                        {
                            // The south cap fans from the south pole to ring stacks−1. Its rim
                            // order is the reverse of the north cap's, because it is seen from the
                            // other end.
                            float p1 = sinCache1b[stacks-1];
                            float p2 = cosCache1b[stacks-1];
                            float nx = 0, nz = 0;
                            C3DVboBuilder vbo = quad.vboTriangles;
                            vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.TRIANGLE_FAN);
                            switch (quad.normals)
                            {
                            case SMOOTH:
                                nx = sinCache2b[stacks-1]; nz = cosCache2b[stacks-1];
                                // The south apex smooth normal uses the latitude entry at index
                                // stacks, at rho = π.
                                vbo.normal(sinCache2a[stacks]*sinCache2b[stacks], cosCache2a[stacks]*sinCache2b[stacks], cosCache2b[stacks]);
                                break;
                            case FLAT:
                                nx = sinCache3b[stacks]; nz = cosCache3b[stacks];
                                break;
                            default:
                                break;
                            }
                            // The south pole apex sits at z = −radius, so the fan closes the
                            // sphere's lower end.
                            vbo.vertex(0.0, 0.0, -radius);
                            if (quad.orientation == QuadricOrientation.OUTSIDE) {
                                for (i = 0; i <= slices; i++) {
                                    switch (quad.normals)
                                    {
                                    case SMOOTH:
                                        vbo.normal(sinCache2a[i]*nx, cosCache2a[i]*nx, nz);
                                        break;
                                    case FLAT:
                                        vbo.normal(sinCache3a[i]*nx, cosCache3a[i]*nx, nz);
                                        break;
                                    default:
                                        break;
                                    }
                                    vbo.vertex(p1 * sinCache1a[i], p1 * cosCache1a[i], p2);
                                }
                            }
                            else {
                                for (i = slices; i >= 0; i--) {
                                    switch (quad.normals)
                                    {
                                    case SMOOTH:
                                        vbo.normal(sinCache2a[i]*nx, cosCache2a[i]*nx, nz);
                                        break;
                                    case FLAT:
                                        if (i!=slices)
                                            vbo.normal(sinCache3a[i+1]*nx, cosCache3a[i+1]*nx, nz);
                                        break;
                                    default:
                                        break;
                                    }
                                    vbo.vertex(p1 * sinCache1a[i], p1 * cosCache1a[i], p2);
                                }
                            }
                            vbo.endUpdate();
                            vbo = null;
                        }
                    }

                    // Each stack is a quad strip between ring j (nearer the north pole) and ring
                    // j+1, over slices + 1 angles.
                    for (j = startStrip; j < endStrip; j++) {
                        float z0 = cosCache1b[j+0];
                        float z1 = cosCache1b[j+1];
                        float r0 = sinCache1b[j+0];
                        float r1 = sinCache1b[j+1];

                        // Draw a quad strip for each stack
                        float nx = 0;
                        float nz = 0;
                        float nx1 = 0;
                        float nz1 = 0;
                        switch (quad.normals)
                        {
                        case SMOOTH:
                            // Each vertex of the pair gets the smooth normal of its own ring.
                            // Outward emits ring j+1 first and inward emits ring j first, so the
                            // normals follow the same order.
                            if (quad.orientation == QuadricOrientation.OUTSIDE)
                            {
                                nx = sinCache2b[j+1]; nz = cosCache2b[j+1];
                                nx1 = sinCache2b[j]; nz1 = cosCache2b[j];
                            }
                            else /* inside */
                            {
                                nx = sinCache2b[j]; nz = cosCache2b[j];
                                nx1 = sinCache2b[j+1]; nz1 = cosCache2b[j+1];
                            }
                            break;
                        case FLAT:
                            // FLAT gives only the second vertex of each pair a normal, taken from
                            // the half-step tables, which point through the middle of the facet.
                            nx1 = sinCache3b[j+1]; nz1 = cosCache3b[j+1];
                            break;
                        case NONE:
                        default:
                            break;
                        }
                        {
                            C3DVboBuilder vbo = quad.vboTriangles;
                            vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUAD_STRIP);
                            for (i = 0; i <= slices; i ++) {
                                switch (quad.normals)
                                {
                                case SMOOTH:
                                    vbo.normal(sinCache2a[i]*nx, cosCache2a[i]*nx, nz);
                                    break;
                                default:
                                    break;
                                }
                                // Outward orientation emits the lower ring first and inward the
                                // upper ring first. This reverses the winding as for the cylinder.
                                if (quad.orientation == QuadricOrientation.OUTSIDE)
                                {
                                    if (quad.textureCoords)
                                    {
                                        vbo.texcoord(1.0f-(float)i / (float)slices,
                                                1.0f-(float)(j+1) / (float)stacks);
                                    }
                                    vbo.vertex(r1 * sinCache1a[i], r1 * cosCache1a[i], z1);
                                }
                                else
                                {
                                    if (quad.textureCoords)
                                    {
                                        vbo.texcoord(1.0f-(float)i / (float)slices,
                                                1.0f-(float)(j) / (float)stacks);
                                    }
                                    vbo.vertex(r0 * sinCache1a[i], r0 * cosCache1a[i], z0);
                                }
                                switch (quad.normals)
                                {
                                case SMOOTH:
                                    vbo.normal(sinCache2a[i]*nx1, cosCache2a[i]*nx1, nz1);
                                    break;
                                case FLAT:
                                    vbo.normal(sinCache3a[i]*nx1, cosCache3a[i]*nx1, nz1);
                                    break;
                                default:
                                    break;
                                }

                                if (quad.orientation == QuadricOrientation.OUTSIDE)
                                {
                                    if (quad.textureCoords)
                                    {
                                        vbo.texcoord(1.0f-(float)i / (float)slices,
                                                1.0f-(float)(j) / (float)stacks);
                                    }
                                    vbo.vertex(r0 * sinCache1a[i], r0 * cosCache1a[i], z0);
                                }
                                else
                                {
                                    if (quad.textureCoords)
                                    {
                                        vbo.texcoord(1.0f-(float)i / (float)slices,
                                                1.0f-(float)(j+1) / (float)stacks);
                                    }
                                    vbo.vertex(r1 * sinCache1a[i], r1 * cosCache1a[i], z1);
                                }
                            }
                            vbo.endUpdate();
                            vbo = null;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Fills |n| + 1 entries with the sine and cosine of 2π·i/n. The last entry repeats the first,
     * so the arrays must hold |n| + 1 values. For n = 4 the angles are 0°, 90°, 180°, 270°, and
     * entry 4 equals entry 0. For n = −4 the step is −90°, giving sines 0, −1, 0, 1. n = 0 divides
     * by 1 instead of 0, and then writes only entry 0.
     */
    private static void circleTable(double[] sint, double[] cost, int n)
    {
        int i;

        /* Table size, the sign of n flips the circle direction */
        int size = Math.abs (n) ;

        /* Determine the angle between samples */
        double angle = 2.0f* Math.PI / ( (n == 0) ? 1 : n ) ;

        /* Of course, sint[0] is sint(0) i.e.0.0 and cos(0) is 1.0 */
        sint [0] = 0.0f ;
        cost [0] = 1.0f ;

        // Entry 0 is set exactly above, so the loop starts at 1.
        for ( i = 1 ; i < size ; ++i )
        {
            sint [i] = Math.sin(angle*i) ;
            cost [i] = Math.cos(angle*i) ;
        }

        /* Last sample is duplicate of the first (sin or cos of 2 PI) */
        sint [size] = sint [0] ;
        // Writing index size requires arrays of length |n| + 1.
        cost [size] = cost [0] ;
    }

    /**
     * Builds a cap around the +x axis: a fan at the pole, bands of quad strips, and a closing fan
     * of the last ring. Latitude steps are π/stacks, and the body bands stop before stacks/2. With
     * stacks = 4, the cap ring is at 45°, one band spans 45° to 90°, and the last ring lies in the
     * x = 0 plane.
     */
    public static void HemiSphere(C3DQuadric quad, double radius, int slices, int stacks) {
        C3DVboBuilder vbo;
        int i, j;
        vbo = quad.vboTriangles;
        quad.beginUpdate();

        // m = 2·stacks latitude samples around a full circle, so each latitude step is π/stacks.
        final int n = slices;
        final int n1 = n+1;
        final int m = stacks*2;
        final int m1 = m+1;

        double
        sinCache1[] = new double[n1] ,
        cosCache1[] = new double[n1] ,
        sinCache2[] = new double[m1] ,
        cosCache2[] = new double[m1] ;

        // The negative count makes the longitude table run in the reverse direction.
        circleTable ( sinCache1, cosCache1, -n ) ;
        circleTable ( sinCache2, cosCache2,  m ) ;

        double cosRho = 1.0f ;
        double sinRho = 0.0f ;
        // With stacks = 0, m is 0 and the latitude tables have only one entry, so index 1 is read
        // only when stacks > 0.
        if (stacks>0) {
            cosRho = cosCache2 [1] ;
            sinRho = sinCache2 [1] ;
        }

        // Draw the cap around (1,0,0) using TRIANGLE_FAN
        vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.TRIANGLE_FAN);
        // The pole is (radius, 0, 0) with normal +x. Its rim ring is at the first latitude step.
        vbo.normal(1,0,0);
        vbo.vertex((float)radius,0,0);
        // The rim is walked from the wrap entry down to entry 0.
        for (i=n; i>=0 ; --i) {
            vbo.normal(cosRho, cosCache1[i]*sinRho, sinCache1[i]*sinRho);
            vbo.vertex(cosRho*radius, cosCache1[i]*sinRho*radius, sinCache1[i]*sinRho*radius);
        }

        // Draw the body using QUAD_STRIPs
        vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUAD_STRIP);
        // Each band pairs the next ring with the current one. The current ring's values come from
        // the previous iteration, or from the cap for the first band.
        for (j = 1; j<stacks/2; j++) {
            double cosRhoNext = cosCache2[j+1];
            double sinRhoNext = sinCache2[j+1];

            for (i = 0; i<=n; i++) {
                vbo.normal(cosRhoNext, sinCache1[i]*sinRhoNext, cosCache1[i]*sinRhoNext);
                vbo.vertex(cosRhoNext*radius, sinCache1[i]*sinRhoNext*radius, cosCache1[i]*sinRhoNext*radius);
                vbo.normal(cosRho, sinCache1[i]*sinRho, cosCache1[i]*sinRho);
                vbo.vertex(cosRho*radius, sinCache1[i]*sinRho*radius, cosCache1[i]*sinRho*radius);
            }

            // The band's outer ring becomes the inner ring of the next band and of the closing
            // fan.
            cosRho  = cosRhoNext;
            sinRho  = sinRhoNext;
        }

        // The closing fan has no separate centre vertex. It uses only the vertices of the last
        // ring reached, each with normal (0, 1, 0).
        vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.TRIANGLE_FAN);
        /* Close the last ring using TRIANGLE_FAN */
        for (i = 0; i<=n; i++) {
            vbo.normal(0,1,0);

            vbo.vertex(cosRho*radius, sinCache1[i]*sinRho*radius, cosCache1[i]*sinRho*radius);
        }
        vbo.endUpdate();
        vbo = null;
    }

    /**
     * Gives the x component of a patch point as radius·cos(longitude). It relies on PartialSphere
     * having filled cosCache1a with longitude cosines.
     */
    private static float xOnSphere(int i, int j, float radius) {
        float x =  radius * cosCache1a[i] ;
        return x;
    }
    /**
     * y is radius·tan(latitude)·cos(longitude). PartialSphere stores tangents in sinCache1b, so
     * for a fixed j every point lies on the plane y = tan(latitude)·x.
     */
    private static float yOnSphere(int i, int j, float radius) {
        float y =  radius * sinCache1b[j] * cosCache1a[i];
        return y;
    }
    /**
     * z is radius·sin(longitude), so longitude turns from +x toward +z.
     */
    private static float zOnSphere(int i, int j, float radius) {
        float z =  radius * sinCache1a[i] ;
        return z;
    }
    /**
     * The unscaled point (cos lon, tan lat·cos lon, sin lon) has length sqrt(1 + cos² lon·tan²
     * lat), which this returns. Dividing by it puts the point on the unit sphere. Example: lon 0,
     * lat 45° gives sqrt(2), and the point becomes (0.707, 0.707, 0). The sign changes only when
     * cos(latitude) is negative, that is, for a latitude beyond a quarter turn.
     */
    private static float normOnSphere(int i, int j) {
        float norm =  (float) Math.sqrt(1 + cosCache1a[i]*cosCache1a[i]
                *sinCache1b[j]*sinCache1b[j]);
        if (cosCache1b[j]<0) norm *= -1; // flip axis in southern hemisphere
        return norm;
    }
    /**
     * Passing radius/nf as the scale makes the vertex land exactly on the sphere of that radius.
     */
    private static void addSphereVertex(C3DVboBuilder vbo, int i, int j, double radius, float nf) {
        /* normalize manually */
        vbo.vertex(xOnSphere(i, j, (float)radius/nf)
                , yOnSphere(i, j, (float)radius/nf)
                , zOnSphere(i, j, (float)radius/nf));
    }
    /**
     * The normal has the vertex's direction scaled to unit length. NONE emits nothing, which lets
     * the side fans skip per-vertex normals.
     */
    private static void addSphereNormal(C3DVboBuilder vbo, QuadricNormals normals, int i, int j, float nf) {
        switch (normals)
        {
        case FLAT:
        case SMOOTH:
            /* normalize manually */
            vbo.normal(xOnSphere(i, j, 1f/nf), yOnSphere(i, j, 1f/nf), zOnSphere(i, j, 1f/nf));
            break;
        default:
            break;
        }
    }
    /**
     * The normal is emitted before its vertex, and both share one norm computation.
     */
    private static void addSpherePoint(C3DVboBuilder vbo, QuadricNormals normals, int i, int j, double radius) {
        float nf = normOnSphere(i,j);

        addSphereNormal(vbo, normals, i, j, nf);
        addSphereVertex(vbo, i, j, radius, nf);
    }
    /**
     * Builds a patch of the sphere centred on the +x axis. lonSweep (radians) spans longitude
     * around y from +x toward +z, and latSweep spans latitude planes y = tan(lat)·x. Its sides are
     * closed by fans to the centre.
     */
    public static void PartialSphere(C3DQuadric quad, double radius, double lonSweep, double latSweep, int slices, int stacks) {
        C3DVboBuilder vbo;
        int i, j;
        // Segments are scaled from a full turn and rounded up to an even count, so index lons/2 is
        // the centre. Example: slices 32 and lonSweep π/2 give 0.25·(π/2)·32/π = 4, so lons = 8, a
        // quarter of the 32 slices.
        int lons = 2*(int)Math.ceil(0.25*lonSweep*slices/Math.PI);
        int lats = 2*(int)Math.ceil(0.25*latSweep*stacks/Math.PI);

        quad.beginUpdate();
        Errors error = null;

        // The tables are written up to index lons and index lats, so both counts are capped at
        // 239.
        if (lons>=CACHE_SIZE) lons = CACHE_SIZE-1;
        if (lats>=CACHE_SIZE) lats = CACHE_SIZE-1;

        // Check arguments
        if ((float)lons<2 || (float)lats<1 || radius<0) {
            // Signal error
            quadricError(quad,Errors.INVALID_VALUE);
            return;
        }

        // Step sizes in radians; for the example above, π/2 over 8 segments is π/16.
        final double lon_range = lonSweep / lons;
        final double lat_range = latSweep / lats;

        // Precompute sin/cos tables
        assert lons >= 1 && lons <= slices;
        // These asserts are checked only when the JVM runs with assertions enabled; otherwise they
        // have no effect.
        assert lats >= 1 && lats <= stacks;

        // Angles are centred on 0: index 0 is at −lonSweep/2, lons/2 at 0, and lons at
        // +lonSweep/2.
        for (i = 0 ; i <= lons ; ++i) {
            double theta = (i-lons/2.0)*lon_range;
            sinCache1a[i] = (float) Math.sin(theta);
            cosCache1a[i] = (float) Math.cos(theta);
        }

        // latitude table holds tan/cos
        for (i = 0 ; i <= lats ; ++i) {
            // The latitude tables hold tan and cos rather than sin and cos, which is what the
            // sphere-point helpers expect.
            double theta = (i-lats/2.0)*lat_range;
            sinCache1b[i] = (float) Math.tan(theta);
            cosCache1b[i] = (float) Math.cos(theta);
        }

        switch (quad.drawStyle) {
            case SILHOUETTE:
            case LINE:
                {
                    // Line strips of constant latitude come first, then strips of constant
                    // longitude, each restarted so they stay separate.
                    vbo = quad.vboLines;
                    vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.LINE_STRIP);
                    int stripInterval = 1;
                    int arcInterval = 1;

                    // With the steps equal to the full counts, only j = 0 and j = lats rows and i
                    // = 0 and i = lons columns are drawn, which is the patch outline.
                    if (quad.drawStyle == QuadricDrawStyle.SILHOUETTE) {
                        stripInterval = lons;
                        arcInterval = lats;
                    }
                    if (quad.drawStyle == QuadricDrawStyle.SILHOUETTE || quad.drawStyle == QuadricDrawStyle.LINE)
                    {
                        // For SILHOUETTE, arcInterval equals lats and stripInterval equals lons, so
                        // only the two edge latitudes and the two edge longitudes are outlined.
                        for (j=0; j<=lats; j+=arcInterval)
                        {
                            for (i = 0 ; i<=lons ; ++i) {
                                addSpherePoint(vbo, quad.normals, i, j, radius);
                            }
                            vbo.restartRuntimeTriangulation();
                        }
                        for (i = 0 ; i<=lons ; i+=stripInterval) {
                            for (j = 0 ; j<=lats ; ++j) {
                                addSpherePoint(vbo, quad.normals, i, j, radius);
                            }
                            vbo.restartRuntimeTriangulation();
                        }
                    }
                    // Without runtime triangulation the points go in as origin–corner pairs. Drawn
                    // as GL_LINES, they join the centre to the four corners of the patch.
                    vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.NONE);
                    vbo.normal(0, 0, 1);
                    vbo.vertex(0, 0, 0);
                    addSpherePoint(vbo, quad.normals, 0, 0, radius);
                    vbo.vertex(0, 0, 0);
                    addSpherePoint(vbo, quad.normals, 0, lats, radius);
                    vbo.vertex(0, 0, 0);
                    addSpherePoint(vbo, quad.normals, lons, lats, radius);
                    vbo.vertex(0, 0, 0);
                    addSpherePoint(vbo, quad.normals, lons, 0, radius);

                    vbo.endUpdate();
                    vbo = null;
                }
                break;
            case POINT:
                {
                    // This style writes an origin–centre pair into the line buffer, reaching the
                    // patch point at lons/2, lats/2, which is (radius, 0, 0).
                    vbo = quad.vboLines;
                    if (quad.drawStyle == QuadricDrawStyle.POINT) 
                    {
                        vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.NONE);
                        vbo.normal(0, 0, 1);
                        vbo.vertex(0, 0, 0);
                        addSpherePoint(vbo, quad.normals, lons/2, lats/2, radius);
                    }


                    vbo.endUpdate();
                    vbo = null;
                }
                break;
            case FILL:
                    // flip is true for outward orientation; it then chooses the row order j, j+1
                    // and the fan rim directions below.
                    boolean flip = quad.orientation == QuadricOrientation.OUTSIDE;

                    vbo = quad.vboTriangles;

                    vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUAD_STRIP);
                    // south to north
                    for (j=0; j<lats; ++j) {
                        for (i = 0 ; i<=lons ; ++i) {
                            // Each strip pairs row j and row j+1 at every longitude, and flip sets
                            // which row comes first and so the winding.
                            addSpherePoint(vbo, quad.normals, i, flip ? j : j+1, radius);
                            addSpherePoint(vbo, quad.normals, i, flip ? j+1 : j, radius);
                        }
                        vbo.restartRuntimeTriangulation();
                    }
                    // Four fans from the origin close the wedge: two on the longitude edges and
                    // two on the latitude edges. Each gives one flat normal before the origin, and
                    // its rim points are added with no normals.
                    vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.TRIANGLE_FAN);
                    // the sides
                    float sign = flip ? -1 : 1;
                    // (−sin lon, 0, cos lon) is perpendicular to both the y axis and the edge
                    // direction (cos lon, ·, sin lon), so it is the normal of the longitude-edge
                    // plane, with its sign set by flip.
                    vbo.normal(-sign*sinCache1a[0], 0, +sign*cosCache1a[0]);
                    vbo.vertex(0, 0, 0);
                    for (j=0; j<=lats; ++j) addSpherePoint(vbo, QuadricNormals.NONE, 0, flip ? lats-j : j, radius);
                    vbo.restartRuntimeTriangulation();
                    vbo.normal(+sign*sinCache1a[lons], 0, -sign*cosCache1a[lons]);
                    vbo.vertex(0, 0, 0);
                    for (j=0; j<=lats; ++j) addSpherePoint(vbo, QuadricNormals.NONE, lons, flip ? j : lats-j, radius);
                    vbo.restartRuntimeTriangulation();
                    // A latitude edge lies on the plane y = t·x with t = tan(latitude), whose
                    // normal is (−t, 1, 0). Dividing by sqrt(1 + t²) makes it unit length; for t =
                    // 1 it is (−0.707, 0.707, 0) times the sign.
                    float nl = (float) Math.sqrt(1+sinCache1b[0]*sinCache1b[0]);
                    vbo.normal(-sign*sinCache1b[0]/nl, sign/nl, 0);
                    vbo.vertex(0, 0, 0);
                    for (i=0; i<=lons; ++i) addSpherePoint(vbo, QuadricNormals.NONE, flip ? i : lons-i, 0, radius);
                    vbo.restartRuntimeTriangulation();
                    nl = (float) Math.sqrt(1+sinCache1b[lats]*sinCache1b[lats]);
                    vbo.normal(+sign*sinCache1b[lats]/nl, -sign/nl, 0);
                    vbo.vertex(0, 0, 0);
                    for (i=0; i<=lons; ++i) addSpherePoint(vbo, QuadricNormals.NONE, flip ? lons-i : i, lats, radius);
                    vbo.restartRuntimeTriangulation();

                    vbo.endUpdate();
                    vbo = null;
                break;
            default:
                break;
        }
    }

	/** Quadric format */
	public static class C3DQuadric implements IC3DDisposable {
		/** normals */
		public QuadricNormals normals = QuadricNormals.SMOOTH;
		/** texture coordinates */
		public boolean textureCoords = false;
		/** orientation */
		public QuadricOrientation orientation = QuadricOrientation.OUTSIDE;
		/** draw style */
		public QuadricDrawStyle drawStyle = QuadricDrawStyle.FILL;
		/**
		 * Set by quadricError and cleared by beginUpdate. Every render overload checks it first.
		 */
		public Errors error = Errors.NONE;
		/**
		 * Triangles, lines and points live in separate builders so each can be drawn with its own
		 * primitive type.
		 */
		C3DVboBuilder vboTriangles = new C3DVboBuilder();
		C3DVboBuilder vboLines = new C3DVboBuilder();
		C3DVboBuilder vboPoints = new C3DVboBuilder();
		/**
		 * Scratch 4×4 matrices (16 values) that receive the stack's matrices or the scaled
		 * model-view on each render.
		 */
		double mvTmp[] = new double[16];
		double projTmp[] = new double[16];
		/**
		 * Static, so every quadric shares this one matrix for scaled renders; each render writes
		 * its result into its own mvTmp before drawing.
		 */
		private static Matrix4x4 mScaleTmp = new Matrix4x4();
		
		/**
		 * Every shape builder calls this first, so all three builders are begun on each rebuild
		 * and the old error is cleared before new arguments are checked.
		 */
		void beginUpdate() {
			vboTriangles.beginUpdate();
			vboLines.beginUpdate();
			vboPoints.beginUpdate();
			error = Errors.NONE;
		}
		public void setDrawStyle( IRenderer.PolygonMode st ) {
			drawStyle = convertDrawStyle(st);
		}
		/**
		 * Line and point modes map to LINE and POINT, and every other mode maps to FILL.
		 * SILHOUETTE is never produced here.
		 */
		public static QuadricDrawStyle convertDrawStyle( IRenderer.PolygonMode st ) {
			switch (st) {
			case LINE:
				return QuadricDrawStyle.LINE;
			case POINT:
				return QuadricDrawStyle.POINT;
			case FILL:
				return QuadricDrawStyle.FILL;
			default:
				return QuadricDrawStyle.FILL;
			}
		}
		public C3DQuadric() {}
		/**
		 * Texture coordinates are emitted only if this flag is set before a shape builder runs.
		 */
		public C3DQuadric(boolean textureCoords) {
			this.textureCoords = textureCoords;
		}
		/**
		 * Converts the double scale factors to float and uses the float overload.
		 */
		public void render( GL4 gl, C3DContext c, MatricesStack mv, IRenderer.IImmutableState st, double sx, double sy, double sz ) {
			render(gl, c, mv, st, (float)sx, (float)sy, (float)sz);
		}
		public void render( GL4 gl, C3DContext c, MatricesStack mv, IRenderer.IImmutableState st, float sx, float sy, float sz ) {
			// The scale is pushed and popped around the draw, so the caller's model-view stack is
			// left as it was.
			mv.getMv().pushMatrix();
			mv.getMv().scale(sx, sy, sz);
			render(gl, c, mv, st);
			mv.getMv().popMatrix();
		}		
		public void render( GL4 gl, C3DContext c, MatricesStack mv, IRenderer.IImmutableState st, float scale ) {
			mv.getMv().pushMatrix();
			mv.getMv().scale(scale, scale, scale);
			render(gl, c, mv, st);
			mv.getMv().popMatrix();
		}		
		public void render( GL4 gl, C3DContext c, MatricesStack stack, IRenderer.IImmutableState st ) {
			// A quadric whose last build was rejected draws nothing.
			if (error != Errors.NONE)
				return;
			// The current model-view and projection are copied into the scratch arrays that the
			// builders draw with.
			stack.getMvCurrent(mvTmp);
			stack.getProjCurrent(projTmp);
			vboTriangles.draw(gl, c, st, mvTmp, projTmp, GL4.GL_TRIANGLES);
			vboLines.draw(gl, c, st, mvTmp, projTmp, GL4.GL_LINES);
			vboPoints.draw(gl, c, st, mvTmp, projTmp, GL4.GL_POINTS);
		}
		/**
		 * Draws with matrices the caller supplies, leaving the matrix stack unused.
		 */
		public void render( GL4 gl, C3DContext c, IRenderer.IImmutableState st, double[] mv, double[] proj ) {
			if (error != Errors.NONE)
				return;
			vboTriangles.draw(gl, c, st, mv, proj, GL4.GL_TRIANGLES);
			vboLines.draw(gl, c, st, mv, proj, GL4.GL_LINES);
			vboPoints.draw(gl, c, st, mv, proj, GL4.GL_POINTS);
		}
		public void render( GL4 gl, C3DContext c, IRenderer.IImmutableState st, double[] mv, double[] proj, float scale ) {
			if (error != Errors.NONE)
				return;
			// The model-view array is read column-first, scaled uniformly, and written back
			// column-first into mvTmp; the caller's array is not changed.
			mScaleTmp.setColumnFirst(mv);
			mScaleTmp.scale(scale, scale, scale);
			mScaleTmp.toArrayColumnFirst(mvTmp);
			vboTriangles.draw(gl, c, st, mvTmp, proj, GL4.GL_TRIANGLES);
			vboLines.draw(gl, c, st, mvTmp, proj, GL4.GL_LINES);
			vboPoints.draw(gl, c, st, mvTmp, proj, GL4.GL_POINTS);
		}
		@Override
		public void dispose(GL4 gl) {
			// Releases the GL resources of all three builders; it needs the GL context they were
			// drawn with.
			vboTriangles.dispose(gl);
			vboLines.dispose(gl);
			vboPoints.dispose(gl);
		}
	};

}
