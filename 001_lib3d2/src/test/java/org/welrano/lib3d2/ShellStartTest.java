package org.welrano.lib3d2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.welrano.lib3d2.leaf.C3DDLGeometry;
import org.welrano.math.Vector3D;

/**
 * The start of the application "shell" on an OBJ file, up to the event loop. Needs an X display
 * (Xvfb).
 */
public class ShellStartTest {

	@Test
	public void objFileHangsOneLeafPerGroupUnderTheSceneRoot() throws Exception {
		File f = File.createTempFile("model", ".obj");
		f.deleteOnExit();
		Files.writeString(f.toPath(), "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 0 1\ng top\nf 1 2 3\ng side\nf 1 2 4\nf 2 3 4\n");
		C3DShell shell = C3DShellApplication.open(f);
		try {
			C3DNode[] nodes = shell.getScene().getSceneRoot().getChildren();
			assertEquals(1, nodes.length);
			assertEquals(f.getName(), shell.getText());
			List<String> leaves = new ArrayList<>();
			for (C3DNode leaf : ((C3DINode) nodes[0]).getChildren())
				leaves.add(leaf.getName() + ":" + ((C3DDLGeometry) leaf).getMesh().getNumFaces());
			// the mesh lists its newest group first
			assertEquals(List.of("side:2", "top:1"), leaves);
			// Frame all, as at the start and again from the toolbar, puts the camera within a few
			// model diagonals (sqrt 3) of the model's centre
			shell.getCanvas().getRenderModeActions().getFrameActions().frameAll(false);
			double distance = shell.getCanvas().getC3DContext().getCamera().getTranslateWC().distance(new Vector3D(0.5, 0.5, 0.5));
			assertTrue("camera at " + distance, distance < 5 * Math.sqrt(3));
		} finally {
			shell.dispose();
		}
	}
}
