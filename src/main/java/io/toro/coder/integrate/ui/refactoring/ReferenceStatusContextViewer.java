/*
 * Shows the reference search result held by a refactoring status context as a tree, narrowed to
 * the one match the context points at. createControl must run before getControl or setInput,
 * because both use the tree viewer it builds. setInput then casts the context, passes its result
 * to the tree, installs the filter and expands every node.
 */
package io.toro.coder.integrate.ui.refactoring;

import io.toro.coder.filesystem.resources.refactoring.ReferenceStatusContext;
import io.toro.coder.integrate.ui.search.ReferencesSearchContentProvider;
import io.toro.coder.integrate.ui.search.ReferencesSearchLabelProvider;
import io.toro.integrate.core.search.code.ReferenceSearchResult;

import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.ltk.core.refactoring.RefactoringStatusContext;
import org.eclipse.ltk.ui.refactoring.IStatusContextViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ReferenceStatusContextViewer implements IStatusContextViewer {

	private TreeViewer treeViewer;

	public void createControl(Composite parent) {
		treeViewer = new TreeViewer(parent);
		treeViewer.setContentProvider(new ReferencesSearchContentProvider());
		treeViewer.setLabelProvider(new DelegatingStyledCellLabelProvider(new ReferencesSearchLabelProvider()));
	}

	public Control getControl() {
		return treeViewer.getControl();
	}

	public void setInput(RefactoringStatusContext statusContext) {
		// The cast throws ClassCastException for any other context type, so this viewer only
		// handles ReferenceStatusContext.
		ReferenceStatusContext context = (ReferenceStatusContext)statusContext;
		treeViewer.setInput(context.getResult());
		// setFilters replaces the filters from any earlier setInput call, so filters do not pile
		// up across inputs.
		treeViewer.setFilters(new ViewerFilter() {
			public boolean select(Viewer viewer, Object parentElement, Object element) {
				if (element instanceof ReferenceSearchResult.Match) {
					// A match node stays only if it equals the context's reference; every other
					// node passes, so the container nodes above it remain visible.
					return ((ReferenceSearchResult.Match)element).equals(context.getReference());
				}
				return true;
			}
			
		});
		treeViewer.expandAll();
	}

}
