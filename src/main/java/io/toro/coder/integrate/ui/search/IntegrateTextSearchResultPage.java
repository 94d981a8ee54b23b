/*
 * Shows text search results in a three-level tree: instance entries (name mapped to
 * TextSearchResult), then each Match (a matched location), then each Match.Entry (a matched line).
 * The content and label providers read the page's current search result. Double-click, MOD1+Enter
 * or the context menu all go through openSelection. That method finds the instance and match from
 * the selection's tree path, because the content provider reports no parents. It first tries a
 * content-type presenter through openMatch and, if that does not open anything, opens the file in
 * an editor at the matched line.
 */
package io.toro.coder.integrate.ui.search;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.util.ActionUtil;
import io.toro.coder.ui.util.CoderStyler;
import io.toro.integrate.core.search.code.Marker;
import io.toro.integrate.core.search.code.Position;
import io.toro.integrate.core.search.code.TextSearchResult;
import io.toro.integrate.core.search.code.TextSearchResult.Match;

import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider.IStyledLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Image;

/**
 * A search result page for Integrate text search
 *
 * @(#) IntegrateTextSearchResultPage.java
 *
 */
public class IntegrateTextSearchResultPage extends AbstractCoderSearchResultPage<IntegrateTextSearchResult> {

    /**
     * Configure tree viewer
     *
     * @param viewer The tree viewer
     */
    @Override
    protected void configureTreeViewer(TreeViewer viewer) {
        // The styled label provider is wrapped in a DelegatingStyledCellLabelProvider so the gray
        // counts and yellow highlights from getStyledText are drawn.
        viewer.setContentProvider(new TextSearchResultContentProvider());
        viewer.setLabelProvider(new DelegatingStyledCellLabelProvider(new TextSearchLabelProvider()));

        viewer.addDoubleClickListener(e -> openSelection());
        // MOD1 is Ctrl or Command depending on the platform; setting doit to false keeps the tree
        // from also handling that Enter press.
        viewer.getTree().addKeyListener(KeyListener.keyPressedAdapter(e -> {
            if (e.keyCode == SWT.CR && (e.stateMask & SWT.MOD1) != 0) {
                openSelection();
                e.doit = false;
            }
        }));

        // Add context menu
        MenuManager menuMngr = new MenuManager();
        // The menu is emptied before each showing and refilled by the listener, so the Open item
        // appears only when the first selected element is a Match or Match.Entry.
        menuMngr.setRemoveAllWhenShown(true);
        menuMngr.addMenuListener((mngr) -> {
            Object selection = viewer.getStructuredSelection().getFirstElement();
            if (selection instanceof Match || selection instanceof Match.Entry) {
                mngr.add(ActionUtil.newAction("Open " + KeyStroke.getInstance(SWT.MOD1, SWT.CR).format())
                        .onRun(this::openSelection).build());
            }
        });
        viewer.getTree().setMenu(menuMngr.createContextMenu(viewer.getTree()));
    }

    private String getResultEntryLabel(Map.Entry<String, TextSearchResult> entry) {
        // Label for an instance row, e.g. "dev - 3 matches. " for key "dev" with three total
        // matches.
        return String.format("%s - %s matches. ", entry.getKey(), entry.getValue().totalMatches());
    }

    /*
     * Opens either a Match or a Match Entry
     */
    private void openSelection() {
        ITreeSelection selection = (ITreeSelection) viewer.getSelection();
        if (selection.isEmpty())
            return;

        Object selectedItem = selection.getFirstElement();
        // The first path of the selected element is used; its segments run from the instance entry
        // down to the selected node.
        TreePath treePath = selection.getPathsFor(selectedItem)[0];
        IPath filePath = null;
        int lineNumber = 0;
        if (selectedItem instanceof Match) {
            Match searchMatches = (Match) selectedItem;

            // Return match instance name from tree
            Object instanceItem = treePath.getSegment(treePath.getSegmentCount() - 2);
            String instanceName = ((Map.Entry<String, TextSearchResult>) instanceItem).getKey();
            // A presenter opens the whole match with no line range; when it succeeds, the editor
            // fallback is skipped.
            if (openMatch(instanceName, searchMatches, null))
                return;

            // Fallback path is the instance name followed by the match location; lineNumber stays
            // 0 for a whole match.
            filePath = new Path(instanceName).append(searchMatches.location());
        } else if (selectedItem instanceof Match.Entry) {
            Match.Entry searchMatch = (Match.Entry) selectedItem;

            // Return match instance name from tree
            Match searchMatches = (Match) treePath.getSegment(treePath.getSegmentCount() - 2);
            Object instanceItem = treePath.getSegment(treePath.getSegmentCount() -3);
            String instanceName = ((Map.Entry<String, TextSearchResult>) instanceItem).getKey();
            if (openMatch(instanceName, searchMatches, searchMatch))
                return;

            filePath = new Path(instanceName).append(searchMatches.location());
            // The editor fallback jumps to the line number of the entry's first line.
            lineNumber = searchMatch.lines().get(0).number();
        }
        if (filePath != null) {
            openEditorAndSelect(filePath, lineNumber);
        }
    }

