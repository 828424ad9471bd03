/*
 * Read-only editor that shows an OBJ file as a 3D view, with a selection shared with an outline
 * page. deserializeModel loads the file into obj3d, and createPartControl then builds one geometry
 * leaf per mesh group under root, adds root to a new scene and opens an onscreen canvas on it. A
 * mouse press in the canvas picks the nearest group leaf along the view ray, updates the selection
 * set, notifies the registered selection listeners and pushes the set into the view. The outline
 * page uses root as its tree input and calls setSelection in the other direction, which keeps only
 * leaf entries.
 */
package org.welrano.lib3d2.editors;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.stream.Stream;

import org.welrano.collections.CollectionUtilities;
import org.welrano.collections.IdentityHashSet;
import org.welrano.editors.AbstractFileEditorRO;
import org.welrano.io.WorkspaceResources;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DINode;
import org.welrano.lib3d2.C3DIntersection;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.C3DNode;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.IC3DObject;
import org.welrano.lib3d2.C3DPickRay;
import org.welrano.lib3d2.C3DScene;
import org.welrano.lib3d2.leaf.C3DDLGeometry;
import org.welrano.lib3d2.misc.C3DMesh;
import org.welrano.lib3d2.obj.C3DObject;
import org.welrano.lib3d2.ui.RenderModeActions;
import org.welrano.math.Vector3D;
import org.welrano.threads.Exec;
import org.welrano.ui.IEditObjectsChangedListener;
import org.welrano.ui.Managed;
import org.welrano.ui.hid.UIVector;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;

@SuppressWarnings("UnusedDeclaration")
public class EditorOBJ extends AbstractFileEditorRO  {

    /**
     * Holds the top composite created in createPartControl; the canvas is laid out inside it.
     */
    private final Managed<Composite> contentUI=new Managed<>();
    private OBJOutlinePage outlinePage;
    /**
     * Parent of all group leaves; the scene and the outline tree share this node, so tree items
     * are the same leaves that picking selects.
     */
    private C3DINode root=new C3DINode("root");

    C3DScene scene;
    final Managed<C3DOnscreen> canvasUI=new Managed<>();
    C3DObject obj3d;

    /**
     * Identity-based, so each leaf object is tracked once regardless of equals.
     */
    IdentityHashSet<C3DLeaf> selection = new IdentityHashSet<>();
    /**
     * Notified after each mouse pick with the current selection; the outline page joins once its
     * control is created.
     */
    ListenerList<ISelectionListener> listeners = new ListenerList<>();


    @Override
    public void deserializeModel(final IFile file, final IProgressMonitor monitor) throws IOException {
        // Only loads the model; nothing visual is built until createPartControl.
        obj3d = new C3DObject(WorkspaceResources.toFile(file));
    }

