package org.welrano.lib3d2.editors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.Path;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.junit.Test;
import org.welrano.lib3d2.buffers.C3DVboBuilder;
import org.welrano.lib3d2.leaf.C3DDLGeometry;
import org.welrano.lib3d2.misc.C3DMesh;
import org.welrano.lib3d2.obj.C3DOBJParser;
import org.welrano.lib3d2.obj.C3DObject;

/**
 * Opening an OBJ file in the 3D editor: the model read by deserializeModel, one leaf per group as
 * createPartControl builds them, the outline's view of them, and the parser paths beneath.
 */
public class EditorOBJTest {

	/** Reads text as the editor reads a workspace file; only the file's location is answered. */
	private static EditorOBJ open(final String obj) throws IOException {
		final File f = File.createTempFile("model", ".obj");
		f.deleteOnExit();
		Files.writeString(f.toPath(), obj);
		return openFile(f);
	}

	private static EditorOBJ openFile(final File f) throws IOException {
		final IFile file = (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
				(proxy, m, args) -> m.getName().equals("getLocation") ? new Path(f.getAbsolutePath()) : null);
		final EditorOBJ editor = new EditorOBJ();
		editor.deserializeModel(file, null);
		return editor;
	}

	@Test
	public void objFileOpensAsOneLeafPerGroupListedInTheOutline() throws IOException {
		final EditorOBJ editor = open("v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0 0 1\nv 1 0 1\nvn 0 0 1\n"
				+ "g top\nf 1//1 2//1 3//1\nf 1//1 3//1 4//1\n"
				// the second group has no normals, a continued line (with a trailing blank) and a
				// relative index
				+ "g side\nf 1 2 \\ \n 6 5\nf 5 6 -4\n");
		for (final C3DMesh.Group group : editor.obj3d.getMesh().getGroups())
			editor.getRoot().add(new C3DDLGeometry(group));

		final Object[] leaves = new BaseWorkbenchContentProvider().getElements(editor.getRoot());
		final List<String> labels = new ArrayList<>();
		for (final Object leaf : leaves) {
			final String label = Adapters.adapt(leaf, IWorkbenchAdapter.class).getLabel(leaf);
			labels.add(label);
			final C3DMesh mesh = ((C3DDLGeometry) leaf).getMesh();
			// top: corners 1,2,3,4 with normals; side: corners 1,2,6,5,3 without
			assertEquals(2, mesh.getNumFaces());
			assertEquals(label.equals("top") ? 4 : 5, mesh.getNumVertices());
			assertEquals(label.equals("top"), mesh.getFaceNormal(2) != null);
		}
		assertEquals(List.of("side", "top"), labels);
	}

	@Test
	public void pointsAndLinesDrawTheVerticesTheyName() throws IOException {
		final List<Float> points = new ArrayList<>(), lines = new ArrayList<>();
		// p and l with absolute and relative indices; the last line continues at the end of file
		new C3DObject("pl", new BufferedReader(new StringReader("v 1 0 0\nv 2 0 0\nv 3 0 0\np -1 1\nl 2 -1 \\"))) {
			{
				vertexBufferPoints = recorder(points);
				vertexBufferLines = recorder(lines);
				buildVboInternal();
			}
		};
		assertEquals(List.of(3f, 1f), points);
		assertEquals(List.of(2f, 3f), lines);
	}

	/** Records the x of every vertex drawn. */
	private static C3DVboBuilder recorder(final List<Float> xs) {
		return new C3DVboBuilder() {
			@Override
			public void vertex(final float[] p, final int offset) {
				xs.add(p[offset]);
			}
		};
	}

	@Test
	public void unknownStatementsAreSkippedAndAMissingFileFails() throws IOException {
		final C3DMesh mesh = C3DOBJParser.parse("m", new BufferedReader(new StringReader(
				"# comment\nmtllib m.mtl\no thing\ns off\nvp 0.5\ncstype bezier\nv 0 0 0\nv 1 0 0\nv 0 1 0\nf\nf 1 2 3 # tri\n")));
		assertEquals(1, mesh.getNumFaces());
		assertArrayEquals(new int[] { 1, 2, 3 }, mesh.getFaceVertices(1));
		try {
			openFile(new File("/nonexistent/model.obj"));
			fail();
		} catch (final IOException expected) {
		}
	}
}
