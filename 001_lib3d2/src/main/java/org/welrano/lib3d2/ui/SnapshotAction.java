/*
 * Adds a snapshot command to the 3D view that asks for an image file and writes the current
 * context's content at a chosen pixel size. run() passes this object to the save dialog, so
 * createContents builds an options group inside it with width and height fields and a preset
 * combo. The two inner controllers keep each other in sync through the outer fields. A dispose
 * listener copies the final size into settings and the preset into sizeStorage. Only a save that
 * yields a file commits sizeStorage to the static session slot that seeds the next dialog.
 */
package org.welrano.lib3d2.ui;

import java.io.File;

import org.welrano.io.FileFormats;
import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.I18N;
import org.welrano.math.Vector2Df;
import org.welrano.swt.ImageRegistry;
import org.welrano.ui.DefaultSelectionListener;
import org.welrano.ui.FileSaveDialogs;
import org.welrano.ui.ICompositeExtension;
import org.welrano.ui.InputVerifiers;
import org.welrano.ui.Managed;
import org.welrano.util.TextUtilities;
import org.welrano.video.StillFrameStreamSink;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class SnapshotAction extends Action implements ICompositeExtension {
    
    /**
     * Index 0 means the viewport's own size and index 1 a custom size; every later entry must read
     * width, 'x', height, because setFromComboController splits it on 'x' and findResolution
     * compares typed sizes against this exact text.
     */
    static final String[] SIZES = new String[] {
            I18N.CURRENT_VIEWPORT.value(), 
            I18N.CUSTOM.value(), 
            "500x400",
            "800x600",
            "1080x720"
        };    
    
    private final RenderModeActions rma;
    
    /**
     * Handed to saveContent by run(); its size field is filled by the dispose listener from the
     * width and height fields.
     */
    C3DContext.SnapshotSettings settings = new C3DContext.SnapshotSettings();
    
    public SnapshotAction(RenderModeActions rma) {
        super(I18N.SAVE_SNAPSHOT_.value());
        this.rma = rma;
        setActionDefinitionId("org.welrano.lib3d2.action.snapshot");
        setToolTipText(I18N.SAVE_SNAPHSOT_OF_VIEW.value());
        setImageDescriptor(ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/snapshot.png"));
    }
    
    @Override
    public void run() {
        final C3DContext ctx = rma.getC3DContext();
        if (ctx == null) return;
        
        final File file = FileSaveDialogs.saveAs(
                rma.getShell(),
                "view3d.capture.path",
                null,
                ctx.getCamera().getPrettyName(),
                I18N.SAVE_SNAPSHOT_OF_VIEW_AS.value(),
                new FileFormats(StillFrameStreamSink.getPixmapExtensions()),
                this);
        // Only when the dialog yields a file are the content saved and the size choice committed,
        // so otherwise the remembered state stays as it was.
        if (file != null) {
            ctx.saveContent(file, settings);
            sizeStorage.commitToStorage();
        }
    }
    
    TextSizeController textSizeController = null;
    ComboSizeController comboSizeController = null;
    SizeStorage sizeStorage = null;
    
    @Override
    public void createContents(Composite parent) {

        final C3DContext ctx = rma.getC3DContext();
        final Group group = createOptionsGroup(parent);      
        
        // The text fields are created before the combo so they take the grid cells after the size
        // label; no text is set yet, so their modify listener cannot fire before
        // comboSizeController exists.
        textSizeController = new TextSizeController(group, ctx);
        
        final Vector2Df actual = ctx.getSize().getGL();
        // sizeStorage must exist before the combo is built, since setupSizeCombo selects its
        // stored index; the GL viewport size, truncated to whole pixels, is the default for a
        // first invocation.
        sizeStorage = SizeStorage.getFromStorage(new Point((int)actual.x(),(int)actual.y()));
        comboSizeController = new ComboSizeController(group);
        
        
        // Must run after both controllers exist: it reads the combo selection and writes the
        // fields, which fires the modify listener that updates the combo.
        textSizeController.setFromComboController();
        
        group.setLayoutData(new GridData(SWT.FILL, SWT.DEFAULT, true, false));

        group.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e) {
                // A parse failure, such as an empty field, is swallowed; settings then keep their
                // previous size and the selection is not stored.
                try {
                    settings.size = textSizeController.getSize();
                    
                    sizeStorage.setSelection(comboSizeController.getSelected());
                    // For the viewport preset the typed size is kept, because commitToStorage
                    // turns index 0 into custom and reopens with these numbers.
                    if (sizeStorage.getSelection() == 0) {
                        sizeStorage.setResolution(textSizeController.getSize());
                    }
                } catch (Throwable th) {}
            }
        });
    }

    private Group createOptionsGroup(Composite parent) {
        final Group group = new Group(parent, SWT.NONE);
        group.setText(I18N.OPTIONS.value());
        
        group.setLayout(new GridLayout(4, true));

        new Label(group, SWT.NONE).setText(I18N.SIZE.value());

        return group;
    }


    /**
     * Stores the resolution state.
     * <p>Allows remembering resolution settings from last invocation of the action.
     * 
     */
    private static class SizeStorage {
        private int selection;
        private Point resolution;
        
        /**
         * Shared by all instances; holds the state of the last committed save and is null until
         * the first one.
         */
        private static SizeStorage SESSION;
        
        private SizeStorage(int selection, Point resolution) {
            this.selection = selection;
            this.resolution = resolution;
        }
        
        /**
         * Returns a fresh copy, so edits made while the dialog is open reach SESSION only through
         * commitToStorage; with no session it starts on the viewport preset with the given size.
         */
        public static SizeStorage getFromStorage(Point currentResolution) {
            if (SESSION == null) {
                return new SizeStorage(0,currentResolution);
            } else {
                return new SizeStorage(SESSION.selection,SESSION.resolution);
            }
        }
        
        public void commitToStorage() {
            // Viewport and custom are both stored as custom (index 1) with the resolution, while
            // presets keep their index; e.g. a viewport of 1024x700 saved under index 0 reopens as
            // custom 1024x700 even if the viewport has since changed.
            switch (getSelection()) {
            case 0:
            case 1:{
                SESSION = new SizeStorage(1,getResolution());
            }break;
            
            default:{
                SESSION = new SizeStorage(getSelection(),getResolution());
            }break;
            }
        }

        /**
         * @return the selection
         */
        public int getSelection() {
            return selection;
        }

        /**
         * @param selection the selection to set
         */
        public void setSelection(int selection) {
            this.selection = selection;
        }

        /**
         * @return the resolution
         */
        public Point getResolution() {
            return resolution;
        }

        /**
         * @param resolution the resolution to set
         */
        public void setResolution(Point resolution) {
            this.resolution = resolution;
        }
    }
    
    
    private class ComboSizeController {
        
        public ComboSizeController(Group group) {
            setupSizeCombo(group);
        }
        
        private Managed<Combo> sizesUI = new Managed<Combo>();

        private void setupSizeCombo(final Group group) {
            // Read-only, so the selection index always maps to an entry of SIZES; picking an entry
            // rewrites the fields through setFromComboController.
            sizesUI.set(new Combo(group, SWT.READ_ONLY));
            sizesUI.get().setItems(SIZES);
            sizesUI.addSelectionListener(new DefaultSelectionListener() {
                @Override
                public void widgetSelected(SelectionEvent e) {
                    textSizeController.setFromComboController();
                } 
            });
            sizesUI.get().select(sizeStorage.getSelection());
            sizesUI.get().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        }
        
        public int getSelected() {
            return sizesUI.get().getSelectionIndex();
        }
        
        public void setSelected(int index) {
            if (getSelected() != index) {
                sizesUI.get().select(index);
            }
        }        
    }
    
    private class TextSizeController {

        TextSizeController(Group group, C3DContext context) {
            setupSizeFields(group,context);
        }
        
        private Managed<Text> heightUI = new Managed<Text>();
        private Managed<Text> widthUI = new Managed<Text>();

        private void setupSizeFields(Group group, C3DContext context) {

            widthUI.set(new Text(group, SWT.BORDER));
            heightUI.set(new Text(group, SWT.BORDER));

            widthUI.get().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            heightUI.get().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

            widthUI.addVerifyListener(InputVerifiers.TEXT_INTEGER_POSITIVE);
            heightUI.addVerifyListener(InputVerifiers.TEXT_INTEGER_POSITIVE);
            
            widthUI.get().addModifyListener(m);
            heightUI.get().addModifyListener(m);
            
        }
        
        private ModifyListener m = new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent arg0) {
                // Maps the typed size back to a combo entry, and while custom is selected the
                // typed size becomes the remembered resolution; any failure, such as an empty
                // field that getSize cannot parse, falls back to custom.
                try {
                    final Point size = getSize();
                    final int newIndex = findResolution(size);
                    comboSizeController.setSelected(newIndex);
                    if (comboSizeController.getSelected() == 1) {
                        sizeStorage.setResolution(size);
                    }
                } catch (Throwable th) {
                    comboSizeController.setSelected(1);
                }
            }
            
            // Preset strings are checked first, so a viewport of exactly 800x600 lands on the
            // 800x600 entry rather than index 0; e.g. 640x480 with custom selected matches nothing
            // and returns 1.
            private int findResolution(Point size) {
                final String wxh = Integer.toString(size.x) + "x" + Integer.toString(size.y);
                for (int i = 0; i < SIZES.length; ++i) {
                    if (wxh.equals(SIZES[i])) {
                        return i;
                    }
                }
                if (isCurrentViewportSelectedAndMatches(size)) {
                    return 0;
                }
                return 1;
            }
            
            private boolean isCurrentViewportSelectedAndMatches(Point size) {
                final Vector2Df actual = rma.getC3DContext().getSize().getGL();
                if (comboSizeController.getSelected() == 0 && size.x == (int)actual.x() && size.y == (int)actual.y()) {
                    return true;
                } else {
                    return false;
                }
            }
        };

        public Point getSize() {
            return new Point(
                    Integer.parseInt(widthUI.get().getText()),
                    Integer.parseInt(heightUI.get().getText())
                );
        }
        
        /**
         * Index 0 uses the live GL viewport size, index 1 the stored resolution and any other
         * index parses its SIZES text, e.g. 1080x720 gives width 1080 and height 720.
         */
        public void setFromComboController() {
            final int selected = comboSizeController.getSelected();
            if (selected == 0) {
                final Vector2Df wxh = rma.getC3DContext().getSize().getGL();
                setSize((int)wxh.y(),(int)wxh.x());
            } else if (selected == 1){
                final Point computed = sizeStorage.getResolution();
                setSize(computed.y,computed.x);
            } else {
                final String[] wxh = TextUtilities.split(SIZES[selected],'x');
                setSize(Integer.parseInt(wxh[1]),Integer.parseInt(wxh[0]));
            }
        }
        
        /**
         * Parameters are height then width. The height is written with the listener detached, so
         * the half-updated pair cannot switch the combo to custom or overwrite the stored
         * resolution; writing the width then fires the listener once with the complete size. E.g.
         * going from 500x400 to 800x600 never shows 500x600 to the listener.
         */
        public void setSize(int height, int width) {
            heightUI.get().removeModifyListener(m); // prevent from changing combo bar while editing
            try {
                heightUI.get().setText(Integer.toString(height));
            } finally {
                heightUI.get().addModifyListener(m);
            }
            widthUI.get().setText(Integer.toString(width));
        }
        
    }
}
