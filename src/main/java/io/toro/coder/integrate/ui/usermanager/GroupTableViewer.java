/*
 * Group list built on DeferredFilteredTableViewer. It sorts groups by name, filters them by a
 * regular expression over the full name, and fetches all groups in two API calls. Each Group is
 * wrapped in a GroupWrapper for the model, and the selection getters unwrap it.
 */
package io.toro.coder.integrate.ui.usermanager;

import com.google.common.base.Strings;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.navigator.filter.DeferredSearchFilter;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.access.AccessControlApi;
import io.toro.integrate.core.access.Group;

import java.util.Comparator;
import java.util.List;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class GroupTableViewer extends DeferredFilteredTableViewer {
	private AccessControlApi accessControlApi;

	public GroupTableViewer(Composite parent, AccessControlApi accessControlApi, boolean multipleSelection) {
		super(parent, multipleSelection);
		this.accessControlApi = accessControlApi;
		
    	// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
    	Comparator<GroupWrapper> comparator = (g1, g2) -> {
    		return g1.getGroup().name().compareTo(g2.getGroup().name());
    	};
    	
        setComparator(comparator);
        setFilter(new GroupSearchFilter());
		
        // Comes after setComparator and setFilter, which the content provider depends on. The
        // following refresh starts the first fetch.
        createArea(parent);
        
        refresh();
	}
	
	public GroupWrapper getSelectedGroup() {
		// Null when nothing is selected.
		return (GroupWrapper) tableViewer.getStructuredSelection().getFirstElement();
	}
	
	public List<Group> getSelectedGroups() {
		// With nothing selected, toArray is empty, so an empty list is returned.
		if (tableViewer.getSelection() instanceof StructuredSelection) {
			StructuredSelection structuredSelection = (StructuredSelection) tableViewer.getSelection();
			return Stream.of(structuredSelection.toArray())
					     .map(element -> ((GroupWrapper)element).getGroup())
					     .collect(Collectors.toList());
		}
		return null;
	}
	
	/**
	 * Reads the whole model, so groups hidden by the search are included.
	 */
	public List<Group> getGroupList() {
		return Stream.of(input.getElements())
				.map(element -> ((GroupWrapper)element).getGroup())
				.collect(Collectors.toList());
	}

	@Override
	protected void createTableColumns() {
		// With a single column, its weight of 50 gives it the whole table width.
		TableViewerColumn groupColumn = createTableViewerColumn("Group", tableViewer, new ColumnWeightData(50, true));
		groupColumn.setLabelProvider(new ColumnLabelProvider() {
		    @Override
		    public String getText(Object element) {
		    	if (element instanceof GroupWrapper) {
		    		return ((GroupWrapper)element).getGroup().name();
		    	} else {
		    		return super.getText(element);
		    	}
		    }
		    
		    @Override
		    public Image getImage(Object element) {
		    	return CoderUIPlugin.getImage(Images.GROUP);
		    }
		});
	}

	@Override
	protected void fetchModels(IProgressMonitor monitor) {
        SubMonitor subMonitor = SubMonitor.convert(monitor, "Fetch Groups", 100);
        // This first call, with page size 20, serves only to learn the total count. For example,
        // with 57 groups the second call asks for page 0 with size 57 and so gets all of them at
        // once.
        final Page<Group> page = accessControlApi.getGroups(Pageable.create(0, 20));
        int totalNumberOfItem = (int) page.getTotalElements();
        if(totalNumberOfItem == 0) {
        	totalNumberOfItem = 1;  // Avoids requesting a page of size zero
        }
		accessControlApi.getGroups(Pageable.create(0, totalNumberOfItem)).forEach((Group group) -> {
			// Groups are added one at a time, so the model listener fires for each group, on the
			// job's thread.
			input.addAll(new Object[] { new GroupWrapper(group) });
			subMonitor.worked(1);
		});		
	}
	
    private class GroupSearchFilter extends DeferredSearchFilter {
	    public boolean select(Object toTest) {
	    	// A null or empty search string shows every group.
	    	if(Strings.isNullOrEmpty(searchString)) {
	    		return true;
	    	}
	    	
	    	GroupWrapper groupWrapper = (GroupWrapper) toTest;
	    	Group group = groupWrapper.getGroup();

	        // The search string is a regular expression that must match the whole name. For
	        // example, "adm" does not match "admins", but "adm.*" does. One that is no valid
	        // expression, such as "[", matches no name.
	        try {
	        	if(group.name().matches(searchString)) {
	        		return true;
	        	}
	        } catch (PatternSyntaxException e) {
	        	// no name matches it
	        }

	    	return false;
	    }
	}
}
