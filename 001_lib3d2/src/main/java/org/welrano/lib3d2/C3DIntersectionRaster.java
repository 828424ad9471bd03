/*
 * Rasterizes a screen-space polygon into a binary pixel mask over its bounding rectangle, then
 * answers whether projected 3D vertices, edges, polylines or boxes fall inside it. The constructor
 * captures the context's model-view and projection matrices and GL viewport, and the query methods
 * project points through the context into the same pixel frame as the mask.
 * `projectVertexToRaster` feeds every query. Edge tests walk pixel lines with `containsEdge2D`,
 * and each pixel is checked by `containsRasterVertex2D`.
 */
package org.welrano.lib3d2;

import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.welrano.math.Matrix4x4;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Rectangle2f;
import org.welrano.math.Vector2Df;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIProjection;

/**
 * Raster representation of a polygon at a given frustum
 */
public class C3DIntersectionRaster
{
  /**
   * One int per pixel, 0 or 1, row-major over bbox width by height; the pixel (x, y) is at index x
   * + y * width.
   */
  private final int[] rasterMask;
  /**
   * Screen-space bounds of the polygon; its x/y offset turns screen positions into mask
   * coordinates.
   */
  private final Rectangle bbox;
  private final C3DContext ctx;

  private final float[] mvProjMatrix;

  private final int[] viewport;

  /**
   * Counts constructed instances; each constructor run increments it once.
   */
  public static long generation = 0;

  public C3DIntersectionRaster(C3DContext ctx, Polygon polygon)
  {
    this.bbox = polygon.getBounds();
    // Shifts the caller's polygon in place so its bounds start at (0, 0) and it fills the image
    // exactly.
    polygon.translate(-bbox.x, -bbox.y);

    final BufferedImage raster = new BufferedImage(bbox.width, bbox.height, BufferedImage.TYPE_BYTE_BINARY);
    raster.createGraphics().fillPolygon(polygon);
    this.rasterMask = raster.getRaster().getPixels(0, 0, bbox.width, bbox.height, (int[]) null);

    this.ctx = ctx;
    Matrix4x4 mv = new Matrix4x4();
    Matrix4x4 projMat = new Matrix4x4();

    // Stays null when no context is given, so getViewport then returns null.
    int [] tmpViewport = null;
    if (this.ctx != null)
    {
      mv.setColumnFirst(this.ctx.mvMat);
      projMat.setColumnFirst(this.ctx.projMat);
      final Rectangle2f viewport = ctx.getViewport().getGL();
      final Vector2Df topLeft = viewport.topLeft();

      tmpViewport = new int[] { (int) topLeft.x(), (int) topLeft.y(), (int) viewport.getWidth(), (int) viewport.getHeight() };
    }

    final Matrix4x4 mvp = projMat.multiply(mv);
    this.mvProjMatrix = new Matrix4x4f(mvp).toArrayColumnFirst(null);
    this.viewport = tmpViewport;
    C3DIntersectionRaster.generation++;
  }

  public int[] getRasterMask()
  {
    return this.rasterMask;
  }

  public int getWidth()
  {
    return this.bbox.width;
  }

  public int getHeight()
  {
    return this.bbox.height;
  }

  public int getOffsetX()
  {
    return this.bbox.x;
  }

  public int getOffsetY()
  {
    return this.bbox.y;
  }

  public float[] getMvProjMatrix()
  {
    return this.mvProjMatrix;
  }

  public int[] getViewport()
  {
    return this.viewport;
  }

  public float[][] getBoundingBoxFrustum()
  {
    // Needs a non-null context, since it reads the context's matrices and glu.
    return C3DUtilities.getPickFrustum(new Rectangle2f(this.bbox.x, this.bbox.y, this.bbox.width, this.bbox.height), this.ctx.mvMat, this.ctx.projMat, this.viewport, ctx.glu);
  }

  public C3DContext getContext()
  {
    return ctx;
  }

  /**
   * Only compares the screen rectangle of the projected box corners with the mask rectangle; it
   * ignores mask pixels and depth. For example, projected x from -5 to 3 with width 10 overlaps,
   * so the result is true.
   */
  public boolean intersectsBoundingBox(C3DBoundingBox bbox)
  {
    int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
    int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;

    for (final Vector3Df v : bbox.getVertices())
    {
      final int[] rasterPos = projectVertexToRaster(v);
      minX = Math.min(minX, rasterPos[0]);
      maxX = Math.max(maxX, rasterPos[0]);

      minY = Math.min(minY, rasterPos[1]);
      maxY = Math.max(maxY, rasterPos[1]);
    }

    if ((minX >= this.bbox.width) || (maxX < 0) || (minY >= this.bbox.height) || (maxY < 0))
    {
      return false;
    }

    return true;
  }

