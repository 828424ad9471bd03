/*
 * Wraps a C3DMesh and converts it into three vertex buffers, one each for points, line segments
 * and triangles, which renderInternal draws in that order. buildVboInternal walks every mesh
 * group, writing its faces, then its lines, then its points, and counts faces as it goes. clear
 * swaps in an empty mesh and asks for a rebuild, so mesh changes show up only after a rebuild. The
 * bounding box comes from the mesh, and the face count comes from the last build.
 */
package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.buffers.C3DVboBuilder;
import org.welrano.lib3d2.misc.C3DDisplayList;
import org.welrano.lib3d2.misc.C3DMesh;

public class C3DDLGeometry extends C3DDisplayList {

  /**
   * Protected so subclasses such as C3DCube can fill it; replaced wholesale by clear and in clone.
   */
  protected C3DMesh mesh;

  /**
   * Opaque caller data, cleared on dispose.
   */
  private Object userObject;

  /**
   * Face count from the last buildVboInternal; zero until the first build.
   */
  private int faces;

  protected C3DVboBuilder vertexBufferPoints = new C3DVboBuilder();
  protected C3DVboBuilder vertexBufferLines = new C3DVboBuilder();
  protected C3DVboBuilder vertexBufferTriangles = new C3DVboBuilder();

  @Override
  protected void renderInternal(GL4 gl4, C3DContext context, MatricesStack stack, IRenderer.IImmutableState state) {
    vertexBufferPoints.draw(gl4, context, state, stack, GL4.GL_POINTS);
    vertexBufferLines.draw(gl4, context, state, stack, GL4.GL_LINES);
    vertexBufferTriangles.draw(gl4, context, state, stack, GL4.GL_TRIANGLES);
  }

  public C3DDLGeometry(String name) {
    super(name);
    mesh = new C3DMesh(name);
  }

  public C3DDLGeometry(String name, float[] vertices, int[] faces, int[] lines, float[][] normals,
    int[][] textures) {
    super(name);
    mesh = new C3DMesh(name, vertices, faces, lines, normals, textures);
  }

  public C3DDLGeometry(C3DMesh.Group g) {
    super(g.getName());
    mesh = new C3DMesh(g);
  }

