/*
 * Builds the viewport's bookmarks dropdown and its Eclipse actions: home, one action per bookmark,
 * new bookmark, edit bookmarks and snapshot. Per-bookmark actions are cached by name in
 * bookmark2action. getAllBookmarks compares the context's current bookmark collection with the
 * last one seen and, on any change, unregisters and drops every cached action. fixBookmarkCommands
 * re-registers home and up to ten user bookmarks as keyboard commands once both a site and a
 * context exist. It runs from the constructor, menu filling, bookmark creation, get, setup and
 * redraw. Every context lookup goes through rma.getC3DContext(), and most entry points return
 * quietly when it yields null.
 */
package org.welrano.lib3d2.ui;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.IUpdater;
import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.I18N;
import org.welrano.lib3d2.preferences.C3DDefaultPreferences;
import org.welrano.lib3d2.preferences.IC3DPreferencesCallback;
import org.welrano.lib3d2.preferences.View3DBookmarksPage;
import org.welrano.lib3d2.state.C3DBookmarks.Bookmark;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.lib3d2.state.C3DCameras.Camera;
import org.welrano.swt.ImageRegistry;
import org.welrano.threads.Exec;
import org.welrano.ui.DropdownMenuAction;
import org.welrano.ui.MenuCreator;
import org.welrano.ui.SiteUtilities;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchPartSite;

public class BookmarkMenu implements IUpdater {
    /**
     * Gets its menu contents from bookmarksMenu, which is attached in the constructor.
     */
    DropdownMenuAction bookmarksDropDown;
    IAction newBookmarkAction;
    IAction homeAction = new HomeAction();
    /**
     * getPreferences falls back to a default preferences object keyed "_bookmarks" when no context
     * exists yet. That object is created on first need and reused on later calls.
     */
    IAction editBookmarks = new RenderModeActions.ShowPrefsAction(I18N.EDIT_BOOKMARKS_.value(), "org.welrano.lib3d2.preferences.view3DBookmarksPage") {
        
        C3DDefaultPreferences defPrefs;

        @Override
        protected Object getPrefsData() {
            // bookmarks are not related to the selection
            return null;
        }

        @Override
        protected IC3DPreferencesCallback getPreferences() {

            C3DContext ctx = BookmarkMenu.this.rma.getC3DContext();
            if (ctx == null) {
                if (defPrefs == null) {
                    defPrefs = new C3DDefaultPreferences("_bookmarks");
                }
                return defPrefs;
            }
            return ctx.getPreferences();
        }
    };

    IAction snapshotAction;
    /**
     * Applies its bookmark's camera state. Its text becomes the dropdown tooltip, so the toolbar
     * shows the last chosen bookmark.
     */
    public class BookmarkAction extends Action {
        private Bookmark bookmark;
        public BookmarkAction(Bookmark b) {
            super(b.getName());
            this.bookmark = b;
        }
        public void run() {
            C3DContext ctx = rma.getC3DContext();
            if (ctx == null)
                return;
            bookmarksDropDown.setToolTipText(getText());
            
            // Any running camera animation is flushed before the new asynchronous transition
            // starts. The view settings are then stored.
            ctx.getCamera().flushAnimation();
            ctx.applyCameraState(bookmark, Exec.ASYNC);
            ctx.getPreferences().storeViewSettings(ctx);
        }
        
    }

    /**
     * Returns the camera to the state whose name matches the current camera name. Default cameras
     * are searched first, then bookmarks, and only the first match is applied. The tooltip shows
     * the current camera name, and isEnabled mirrors the same two searches.
     */
    public class HomeAction extends Action {
        public HomeAction() {
            super(I18N.HOME.value());
            setActionDefinitionId("org.welrano.lib3d2.action.home");
            setImageDescriptor(ImageRegistry.getPluginImageDescriptor(Activator.ID, IImageKeys.SM_HOME));
        }

        public String getToolTipText() {
            C3DContext ctx = rma.getC3DContext();
            if (ctx == null)
                return "";
            String title = ctx.getCamera().getName();
            return title;
        }

        public void run() {
            C3DContext ctx = rma.getC3DContext();
            if (ctx == null)
                return;
            String name = ctx.getCamera().getName();
            // Because defaults are searched first, a default camera wins over a bookmark with the
            // same name.
            for (C3DCameras.Defaults c : C3DCameras.Defaults.valuesro()) {
                if (c.name().equals(name)) {
                    ctx.applyCameraState(c.getState(), Exec.ASYNC);
                    ctx.getPreferences().storeViewSettings(ctx);
                    return;
                }
            }
            // getAllBookmarks may refresh the action cache and unregister actions as a side
            // effect.
            for (Bookmark b : getAllBookmarks(ctx)) {
                if (name.equals(b.getName())) {
                    ctx.applyCameraState(b, Exec.ASYNC);
                    ctx.getPreferences().storeViewSettings(ctx);
                    return;  // start only one animation
                }
            }
        }

