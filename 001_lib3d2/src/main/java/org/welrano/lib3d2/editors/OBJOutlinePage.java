/*
 * Outline page that shows the editor's node tree and syncs selection both ways. createControl
 * fills the tree viewer from the editor's root and registers the page as a selection listener, and
 * dispose unregisters it. Tree selections reach the editor through fireSelectionChanged, while
 * picks in the editor arrive in selectionChanged and are set on the tree.
 */
package org.welrano.lib3d2.editors;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.model.BaseWorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

public class OBJOutlinePage extends ContentOutlinePage implements ISelectionListener{

    private EditorOBJ editor;

    public OBJOutlinePage(final EditorOBJ editor){

        this.editor=editor;
    }

    public void createControl(final Composite parent){
        super.createControl(parent);
        // Called for its side effect: it installs providers and input before the page starts
        // listening.
        getTreeViewer();
        editor.addSelectionListener(this);
    }

    public void dispose() {
        editor.removeSelectionListener(this);
    }

    protected void fireSelectionChanged(final ISelection selection) {
        if(selection instanceof IStructuredSelection){
            editor.setSelection((IStructuredSelection) selection);
        }
        super.fireSelectionChanged(selection);
    }

    protected TreeViewer getTreeViewer() {
        final TreeViewer ret=super.getTreeViewer();
        // Providers and input are set only on the first call, since later calls find a content
        // provider present.
        if(ret.getContentProvider()==null){
            ret.setContentProvider(new BaseWorkbenchContentProvider());
            ret.setLabelProvider(new WorkbenchLabelProvider());
            ret.setInput(editor.getRoot());
        }
        return ret;
    }

    public void selectionChanged(IWorkbenchPart part, final ISelection selection) {
        getTreeViewer().setSelection(selection);
    }

}