  protected int[] projectVertexToRaster(Vector3Df vertexPos)
  {
    final UIProjection xyz = this.ctx.mapToViewport(vertexPos);
    final Vector2Df v = xyz.getScreenPos().getGL();
    final boolean inDepthRange = (0f <= xyz.getZ() && xyz.getZ() <= 1f);
    // For example, a screen position of (105.6, 40.2) with the bbox at (100, 30) gives (6, 10).
    // The third value is 1 when the depth is in [0, 1] and -1 otherwise.
    return new int[] { Math.round(v.x() - this.bbox.x), Math.round(v.y() - this.bbox.y), inDepthRange ? 1 : -1 };
  }

  public boolean containsVertex(Vector3Df vertexPos)
  {
    final int[] rxy = projectVertexToRaster(vertexPos);

    return containsRasterVertex3D(rxy);
  }

  private boolean containsRasterVertex2D(int rx, int ry)
  {
    if ((rx < 0) || (rx >= this.bbox.width) || (ry < 0) || (ry >= this.bbox.height))
    {
      return false;
    }

    if (this.rasterMask[rx + ry * this.bbox.width] == 0)
    {
      return false;
    }

    return true;
  }

  private boolean containsRasterVertex3D(final int[] rxy)
  {
    // A vertex outside the depth range counts as outside, whatever its pixel.
    if (rxy[2] <= 0)
    {
      return false;
    }

    final boolean isInside = containsRasterVertex2D(rxy[0], rxy[1]);
    return isInside;
  }

  /**
   * Both end points must be valid
   */
  public boolean containsEdgeWithEndPoints(final Vector3Df v0, final Vector3Df v1)
  {
    int[] r0 = projectVertexToRaster(v0);
    int[] r1 = projectVertexToRaster(v1);

    if (!containsRasterVertex3D(r0) || !containsRasterVertex3D(r1))
    {
      return false;
    }

    return containsEdge2D(r0[0], r0[1], r1[0], r1[1]);
  }

  /**
   * Skips the endpoint and depth checks. Because containsEdge2D never tests the start pixel, only
   * the end pixel and the pixels between are tested.
   */
  public boolean containsEdgeWithValidEndPoints(final Vector3Df v0, final Vector3Df v1)
  {
    int[] r0 = projectVertexToRaster(v0);
    int[] r1 = projectVertexToRaster(v1);

    return containsEdge2D(r0[0], r0[1], r1[0], r1[1]);
  }

  public boolean containsPolyline(final Vector3Df vertices[], final int vertCnt, final boolean loop)
  {
    // Only the first vertCnt entries are used. All of them must be inside the mask and depth range
    // before any edge is walked.
    assert (vertices.length >= vertCnt);

    final int rasterCoords[][] = new int[vertCnt][3];
    for (int i = 0; i < (rasterCoords.length); i++)
    {
      rasterCoords[i] = projectVertexToRaster(vertices[i]);
      if (!containsRasterVertex3D(rasterCoords[i]))
      {
        return false;
      }
    }

    for (int i = 0; i < (vertCnt - 1); i++)
    {
      if (!containsEdge2D(rasterCoords[i][0], rasterCoords[i][1], rasterCoords[i + 1][0], rasterCoords[i + 1][1]))
      {
        return false;
      }
    }

    // When loop is set, the closing edge from the last vertex back to the first must also be
    // covered.
    if (loop)
    {
      return containsEdge2D(rasterCoords[vertCnt - 1][0], rasterCoords[vertCnt - 1][1], rasterCoords[0][0], rasterCoords[0][1]);
    }

    return true;
  }

  // Walks the line between both raster points (Bresenham) and checks every pixel against the mask
  private boolean containsEdge2D(final int ix0, final int iy0, final int ix1, final int iy1)
  {
    // The start pixel is never tested; each step tests the pixel it reaches, the end pixel
    // included. Equal endpoints return true with no test. Trace for (0,0) to (3,1): dx=3, dy=-1,
    // err=2, and the walk tests (1,0), (2,1) and (3,1).
    int x0 = ix0;
    int y0 = iy0;
    final int x1 = ix1;
    final int y1 = iy1;

    final int dx = Math.abs(x1 - x0);
    final int dy = -Math.abs(y1 - y0);

    final int sx = (x0 < x1) ? 1 : -1;
    final int sy = (y0 < y1) ? 1 : -1;
    int err = dx + dy;
    int e2;

    while ((x0 != x1) || (y0 != y1))
    {
      e2 = 2 * err;

      if (e2 >= dy)
      {
        if (x0 == x1)
        {
          break;
        }
        err += dy;
        x0 += sx;
      }

      if (e2 <= dx)
      {
        if (y0 == y1)
        {
          break;
        }

        err += dx;
        y0 += sy;
      }

      if (!containsRasterVertex2D(x0, y0))
      {
        return false;
      }
    }

    return true;

  }
}