        @Override
        public boolean isEnabled() {
            C3DContext ctx = rma.getC3DContext();
            if (ctx == null)
                return false;
            String name = ctx.getCamera().getName();
            for (C3DCameras.Defaults c : C3DCameras.Defaults.valuesro()) {
                if (c.name().equals(name))
                    return true;
            }
            for (Bookmark b : getAllBookmarks(ctx)) {
                if (name.equals(b.getName()))
                    return true;
            }
            return false;
        }
    }

    /**
     * Source of the context and the workbench site. With a null site, nothing is registered and
     * the new-bookmark and edit entries are left out of the menu.
     */
    RenderModeActions rma;

    public BookmarkMenu(RenderModeActions rma) {
        bookmarksDropDown = new DropdownMenuAction(I18N.BOOKMARKS.value(), ImageRegistry.getPluginImageDescriptor(Activator.ID,IImageKeys.ACTIONBAR_BOOKMARK));
        this.rma = rma;
        // The proposed name is the camera's pretty name plus a space, with the VIEW_ text appended
        // unless the name already ends with it. The bookmark is filled from the camera, parented
        // to it, stored and registered only when getNewBookmarkName returns a non-null name.
        newBookmarkAction = new Action(I18N.NEW_BOOKMARK_.value(), Action.AS_PUSH_BUTTON) {
            @Override
            public void run() {
                C3DContext ctx = getC3DContext();
                String name = ctx.getCamera().getPrettyName() + " ";
                if (!name.endsWith(I18N.VIEW_.value()))
                    name += I18N.VIEW_.value();
                name = View3DBookmarksPage.getNewBookmarkName(ctx.getPreferences(), null, name);
                if (name != null) {
                    Bookmark b = ctx.getPreferences().getBookmarks().get(name);
                    b.set(ctx.getCamera());
                    b.setParentCamera(ctx.getCamera());
                    ctx.getPreferences().storeViewSettings(ctx);
                    fixBookmarkCommands();
                }
            }
        }; 
        
        snapshotAction = new SnapshotAction(rma);
        // bookmarksMenu, bookmark2action and bookmarks are field initializers, so they already
        // hold values when the constructor body runs, even though they appear later in the source.
        bookmarksDropDown.setMenuCreator(this.bookmarksMenu);
        // Fills the cache so each current bookmark has its action before commands are registered.
        for (Bookmark b : getAllBookmarks(rma.getC3DContext()))
            getBookmarkAction(b); // create the actions up front
        fixBookmarkCommands();
    }

    /**
     * Keyed by bookmark name, so two bookmarks with one name share the action built for the first
     * one seen.
     */
    private HashMap<String, BookmarkAction> bookmark2action = new HashMap<String, BookmarkAction>();

    BookmarkAction getBookmarkAction(Bookmark bookmark) {
        BookmarkAction result = bookmark2action.get(bookmark.getName());
        if (result == null) {
            result = new BookmarkAction(bookmark);
            bookmark2action.put(bookmark.getName(), result);
        }
        return result;
    }

    /**
     * The last collection returned by the context. It starts empty, so the first non-empty list
     * from a context counts as a change.
     */
    Collection<Bookmark> bookmarks = Collections.emptyList();

    /**
     * A null context yields an empty list and leaves the cache alone. On a change, each cached
     * action is unregistered and the map cleared, so getBookmarkAction builds fresh actions bound
     * to the new Bookmark objects. For example, a cache built for [A, B] is dropped when the
     * context returns [A, B, C].
     */
    Collection<Bookmark> getAllBookmarks(C3DContext ctx) {
        if (ctx == null)
            return Collections.emptyList();
        Collection<Bookmark> newBookmarks = ctx.getBookmarks();
        if (bookmarkChanged(newBookmarks)) {
            for (BookmarkAction a : bookmark2action.values())
                SiteUtilities.unregisterAction(rma.site, a);
            bookmark2action.clear();
            bookmarks = newBookmarks;
        }

        return bookmarks;
    }

