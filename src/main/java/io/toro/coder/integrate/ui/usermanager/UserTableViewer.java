/*
 * Shows an Integrate server's users in a filterable table sorted by username, whose rows are
 * UserWrapper objects, and reports which of them are selected. It plugs into
 * DeferredFilteredTableViewer through two hooks: createTableColumns adds a single Username column,
 * and fetchModels loads every user from the AccessControlApi into the shared input while reporting
 * progress. A regular-expression filter on the username narrows the rows. Callers read back either
 * the whole list or the current selection as User objects.
 */
package io.toro.coder.integrate.ui.usermanager;

import com.google.common.base.Strings;

import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.navigator.filter.DeferredSearchFilter;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.access.AccessControlApi;
import io.toro.integrate.core.access.User;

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

public class UserTableViewer extends DeferredFilteredTableViewer {

    private AccessControlApi accessControlApi;

    public UserTableViewer(Composite parent, AccessControlApi accessControlApi, boolean multipleSelection) {
        super(parent, multipleSelection);

        this.accessControlApi = accessControlApi;

        // Case-sensitive String order, so "Zed" sorts before "amy" because upper-case letters come
        // first.
        Comparator<UserWrapper> comparator = (u1, u2) -> u1.getUser().username().compareTo(u2.getUser().username());
        setFilter(new UserSearchFilter());
        setComparator(comparator);
        // accessControlApi is assigned above, so it is ready before the viewer is built and
        // refreshed here.
        createArea(parent);
        refresh();
    }

    @Override
    protected void createTableColumns() {
        TableViewerColumn usernameColumn = createTableViewerColumn("Username", tableViewer, new ColumnWeightData(50, true));
        usernameColumn.setLabelProvider(new ColumnLabelProvider() {

            @Override
            public String getText(Object element) {
                if (element instanceof UserWrapper)
                    return ((UserWrapper) element).getUser().username();

                return super.getText(element);
            }

            @Override
            public Image getImage(Object element) {
                // The same user icon appears on every row, whatever the element.
                return CoderUIPlugin.getImage(Images.USER);
            }
        });
    }

    public UserWrapper getSelectedUser() {
        // Gives the first selected row only, or null when nothing is selected.
        return (UserWrapper) tableViewer.getStructuredSelection().getFirstElement();
    }

    public List<User> getUserList() {
        // Every input element must be a UserWrapper; any other element fails with a
        // ClassCastException.
        return Stream.of(input.getElements()).map(c -> ((UserWrapper) c).getUser()).collect(Collectors.toList());
    }

    public List<User> getSelectedUsers() {
        if (tableViewer.getSelection() instanceof StructuredSelection) {
            StructuredSelection structuredSelection = (StructuredSelection) tableViewer.getSelection();
            // An empty selection gives an empty list; null is returned only for a selection that
            // is not a StructuredSelection.
            return Stream.of(structuredSelection.toArray()).map(c -> ((UserWrapper) c).getUser()).collect(Collectors.toList());
        }
        else
            return null;
    }

    @Override
    protected void fetchModels(IProgressMonitor monitor) {
        // Allots 100 units of work and ticks one unit per user added below.
        final SubMonitor subMonitor = SubMonitor.convert(monitor, "Fetch Users", 100);

        // first page of 20, only used to read the total number of users
        Page<User> page = accessControlApi.getUsers(Pageable.create(0, 20));

        // Narrowed from long to int so it can serve as the page size for the full fetch.
        int totalNumberOfItem = (int) page.getTotalElements();

        // An empty server would give a page size of zero; this keeps the request at a size of at
        // least one.
        if (totalNumberOfItem == 0)
            totalNumberOfItem = 1;

        // Fetches all users as a single page sized to the total, so with 57 users it asks for page
        // 0 of size 57. Each user is wrapped and added to the input as it arrives.
        accessControlApi.getUsers(Pageable.create(0, totalNumberOfItem)).forEach(c -> {
            input.addAll(new Object[] { new UserWrapper(c) });
            subMonitor.worked(1);
        });
    }

    private class UserSearchFilter extends DeferredSearchFilter {
        @Override
        public boolean select(Object toTest) {
            // A null or empty search string shows every row.
            if (Strings.isNullOrEmpty(searchString))
                return true;

            UserWrapper userWrapper = (UserWrapper) toTest;
            User user = userWrapper.getUser();

            // The search string is a regular expression that must match the whole username, so
            // "adm" does not select "admin" but "adm.*" does. One that is no valid expression,
            // such as "[" or "+a", selects no user.
            try {
                if (user.username().matches(searchString))
                    return true;
            } catch (PatternSyntaxException e) {
                // no username matches it
            }

            return false;
        }
    }
}
