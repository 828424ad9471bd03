package org.welrano.lib3d2;

import java.io.File;
import java.io.IOException;
import java.util.stream.Stream;

import org.welrano.lib3d2.leaf.C3DDLGeometry;
import org.welrano.lib3d2.misc.C3DMesh;
import org.welrano.lib3d2.obj.C3DObject;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * The application "shell": shows the OBJ file named by the first argument in a {@link C3DShell}
 * and ends when the shell is closed. A missing or unreadable file is logged and ends with exit
 * code 1.
 */
public class C3DShellApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		if (args.length == 0) {
			Activator.getDefault().log.severe("No OBJ file given: start.sh shell FILE.obj");
			return 1;
		}
		C3DShell shell;
		try {
			shell = open(new File(args[0]));
		} catch (IOException e) {
			Activator.getDefault().log.severe("Cannot read OBJ file: " + e.getMessage());
			return 1;
		}
		shell.run(args);
		return EXIT_OK;
	}

	/**
	 * Reads the file as the OBJ editor does, one geometry leaf per group under a node named after
	 * the file, and builds a shell on it with the model framed; the shell is not shown yet.
	 */
	public static C3DShell open(File file) throws IOException {
		C3DObject obj = new C3DObject(file);
		C3DINode node = new C3DINode(file.getName());
		for (C3DMesh.Group group : obj.getMesh().getGroups())
			node.add(new C3DDLGeometry(group));
		C3DShell shell = new C3DShell(node);
		shell.setSize(800, 600);
		// The group leaves are the view's objects, as in the OBJ editor, so Frame all frames them.
		shell.getCanvas().getC3DContext().addObjects(Stream.of(node.getChildren()).map(C3DLeaf.class::cast).toList());
		shell.getCanvas().getRenderModeActions().getFrameActions().frameAll();
		return shell;
	}

	@Override
	public void stop() {
	}
}
