/*
 * Edits a list of service names as a one-column table in which adding or editing opens a service
 * picker limited by the ServiceGroupDescriptor, instead of typing text. makeNewElement serves both
 * add and edit and returns null when the picker yields nothing or a name already listed; both
 * callers then change nothing. Rows are sorted by a ViewerComparator, and a double-click edits the
 * first selected row.
 */
package io.toro.coder.integrate.ui.rule;

import io.toro.coder.integrate.ui.invocation.InvocableServiceUtil;
import io.toro.coder.integrate.ui.invocation.servicepicker.ServiceGroupDescriptor;
import io.toro.coder.integrate.ui.invocation.servicepicker.ServicePickerDialog;
import io.toro.coder.ui.control.GenericTableViewer;
import io.toro.coder.xtend.common.ui.control.ConfigurableColumnLabelProvider;
import io.toro.coder.xtend.common.ui.control.Controls;

import java.util.Objects;
import java.util.function.Predicate;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
public class ServiceViewer extends GenericTableViewer<String> {
  private final ServiceGroupDescriptor serviceGroupDescriptor;
  
  public ServiceViewer(final Composite parent, final int style, final ServiceGroupDescriptor serviceGroupDescriptor) {
    super(parent, style);
    // The descriptor is required because every pick goes through the picker built from it.
    ServiceGroupDescriptor _requireNonNull = Objects.<ServiceGroupDescriptor>requireNonNull(serviceGroupDescriptor, "null serviceGroupDescriptor");
    this.serviceGroupDescriptor = _requireNonNull;
  }
  
  public static ServiceViewer newServiceViewer(final Composite parent, final int style, final ServiceGroupDescriptor serviceGroupDescriptor, final Procedures.Procedure1<? super ServiceViewer> builder) {
    ServiceViewer _xblockexpression = null;
    {
      // The builder callback configures the new viewer before it is returned.
      final ServiceViewer viewer = new ServiceViewer(parent, style, serviceGroupDescriptor);
      builder.apply(viewer);
      _xblockexpression = viewer;
    }
    return _xblockexpression;
  }
  
  @Override
  public String makeNewElement() {
    // The picker's Optional result drops a name already in elements, and an empty result, whether
    // from a cancelled pick or a duplicate, becomes null.
    return ServicePickerDialog.selectServiceAsString(this.control.getShell(), this.serviceGroupDescriptor).filter(((Predicate<String>) (String element) -> {
      return (!this.elements.contains(element));
    })).orElse(null);
  }
  
  @Override
  public String convert(final Object value) {
    return null;
  }
  
  @Override
  public void configureTableViewer(final TableViewer tableViewer) {
    final Procedures.Procedure1<TableViewerColumn> _function = (TableViewerColumn it) -> {
      final Procedures.Procedure1<ConfigurableColumnLabelProvider<String>> _function_1 = (ConfigurableColumnLabelProvider<String> it_1) -> {
        final Functions.Function1<String, String> _function_2 = (String element) -> {
          return element;
        };
        it_1.setText(_function_2);
        final Functions.Function1<String, Image> _function_3 = (String value) -> {
          return InvocableServiceUtil.getServiceImage(value);
        };
        it_1.setImage(_function_3);
      };
      Controls.labelProvider(it, String.class, _function_1);
      Controls.weight(it, 100, false);
    };
    Controls.newTableViewerColumn(tableViewer, "", _function);
    // ViewerComparator orders rows by their label text, which here is the service name itself.
    final ViewerComparator _viewerComparator = new ViewerComparator();
    tableViewer.setComparator(_viewerComparator);
    final IDoubleClickListener _function_1 = (DoubleClickEvent it) -> {
      // head gives the first selected name, or null for an empty selection, which edit ignores.
      String _head = IterableExtensions.<String>head(this.selection);
      this.edit(_head);
    };
    tableViewer.addDoubleClickListener(_function_1);
  }
  
  @Override
  public void add() {
    // Appends and selects the picked name; null means nothing new was chosen.
    final String newElem = this.makeNewElement();
    if ((newElem != null)) {
      this.elements.add(newElem);
      final StructuredSelection _structuredSelection = new StructuredSelection(newElem);
      this.setSelection(_structuredSelection);
    }
  }
  
  @Override
  public void edit(final String selection) {
    if ((selection != null)) {
      final String newService = this.makeNewElement();
      if ((newService != null)) {
        // Replaces the entry at its own index so list order stays put; for example, replacing b in
        // [a, b, c] with d gives [a, d, c].
        final int index = this.elements.indexOf(selection);
        this.elements.set(index, newService);
        final StructuredSelection _structuredSelection = new StructuredSelection(newService);
        this.setSelection(_structuredSelection);
      }
    }
  }
}
