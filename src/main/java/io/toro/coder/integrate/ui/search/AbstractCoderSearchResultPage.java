/*
 * Base search-result page that shows a search result of type T in a multi-select tree viewer
 * inside a bordered fill-layout container; subclasses supply the viewer's providers through
 * configureTreeViewer. The page registers itself as a listener on the result it was last given. On
 * each change event for that result it refreshes the tree and the view's label on the UI thread.
 * createControl must run before setInput, and setViewPart before any change event, because both
 * use the fields those calls set.
 */
package io.toro.coder.integrate.ui.search;

import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.util.WorkbenchUtil;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultListener;
import org.eclipse.search.ui.ISearchResultPage;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.SearchResultEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.IPageSite;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public abstract class AbstractCoderSearchResultPage<T extends ISearchResult> implements ISearchResultPage, ISearchResultListener {

  private Composite container;

  private IPageSite site;

  protected TreeViewer viewer;

  protected T searchResult;

  private String id;

  protected ISearchResultViewPart part;

  public void init(IPageSite site) throws PartInitException {
    this.site = site;
  }

  public void createControl(Composite parent) {
    container = CompositeBuilder.newComposite(parent, SWT.BORDER).build();
    container.setLayout(new FillLayout());
    viewer = new TreeViewer(container, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
    configureTreeViewer(viewer);
  }
  
  /**
   * Opens the workspace file at the given path and, if the editor adapts to a text editor, selects
   * a line. For files with the gloop extension the number goes straight to selectAndReveal. For
   * other files it is treated as one-based and turned into a line region, so lineNumber 3 reads
   * line index 2 and selects that whole line. A line past the document end raises
   * BadLocationException, which is only printed.
   */
  protected void openEditorAndSelect(IPath path, int lineNumber) {
    IFile file = (IFile) ResourcesPlugin.getWorkspace().getRoot().findMember(path);
    WorkbenchUtil.openEditor(new FileEditorInput(file)).ifPresent(editorPart -> {
      ITextEditor textEditor = editorPart.getAdapter(ITextEditor.class);
      if (textEditor != null) {
        try {
          IDocumentProvider provider = textEditor.getDocumentProvider();
          IDocument document = provider.getDocument(textEditor.getEditorInput());
          if ("gloop".equals(file.getFileExtension())) {
            textEditor.selectAndReveal(lineNumber, lineNumber + 1);
          } else if (document != null) {
            IRegion lineInfo = document.getLineInformation(lineNumber - 1);
            textEditor.selectAndReveal(lineInfo.getOffset(), lineInfo.getLength());
          }
        } catch (BadLocationException e) {
          e.printStackTrace();
        }
      }
    });
  }

  protected abstract void configureTreeViewer(TreeViewer treeViewer);

  @Override
  public void searchResultChanged(SearchResultEvent e) {
    // The identity check ignores events from results this page no longer shows. The event can
    // arrive on whatever thread set the results, such as a background search job, so the refresh
    // is posted to the UI thread.
    if (e.getSearchResult() == searchResult) {
      Display.getDefault().asyncExec(() -> {
        viewer.refresh();
        part.updateLabel();
      });
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void setInput(ISearchResult searchResult, Object uiState) {

    if (searchResult == null) {
      return;
    }

    // Unchecked cast: the page relies on being given only results of its own type T. A null input
    // returns early and leaves the current result shown.
    setSearchResult((T) searchResult);
    viewer.setInput(this.getSearchResult());
  }

  public void setViewPart(ISearchResultViewPart part) {
    this.part = part;
  }

  @Override
  public void restoreState(IMemento memento) {}

  @Override
  public void saveState(IMemento memento) {}

  /**
   * Moves the listener registration from the old result to the new one, so only one result
   * notifies this page. The new result must not be null.
   */
  public void setSearchResult(T searchResult) {
    if (this.searchResult != null) {
      this.searchResult.removeListener(this);
    }
    this.searchResult = searchResult;
    this.searchResult.addListener(this);
  }

  public T getSearchResult() {
    return searchResult;
  }

  @Override
  public Control getControl() {
    return container;
  }

  @Override
  public void setActionBars(IActionBars actionBars) {}

  @Override
  public void setFocus() {
    if (container != null)
      container.setFocus();
  }

  @Override
  public Object getUIState() {
    return null;
  }

  @Override
  public void setID(String id) {
    this.id = id;
  }

  @Override
  public String getID() {
    return id;
  }

  @Override
  public String getLabel() {
    return searchResult == null ? "" : searchResult.getLabel();
  }

  @Override
  public IPageSite getSite() {
    return site;
  }

  @Override
  public void dispose() {
    // Detaches from the current result so later changes no longer reach this page after disposal.
    if (searchResult != null) {
      searchResult.removeListener(this);
    }
  }

}