    IMenuCreator bookmarksMenu = new MenuCreator(true) {
        // Bookmarks whose name is a camera state are left out of the list. The snapshot entry
        // always comes last, and commands are re-registered after each fill.
        protected void fillMenu(IMenuManager toolBarManager) {
            C3DContext ctx = BookmarkMenu.this.rma.getC3DContext();
            if (ctx == null)
                return;

            if (BookmarkMenu.this.rma.site != null) {
                toolBarManager.add(newBookmarkAction);
                toolBarManager.add(new Separator());
            }

            for (Bookmark b : getAllBookmarks(ctx)) {
                if (!ctx.getPreferences().getCameras().hasState(b.getName())) {
                    toolBarManager.add(getBookmarkAction(b));
                }
            }
            if (BookmarkMenu.this.rma.site != null) {
                toolBarManager.add(editBookmarks);
            }

            toolBarManager.add(new Separator());
            toolBarManager.add(snapshotAction);
            
            fixBookmarkCommands();
        }
    };



    /**
     * Bookmarks whose name equals a camera name are skipped and do not use up an index. The first
     * ten remaining bookmarks get the command ids bookmark0 to bookmark9, and later ones get no
     * command. With twelve user bookmarks, ten are registered and two are not.
     */
    void registerActions(IWorkbenchPartSite site, C3DContext ctx) {
        SiteUtilities.registerAction(site, homeAction);
        int bookmarkIndex = 0;
        for (Bookmark b : getAllBookmarks(ctx)) {
            boolean defaultBookmark = false;
            for (Camera c : ctx.getPreferences().getCameras().getAll()) {
                if (b.getName().equals(c.getName())) {
                    defaultBookmark = true;
                    break;
                }
            }
            if (!defaultBookmark) {
                if (bookmarkIndex < 10) {
                    BookmarkAction a = getBookmarkAction(b);
                    a.setActionDefinitionId("org.welrano.lib3d2.action.bookmark" + bookmarkIndex);
                    SiteUtilities.registerAction(site, a);
                    ++bookmarkIndex;
                }
            }
        }
    }

    /**
     * The site argument only serves as a null guard; removal itself goes through rma.site.
     */
    void unregisterActions(IWorkbenchPartSite site) {
        if (site == null)
            return;
        SiteUtilities.unregisterAction(rma.site, homeAction);
        for (BookmarkAction a : bookmark2action.values())
            SiteUtilities.unregisterAction(rma.site, a);
    }

    /**
     * Compares element by element in order using object identity. The same bookmarks in a new
     * order, or replaced by equal copies, count as a change. [A, B] against [B, A] returns true.
     */
    private boolean bookmarkChanged(Collection<Bookmark> bookmarks2) {
        if (bookmarks.size() != bookmarks2.size())
            return true;
        Iterator<Bookmark> it1 = bookmarks.iterator();
        Iterator<Bookmark> it2 = bookmarks2.iterator();
        while (it1.hasNext()) {
            if (it1.next() != it2.next())
                return true;
        }
        return false;
    }

    /**
     * Does nothing until both the site and the context are available.
     */
    void fixBookmarkCommands() {
        if (rma.site == null)
            return;
        C3DContext c3ctx = rma.getC3DContext();
        if (c3ctx == null)
            return;
        registerActions(rma.site, c3ctx);
    }

    /**
     * Returns the i-th user bookmark, numbered from zero in the same way as the command ids. If
     * there are fewer, it looks up the SHORTCUT_i names from the current count up to i and returns
     * the last lookup. With three user bookmarks and i = 5, it looks up indices 3, 4 and 5 and
     * returns the one for 5. A negative i matches nothing and returns null.
     */
    public Bookmark get(int i) {
        C3DContext ctx = rma.getC3DContext();
        if (ctx == null)
            return null;

        int bookmarkIndex = 0;
        for (Bookmark b : getAllBookmarks(ctx)) {
            boolean defaultBookmark = false;
            for (Camera c : ctx.getPreferences().getCameras().getAll()) {
                if (b.getName().equals(c.getName())) {
                    defaultBookmark = true;
                    break;
                }
            }
            if (!defaultBookmark) {
                if (i == bookmarkIndex)
                    return b;
                ++bookmarkIndex;
            }
        }
        Bookmark result = null;
        for (; bookmarkIndex <= i; ++bookmarkIndex) {
            result = ctx.getPreferences().getBookmarks().get(I18N.SHORTCUT_i.value(bookmarkIndex));
        }
        fixBookmarkCommands();
        return result;
    }


    /**
     * Registers the commands, then subscribes this object to the bookmarks adapter so that redraw
     * runs on bookmark changes. This method does not check for a null context.
     */
    public void setup() {
        fixBookmarkCommands();
        getC3DContext().getPreferences().getBookmarks().register(this);
    }


    public C3DContext getC3DContext() {
        return rma.getC3DContext();
    }
    @Override
    public void redraw(AbstractAdapter<?> source) {
        if(getC3DContext() == null) // not fully initialized Editor
            return;
        if (source == getC3DContext().getPreferences().getBookmarks())
             fixBookmarkCommands();
             
    }


}
