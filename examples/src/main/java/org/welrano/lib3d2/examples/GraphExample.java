package org.welrano.lib3d2.examples;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.welrano.graph.IGMEdge;
import org.welrano.graph.IGMNode;
import org.welrano.graph.IGraphModel;
import org.welrano.graph.IGraphModelListener;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.graph.C3DGraphViewer;
import org.welrano.lib3d2.state.C3DCameras;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The application "graph": shows the tree of the folder named by the first argument (by default
 * the working folder) in a {@link C3DGraphViewer}, two levels deep, with folders and files as
 * nodes and containment as edges. It ends when the shell is closed.
 */
public class GraphExample implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
		File folder = new File(args.length > 0 ? args[0] : ".").getAbsoluteFile();
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setText(folder.getPath());
		shell.setLayout(new FillLayout());
		C3DGraphViewer viewer = new C3DGraphViewer(shell);
		shell.addDisposeListener(e -> viewer.dispose());
		// the viewer reads the model itself; JFace only asks that a content provider is set
		viewer.setContentProvider(new IContentProvider() {
		});
		// the graph is laid out in the x-y plane: it is seen from the front
		C3DContext ctx = viewer.getCanvas().getC3DContext();
		ctx.setCamera(ctx.getPreferences().getCameras().get(C3DCameras.Defaults.Front.name()));
		viewer.setInput(new FolderGraph(folder));
		shell.setSize(1000, 700);
		shell.open();
		// framing needs the canvas at its size
		viewer.frameAllNodes();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
		return EXIT_OK;
	}

	@Override
	public void stop() {
	}

	/** A folder or file, labelled with its name */
	static class Node implements IGMNode {
		final String name;

		Node(String name) {
			this.name = name;
		}

		public boolean hasGraphLabel() {
			return true;
		}

		public String getGraphLabel() {
			return name;
		}

		public GraphLabelPosition getGraphLabelPosition() {
			return GraphLabelPosition.CENTER_LEFT_SPC;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	record Edge(IGMNode getGMSource, IGMNode getGMTarget) implements IGMEdge {
	}

	/**
	 * A folder's tree as a flat graph: every node is a root of the hierarchy, and an edge runs from
	 * each folder to each entry in it. It is read once and never changes, so listeners are not kept.
	 */
	static class FolderGraph implements IGraphModel {
		final List<IGMNode> nodes = new ArrayList<>();
		final List<IGMEdge> edges = new ArrayList<>();

		FolderGraph(File folder) {
			add(folder, 2);
		}

		/** Adds the node of file and, depth levels down, those of its entries in name order */
		private Node add(File file, int depth) {
			Node node = new Node(file.getName().isEmpty() ? file.getPath() : file.getName());
			nodes.add(node);
			File[] entries = depth > 0 ? file.listFiles() : null;
			if (entries != null) {
				Arrays.sort(entries);
				for (File entry : entries)
					edges.add(new Edge(node, add(entry, depth - 1)));
			}
			return node;
		}

		public IGMNode[] getGMNodes() {
			return nodes.toArray(new IGMNode[0]);
		}

		public IGMEdge[] getGMEdges() {
			return edges.toArray(new IGMEdge[0]);
		}

		public IGMNode[] getGMRootNodes() {
			return getGMNodes();
		}

		public IGMNode[] getGMChildren(IGMNode node) {
			return new IGMNode[0];
		}

		public IGMNode getGMParent(IGMNode node) {
			return null;
		}

		public IGMNode getGMRoot(IGMNode node) {
			return node;
		}

		public boolean isLeaf(IGMNode node) {
			return true;
		}

		public void addGraphModelListener(IGraphModelListener listener) {
		}

		public void removeGraphModelListener(IGraphModelListener listener) {
		}
	}
}