    @Override
    public void createPartControl(final Composite parent) {
        // Without a loaded model no controls are created.
        if(obj3d==null) return;
        contentUI.set(new Composite(parent,SWT.NONE));
        contentUI.get().setLayout(new GridLayout());
        for(C3DMesh.Group group : obj3d.getMesh().getGroups()){
            // One leaf per mesh group, so groups are the unit of picking and selection.
            root.add(new C3DDLGeometry(group));
        }
        // The menus of a default view (settings, visibility, bookmarks); without VIEWPORT the toolbar
        // keeps Frame selection, and without view flags every group leaf stays visible.
        scene = new C3DScene(Stream.of(C3DContext.DEFAULT_FLAGS).filter(f -> f != C3DContext.Flag.VIEWPORT && f != C3DContext.Flag.ENABLE_VIEW_FLAGS).toArray(C3DContext.Flag[]::new));
        scene.createUnits();
        scene.getSceneRoot().add(root);

        canvasUI.set(new C3DOnscreen(contentUI.get(),SWT.NONE,scene));
        canvasUI.get().setLayoutData(new GridData(GridData.FILL_BOTH));
        RenderModeActions.createToolbar(getSite(), canvasUI.get());
        // The group leaves are the view's objects: Frame all and Frame selection frame them.
        canvasUI.get().getC3DContext().addObjects(Stream.of(root.getChildren()).map(C3DLeaf.class::cast).toList());
        // Frames every group leaf so the whole model is visible at start.
        canvasUI.get().getRenderModeActions().getFrameActions().frameAll();
        // Only mouseDown acts; the other two handlers are empty.
        canvasUI.addMouseListener(new MouseListener() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
            }
            @Override
            public void mouseDown(MouseEvent e) {
                // The hit is the group leaf whose faces the view ray under the cursor meets first.
                final Set<C3DLeaf> hits=new IdentityHashSet<>();
                final C3DPickRay ray=new C3DPickRay();
                canvasUI.get().getC3DContext().getViewRay(UIVector.fromSWT(e.x,e.y),ray._getOrigin(),ray._getDirection());
                // Starts at the largest double so the first intersection found always becomes the
                // nearest.
                double nearest=Double.MAX_VALUE;
                for(C3DNode node : root.getChildren()){
                    final C3DMesh mesh=((C3DDLGeometry) node).getMesh();
                    final Vector3D[] isects=new Vector3D[mesh.getNumFaces()];
                    // Only the first n entries of isects are read, where n is the count returned
                    // by getIntersections.
                    for(int i=C3DIntersection.getIntersections(mesh,ray,isects)-1;i>=0;i--){
                        final double distance=isects[i].distance(ray._getOrigin());
                        if(distance<nearest){
                            nearest=distance;
                            // Clearing before each add keeps at most one leaf in hits, the group
                            // with the closest hit so far; hits at 5.0 in one group and 3.0 in a
                            // later one leave only the later group.
                            hits.clear();
                            hits.add((C3DLeaf) node);
                        }
                    }
                }
                // A press that hits nothing leaves the selection unchanged, even without a
                // modifier key.
                if(hits.isEmpty()) return;
                // Ctrl toggles the hit leaf, Shift adds it, and a plain press replaces the
                // selection with it.
                if((e.stateMask&SWT.CTRL)!=0){
                    for(C3DLeaf hit: hits){
                        if(selection.contains(hit)){
                            selection.remove(hit);
                        } else {
                            selection.add(hit);
                       }
                    }
                } else if((e.stateMask&SWT.SHIFT)!=0){
                    CollectionUtilities.addAll(selection,hits);
                } else {
                    selection.clear();
                    CollectionUtilities.addAll(selection,hits);
                }
                // The snapshot is built once and shared by all listeners.
                final IStructuredSelection list1 = new StructuredSelection(selection.toArray());
                listeners.forEach(l -> l.selectionChanged(EditorOBJ.this,list1));
                filterAndRedraw();
            }
            @Override
            public void mouseUp(MouseEvent e) {

            }
        });
    }

    /**
     * Entries that are not C3DLeaf are dropped; listeners are not notified here, only the view is
     * updated.
     */
    void setSelection(IStructuredSelection sel){
        selection.clear();
        for(Object o : sel){
            if(o instanceof C3DLeaf) selection.add((C3DLeaf) o);
        }
        filterAndRedraw();
    }

    void filterAndRedraw(){
        // The view shows the editor's selection; the redraw is asynchronous, so the mouse
        // handler does not wait for rendering.
        canvasUI.get().getC3DContext().setSelection(new ArrayList<IC3DObject>(selection), null, null, null, IEditObjectsChangedListener.EditObjectMode.NONE);
        canvasUI.get().doRedraw(Exec.ASYNC);
    }

    @Override
    public void setFocus() {
        canvasUI.get().setFocus();
    }

    @Override
    public <T> T getAdapter(Class<T> adapter) {
        // The outline page is created on the first request and reused afterwards.
        if(IContentOutlinePage.class.equals(adapter)){
            if(outlinePage==null){
                outlinePage =new OBJOutlinePage(this);
            }
            return (T)outlinePage;
        }
        return super.getAdapter(adapter);
    }

    /**
     * Package-private so the outline page can use root as its tree input.
     */
    C3DINode getRoot() {
        return root;
    }

    public void addSelectionListener(ISelectionListener selectionListener){
        listeners.add(selectionListener);
    }
    public void removeSelectionListener(ISelectionListener selectionListener){
        listeners.remove(selectionListener);
    }

}
