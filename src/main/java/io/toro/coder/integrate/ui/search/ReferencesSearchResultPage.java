/*
 * Shows reference-search results in a tree and opens the selected match or match entry.
 * configureTreeViewer wires the content and label providers plus three triggers (double-click,
 * MOD1+Enter and a context-menu action), and each of them calls openSelection. openSelection reads
 * the instance name from an ancestor in the tree path and first tries a presenter registered for
 * the match's content type through openMatch. If no presenter handles it, it opens the file at
 * instanceName/location in an editor, at the entry's line when an entry is selected.
 */
package io.toro.coder.integrate.ui.search;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.ui.util.ActionUtil;
import io.toro.integrate.core.search.code.ReferenceSearchResult;

import java.util.Map;
import java.util.Optional;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;

public class ReferencesSearchResultPage
        extends AbstractCoderSearchResultPage<ReferencesSearchResult> {

    @Override
    protected void configureTreeViewer(TreeViewer viewer) {
        viewer.setContentProvider(new ReferencesSearchContentProvider());
        viewer.setLabelProvider(new DelegatingStyledCellLabelProvider(new ReferencesSearchLabelProvider()));

        viewer.addDoubleClickListener(e -> openSelection());
        viewer.getTree().addKeyListener(KeyListener.keyPressedAdapter(e -> {
            // MOD1 plus Enter (SWT.CR) opens the selection, the same stroke the context menu label
            // shows. Clearing doit stops the tree from handling the key as well.
            if (e.keyCode == SWT.CR && (e.stateMask & SWT.MOD1) != 0) {
                openSelection();
                e.doit = false;
            }
        }));

        MenuManager menuMngr = new MenuManager();
        // The menu is emptied each time it is shown and the listener rebuilds it for the current
        // selection; without this, an Open action would pile up on every showing.
        menuMngr.setRemoveAllWhenShown(true);
        menuMngr.addMenuListener(mngr -> {
            Object selection = viewer.getStructuredSelection().getFirstElement();
            // Only match and entry nodes get the Open action; any other node shows an empty menu.
            if (selection instanceof ReferenceSearchResult.Match
                    || selection instanceof ReferenceSearchResult.Match.Entry) {
                // The label is built from the same MOD1+Enter stroke the key listener checks,
                // formatted for the current platform.
                mngr.add(
                        ActionUtil.newAction("Open " + KeyStroke.getInstance(SWT.MOD1, SWT.CR).format())
                                .onRun(this::openSelection)
                                .build());
            }
        });

        viewer.getTree().setMenu(menuMngr.createContextMenu(viewer.getTree()));
    }

    @SuppressWarnings("unchecked")
    private void openSelection() {
        ITreeSelection selection = (ITreeSelection) viewer.getSelection();
        if (selection.isEmpty()) {
            return;
        }
        Object selectedItem = selection.getFirstElement();
        // Uses the first tree path of the selected element to find its ancestors.
        TreePath treePath = selection.getPathsFor(selectedItem)[0];

        IPath filePath = null;
        // Stays 0 when a whole match is opened; only an entry supplies a concrete line.
        int lineNumber = 0;

        if (selectedItem instanceof ReferenceSearchResult.Match) {
            ReferenceSearchResult.Match match = (ReferenceSearchResult.Match) selectedItem;
            // For a match, the parent segment is the instance node, a Map.Entry keyed by instance
            // name. For example, with path [instance, match] the count is 2, so segment 0 is read.
            Object instanceItem = treePath.getSegment(treePath.getSegmentCount() - 2);
            String instanceName = ((Map.Entry<String, ?>) instanceItem).getKey();

            // A presenter returns true when it opened the match itself; false, or no presenter at
            // all, falls through to the plain file editor.
            if (openMatch(instanceName, match, null)) {
                return;
            }

            // The instance name becomes the first path segment and the match location is appended,
            // e.g. "dev" plus "pkg/Foo.x" gives dev/pkg/Foo.x.
            filePath = new Path(instanceName).append(match.location());

        } else if (selectedItem instanceof ReferenceSearchResult.Match.Entry) {
            ReferenceSearchResult.Match.Entry matchEntry = (ReferenceSearchResult.Match.Entry) selectedItem;
            // For an entry the match is one level up and the instance two levels up: with path
            // [instance, match, entry] the count is 3, giving segments 1 and 0.
            ReferenceSearchResult.Match match = (ReferenceSearchResult.Match) treePath.getSegment(treePath.getSegmentCount() - 2);
            Object instanceItem = treePath.getSegment(treePath.getSegmentCount() - 3);
            String instanceName = ((Map.Entry<String, ?>) instanceItem).getKey();

            if (openMatch(instanceName, match, matchEntry)) {
                return;
            }

            filePath = new Path(instanceName).append(match.location());
            lineNumber = matchEntry.begin().line();
        }

        // filePath is still null when the selection is neither a match nor an entry, so nothing
        // opens.
        if (filePath != null) {
            openEditorAndSelect(filePath, lineNumber);
        }
    }

    /**
     * Finds a presenter by the match's content type and an IntegrateInstance by name from the
     * instance store. With an entry, it passes the entry's begin and end positions. It returns
     * false when either lookup is empty.
     */
    private boolean openMatch(String instanceName, ReferenceSearchResult.Match match,
            ReferenceSearchResult.Match.Entry matchEntry) {
        Optional<SearchMatchPresenter> presenter =
                SearchMatchPresenterExtensionManager.getInstance().getPresenter(match.contentType());
        if (presenter.isPresent()) {
            IntegrateInstanceStore instanceStore =
                    CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);

            Optional<IntegrateInstance> instance = instanceStore.getInstanceByName(instanceName);
            if (instance.isPresent()) {
                if (matchEntry != null) {
                    return presenter.get().open(instance.get(), match.location(), matchEntry.begin(), matchEntry.end());
                }
                return presenter.get().open(instance.get(), match.location());
            }
        }
        return false;
    }
}
