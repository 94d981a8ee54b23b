/*
 * First wizard page, summarising what will be installed. A two-column tree shows each market item
 * as a root with its dependencies as "Depends on" child strings. The description counts the
 * wizard's other pages. An "Install dependencies" checkbox appears only when some item has
 * dependencies. Its state is kept in installDependencies, which the wizard reads through
 * isInstallDependencies when it finishes.
 */
package io.toro.coder.integrate.ui.marketplace;

import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.CompositeBuilder;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;
import io.toro.marketplace.core.market.MarketItem;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class InstallMarketItemDetailsWizardPage extends AbstractCoderWizardPage {

    private List<MarketItem> marketItems;
    /**
     * Stays false when no item has dependencies. Otherwise it starts true and follows the
     * checkbox.
     */
    private boolean installDependencies;

    protected InstallMarketItemDetailsWizardPage(List<MarketItem> marketItems) {
        super("Installation Details", "Installation Details", null);
        this.marketItems = marketItems;
    }

    @Override
    protected Composite createPage(Composite parent) {
        final Composite composite = (Composite) CompositeBuilder.newComposite(parent)
                .layout(GridLayoutFactory.swtDefaults().create())
                .build();

        Composite viewerComposite = new Composite(composite, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true)
                .applyTo(viewerComposite);

        // TreeColumnLayout splits the width 60/40 between the Name and Type columns, and both
        // columns stay resizable.
        TreeColumnLayout layout = new TreeColumnLayout();
        viewerComposite.setLayout(layout);

        TreeViewer treeViewer = new TreeViewer(viewerComposite, SWT.V_SCROLL | SWT.BORDER);
        treeViewer.getTree().setHeaderVisible(true);

        TreeViewerColumn nameCol = new TreeViewerColumn(treeViewer, SWT.NONE);
        nameCol.getColumn().setText("Name");
        layout.setColumnData(nameCol.getColumn(), new ColumnWeightData(60, true));

        TreeViewerColumn typeCol = new TreeViewerColumn(treeViewer, SWT.NONE);
        typeCol.getColumn().setText("Type");
        layout.setColumnData(typeCol.getColumn(), new ColumnWeightData(40, true));

        treeViewer.setContentProvider(new InstallationDetailsContentProvider());
        treeViewer.setLabelProvider(new MarketItemLabelProvider());
        treeViewer.setInput(marketItems);

        // this page itself is not a configurable item
        int pageCount = getWizard().getPageCount();
        // This counts on the wizard having added all of its pages before this control is built.
        // For example, 3 pages give "2 configurable item(s)".
        if (pageCount > 1) {
            setDescription((pageCount - 1) + " configurable item(s)");
        } else {
            setDescription("No configurable item(s)");
        }

        // A null dependency list and an empty one both count as having no dependencies.
        boolean hasDependencies = marketItems.stream().
                anyMatch(marketItem -> marketItem.dependencies() != null && !marketItem.dependencies()
                        .isEmpty());
        if (hasDependencies) {
            installDependencies = true;
            // The checkbox starts checked to match the field, and each toggle copies the box's
            // selection back into installDependencies.
            ButtonBuilder.newButton(composite, SWT.CHECK, "Install dependencies")
                    .selectionListener(SelectionListener.widgetSelectedAdapter(e -> installDependencies = ((Button) e.widget)
                            .getSelection())).selected(installDependencies);
        }

        return composite;
    }

    public boolean isInstallDependencies() {
        return installDependencies;
    }

    /**
     * Supplies the tree: the input collection gives the roots, and each item's dependencies become
     * "Depends on <name>" strings. getParent is always null.
     */
    private class InstallationDetailsContentProvider implements ITreeContentProvider {

        @Override
        public boolean hasChildren(Object element) {
            if (element instanceof MarketItem) {
                // A null dependency list counts as none, as it does for the checkbox above.
                return ((MarketItem) element).dependencies() != null && !((MarketItem) element).dependencies().isEmpty();
            }
            return false;
        }

        @Override
        public Object getParent(Object element) {
            return null;
        }

        @Override
        public Object[] getElements(Object inputElement) {
            // Any input that is not a Collection gives an empty tree.
            if (inputElement instanceof Collection<?>) {
                return ((Collection<?>) inputElement).toArray();
            }
            return new Object[0];
        }

        @Override
        public Object[] getChildren(Object parentElement) {
            // Children are plain strings, so hasChildren is false for them and the tree is never
            // more than two levels deep.
            if (parentElement instanceof MarketItem) {
                return ((MarketItem) parentElement).dependencies().stream()
                        .map(item -> "Depends on " + item.name()).toArray();
            }
            return new Object[0];
        }
    }
}