    /**
     * Open a match or a match entry
     *
     * Will open the match using the search match presenter.
     *
     * @param instanceName Name of the Integrate instance
     * @param searchMatches A match
     * @param searchMatch An entry in the match, or null to open the match itself
     * @return True if the match was opened
     */
    private boolean openMatch(String instanceName, Match searchMatches, Match.Entry searchMatch) {
        // A presenter is chosen by the match's content type; when there is none, this method
        // returns false and the caller opens an editor instead.
        Optional<SearchMatchPresenter> presenter = SearchMatchPresenterExtensionManager.getInstance()
                .getPresenter(searchMatches.contentType());
        if (presenter.isPresent()) {
            IntegrateInstanceStore instanceStore = CoderServiceUtil.getBundleService(IntegrateInstanceStore.class);
            // The instance is looked up by the name taken from the tree; an unknown name also
            // leads to false.
            Optional<IntegrateInstance> instance = instanceStore.getInstanceByName(instanceName);
            if (instance.isPresent()) {
                // With an entry that has lines, the range covers the first marker's line from its
                // start column to its end column; otherwise only the location is opened.
                if (searchMatch != null && !searchMatch.lines().isEmpty()) {
                    Marker marker = searchMatch.lines().get(0);
                    Position begin = Position.create(marker.number(), marker.start());
                    Position end = Position.create(marker.number(), marker.end());
                    return presenter.get().open(instance.get(), searchMatches.location(), begin, end);
                } else {
                    return presenter.get().open(instance.get(), searchMatches.location());
                }
            }
        }
        return false;
    }

    /*
     * A label provider for the tree.
     */
    private class TextSearchLabelProvider extends BaseLabelProvider implements IStyledLabelProvider {

        /**
         * Instance rows get the server icon, entries an arrow, and matches the presenter's image
         * or, with no presenter, the plugin image keyed by the content type.
         */
        @Override
        public Image getImage(Object element) {
            if (element instanceof Map.Entry) {
                return CoderUIPlugin.getImage(Images.SERVER);
            } else if (element instanceof Match) {
                Match match = (Match) element;
                return SearchMatchPresenterExtensionManager.getInstance().getPresenter(match.contentType())
                        .map((presenter) -> presenter.getImage(match))
                        .orElse(CoderUIPlugin.getImage(match.contentType()));
            } else if (element instanceof Match.Entry) {
                return CoderUIPlugin.getImage(Images.ARROW_RIGHT);
            }
            return null;
        }

        @Override
        public StyledString getStyledText(Object element) {
            StyledString styledString = new StyledString();
            if (element instanceof Map.Entry) {
                styledString.append(getResultEntryLabel((Map.Entry<String, TextSearchResult>) element));
            } else if (element instanceof Match) {
                Match match = (Match) element;
                // Text for a Match comes from its presenter when possible. A presenter that is
                // also an IStyledLabelProvider supplies styled text. Any other presenter supplies
                // plain getText. Empty or blank text counts as not handled.
                Optional<SearchMatchPresenter> presenter = SearchMatchPresenterExtensionManager.getInstance()
                        .getPresenter(match.contentType());
                boolean handled = false;
                if (presenter.isPresent()) {
                    if (presenter.get() instanceof IStyledLabelProvider) {
                        StyledString presenterStyledText = ((IStyledLabelProvider) presenter.get()).getStyledText(match);
                        if (presenterStyledText != null && presenterStyledText.length() != 0) {
                            styledString.append(presenterStyledText);
                            handled = true;
                        }
                    } else {
                        String text = presenter.get().getText(match);
                        if (StringUtils.isNotBlank(text)) {
                            styledString.append(text);
                            handled = true;
                        }
                    }
                }
                // Unhandled matches show "location (count)". Handled ones get only the entry
                // count, appended in gray after the presenter text.
                if (!handled) {
                    styledString.append(String.format("%s (%s)", match.location(), match.entries().size()));
                } else {
                    styledString.append(String.format(" (%s)", match.entries().size()), CoderStyler.getGrayStyler());
                }
            } else if (element instanceof Match.Entry) {
                Match.Entry searchMatch = (Match.Entry) element;
                Marker line = searchMatch.lines().get(0);
                // The line's start column, as opened by openMatch, is used for both the prefix and
                // the highlight offset.
                int columnNumber = line.start();
                String lineAndColumnNumber = String.format("%s:%s :", line.number(), columnNumber);
                int start = lineAndColumnNumber.length() + columnNumber;
                styledString.append(String.format("%s %s", lineAndColumnNumber, line.content()));
                // highlight the matched text
                styledString.setStyle(start, getSearchResult().getCoderQuery().getSearchText().length(),
                        CoderStyler.getYellowBackground());
            }
            return styledString;
        }

    }

    /*
     * Text content provider for the tree.
     */
    private class TextSearchResultContentProvider implements ITreeContentProvider {
        @Override
        public Object[] getElements(Object inputElement) {
            // Roots are the instance entries of the page's search result, not of the input object;
            // any other input gives null.
            if (inputElement instanceof IntegrateTextSearchResult) {
                // Return the instances
                return getSearchResult().getResults().entrySet().toArray();
            }
            return null;
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            // An instance entry's children are its TextSearchResult matches, and a Match's
            // children are its entries.
            if (parentElement instanceof Map.Entry) {
                TextSearchResult searchResult = ((Map.Entry<String, TextSearchResult>) parentElement).getValue();
                return searchResult.matches().toArray();
            } else if (parentElement instanceof Match) {
                Match searchMatches = (Match) parentElement;
                return searchMatches.entries().stream().toArray();
            }
            return null;
        }

        @Override
        public Object getParent(Object element) {
            // Returning null means the viewer cannot find parents, which is why openSelection
            // walks the selection's tree path instead.
            return null;
        }

        @Override
        public boolean hasChildren(Object element) {
            // Matches and instance entries always report children, even when their lists are
            // empty, so they show an expand arrow.
            if ((element instanceof Match) || (element instanceof Map.Entry))
                return true;
            return false;
        }

    }

}