  @Override
  protected void buildVboInternal() {
    // Reset so a rebuild does not add to the previous count.
    faces = 0;

    // All three buffers stay in update mode for the whole walk and are closed together at the end.
    vertexBufferPoints.beginUpdate();
    vertexBufferLines.beginUpdate();
    {
      vertexBufferTriangles.beginUpdate();
      {
        for (C3DMesh.Group g : mesh.getGroups()) {
          final int lastFace = g.getLastFace();
          // Faces of a group occupy the half-open range from getFirstFace up to getLastFace.
          for (int faceId = g.getFirstFace(); faceId < lastFace; faceId++) {
            faces++;

            // Use the tessellated vertices for concave faces
            final boolean concave = mesh.isConcave(faceId);

            // Get vertex storage
            int[] ibo = concave ? mesh.getConcaveFaceVertices(faceId) : mesh.getFaceVertices(faceId);

            // Get normal indices, if any
            int[] ni = mesh.getFaceNormal(faceId);

            // Get texture indices, if any
            int[] ti = mesh.getFaceTexture(faceId);

            C3DVboBuilder vbo = vertexBufferTriangles;

            // Concave faces already come tessellated, and faces of three or fewer vertices need no
            // split. Four vertices become two triangles as a quad, and five or more are fanned
            // from the first vertex.
            if (concave || ibo.length <= 3) {
              vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.NONE);
            } else if (ibo.length == 4) {
              vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUADS);
            } else {
              vbo.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.TRIANGLE_FAN);
            }

            // Normal and texture coordinates are pushed before each vertex
            for (int vnt = 0; vnt < ibo.length; vnt++) {
              // In a tessellated face the slot in ibo differs from the face-corner index that
              // normals and texture coordinates use, so the slot is mapped back to its original
              // corner.
              int nt = concave ? mesh.mapTess2StdIndex(faceId, vnt) : vnt;

              if (ni != null) {
                // Normals are stored as flat xyz triples, so normal k starts at offset k * 3.
                vbo.normal(mesh.getNormals(), ni[nt] * 3);
              }

              if (ti != null) {
                // Texture coordinates use a stride of three whatever their dimension; only the
                // count read, 1, 2 or 3, changes, and any other dimension pushes no texcoord.
                switch (mesh.getTextureDimension(ti[nt])) {
                  case 1:
                    vbo.texcoord(mesh.getTextures(), ti[nt] * 3, 1);
                    break;
                  case 2:
                    vbo.texcoord(mesh.getTextures(), ti[nt] * 3, 2);
                    break;
                  case 3:
                    vbo.texcoord(mesh.getTextures(), ti[nt] * 3, 3);
                    break;
                }
              }

              // Positions are flat xyz triples, so vertex ibo[vnt] starts at ibo[vnt] * 3, e.g.
              // vertex 5 at offset 15.
              vbo.vertex(mesh.getVertices(), ibo[vnt] * 3);
            }
            ni = null;
            ti = null;
            ibo = null;
          }

          // Get last vertex line
          final int lastLine = g.getLastLine();
          if (lastLine > g.getFirstLine()) {
            // Line vertex lists are appended back to back and drawn as GL_LINES, so each
            // consecutive pair of vertices makes one segment.
            for (int lineId = g.getFirstLine(); lineId < lastLine; lineId++) {
              // Get vertex storage
              int[] ibo = mesh.getLineVertices(lineId);

              // Get texture indices, if any
              int[] ti = mesh.getLineTexture(lineId);

              // Texture coordinates and vertices are pushed alternately
              for (int vt = 0; vt < ibo.length; vt++) {
                if (ti != null) {
                  switch (mesh.getTextureDimension(ti[vt])) {
                    case 1:
                      vertexBufferLines.texcoord(mesh.getTextures(), ti[vt] * 3, 1);
                      break;
                    case 2:
                      vertexBufferLines.texcoord(mesh.getTextures(), ti[vt] * 3, 2);
                      break;
                    case 3:
                      vertexBufferLines.texcoord(mesh.getTextures(), ti[vt] * 3, 3);
                      break;
                  }
                }
                vertexBufferLines.vertex(mesh.getVertices(), ibo[vt] * 3);
              }
              ti = null;
              ibo = null;
            }
          }

          // Get last point
          final int lastPoint = g.getLastPoint();
          if (lastPoint > g.getFirstPoint()) {
            for (int pointId = g.getFirstPoint(); pointId < lastPoint; pointId++) {
              // Each point adds a single vertex, drawn as GL_POINTS.
              vertexBufferPoints.vertex(mesh.getVertices(), mesh.getPointVertex(pointId) * 3);
            }
          }
        }
      }
    }
    vertexBufferPoints.endUpdate();
    vertexBufferLines.endUpdate();
    vertexBufferTriangles.endUpdate();
  }

  @Override
  public int getFaceCount() {
    return faces;
  }

  protected void clear() {
    // The fresh mesh takes this geometry's name, and rebuildVBO makes the empty mesh take effect.
    mesh = new C3DMesh(getName());
    rebuildVBO();
  }

  public Object getUserObject() {
    return userObject;
  }

  public void setUserObject(Object obj) {
    userObject = obj;
  }

  @Override
  public void disposeInternal(GL4 gl) {
    // Drops the user object along with the GPU buffers.
    setUserObject(null);
    vertexBufferPoints.dispose(gl);
    vertexBufferLines.dispose(gl);
    vertexBufferTriangles.dispose(gl);
  }

  @Override
  public C3DBoundingBox getLocalBoundingBox() {
    // Comes from the mesh rather than from the built buffers.
    return mesh.getLocalBoundingBox();
  }

  public String toString() {
    return getName();
  }

  /**
   * Copies only the mesh and name into a new instance made with the no-arg constructor, or with the
   * name constructor for this class itself. On any failure, such as a subclass without a no-arg
   * constructor, it returns this rather than a copy.
   */
  protected Object clone() {
    try {
      C3DDLGeometry dup = getClass() == C3DDLGeometry.class ? new C3DDLGeometry(getName())
          : (C3DDLGeometry) getClass().newInstance();
      dup.mesh = new C3DMesh(mesh);
      // Runs after construction so the copy carries this instance's name even when a no-arg
      // constructor set another.
      dup.setName(getName());
      return dup;
    } catch (Throwable t) {
    }
    return this;
  }

  public C3DMesh getMesh() {
    return mesh;
  }
}
