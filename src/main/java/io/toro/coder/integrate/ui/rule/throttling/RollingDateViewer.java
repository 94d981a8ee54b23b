/*
 * Table viewer that lists RollingDate rows in Unit, Unit Amount and Limits columns and lets the
 * user add or edit them through RollingDateDialog. Adding and editing both pass the dialog the
 * periods of every current row so it can reject a duplicate period. After a successful add or
 * edit, the affected row becomes the only selection, and double-clicking starts an edit of the
 * first selected row.
 */
package io.toro.coder.integrate.ui.rule.throttling;

import io.toro.coder.ui.control.GenericTableViewer;
import io.toro.coder.xtend.common.extensions.CollectionExtensions2;
import io.toro.coder.xtend.common.ui.control.ConfigurableColumnLabelProvider;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.throttling.ChronoPeriodDuration;

import java.util.Collections;
import java.util.function.Consumer;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

@SuppressWarnings("all")
public class RollingDateViewer extends GenericTableViewer<RollingDate> {
  public RollingDateViewer(final Composite parent, final int style) {
    super(parent, style);
  }
  
  /**
   * Constructs the viewer, lets the builder configure it, then returns it; the builder runs before
   * the caller gets the reference.
   */
  public static RollingDateViewer newRollingDateViewer(final Composite parent, final int style, final Procedure1<? super RollingDateViewer> builder) {
    RollingDateViewer _xblockexpression = null;
    {
      final RollingDateViewer viewer = new RollingDateViewer(parent, style);
      builder.apply(viewer);
      _xblockexpression = viewer;
    }
    return _xblockexpression;
  }
  
  /**
   * Builds the three columns, installs the sort order and wires double-click to edit.
   */
  public void configureTableViewer(final TableViewer it) {
    final Table table = it.getTable();
    table.setHeaderVisible(true);
    final Procedure1<TableViewerColumn> _function = (TableViewerColumn it_1) -> {
      final Procedure1<ConfigurableColumnLabelProvider<RollingDate>> _function_1 = (ConfigurableColumnLabelProvider<RollingDate> it_2) -> {
        final Function1<RollingDate, String> _function_2 = (RollingDate it_3) -> {
          // Shows the unit's enum name as is, unlike the dialog combo, which prettifies it.
          return it_3.getUnit().toString();
        };
        it_2.setText(_function_2);
      };
      Controls.<RollingDate>labelProvider(it_1, RollingDate.class, _function_1);
      // Gives the Unit column weight 4, against 3 for each of the other two columns.
      Controls.weight(it_1, 4, true);
    };
    Controls.newTableViewerColumn(it, "Unit", _function);
    final Procedure1<TableViewerColumn> _function_1 = (TableViewerColumn it_1) -> {
      final Procedure1<ConfigurableColumnLabelProvider<RollingDate>> _function_2 = (ConfigurableColumnLabelProvider<RollingDate> it_2) -> {
        final Function1<RollingDate, String> _function_3 = (RollingDate it_3) -> {
          return String.valueOf(it_3.getUnitAmount());
        };
        it_2.setText(_function_3);
      };
      Controls.<RollingDate>labelProvider(it_1, RollingDate.class, _function_2);
      Controls.weight(it_1, 3, true);
    };
    Controls.newTableViewerColumn(it, "Unit Amount", _function_1);
    final Procedure1<TableViewerColumn> _function_2 = (TableViewerColumn it_1) -> {
      final Procedure1<ConfigurableColumnLabelProvider<RollingDate>> _function_3 = (ConfigurableColumnLabelProvider<RollingDate> it_2) -> {
        final Function1<RollingDate, String> _function_4 = (RollingDate it_3) -> {
          return String.valueOf(it_3.getLimits());
        };
        it_2.setText(_function_4);
      };
      Controls.<RollingDate>labelProvider(it_1, RollingDate.class, _function_3);
      Controls.weight(it_1, 3, true);
    };
    Controls.newTableViewerColumn(it, "Limits", _function_2);
    // Sorts by unit, shortest first, then by amount within a unit. Any pair that is not two
    // RollingDates compares as equal.
    ViewerComparator _viewerComparator = new ViewerComparator() {
      @Override
      public int compare(final Viewer viewer, final Object left, final Object right) {
        if (((left instanceof RollingDate) && (right instanceof RollingDate))) {
          int _compare = Integer.compare(((RollingDate) left).getUnit().ordinal(), ((RollingDate) right).getUnit().ordinal());
          if ((_compare != 0)) {
            return _compare;
          }
          return Long.compare(((RollingDate) left).getUnitAmount(), ((RollingDate) right).getUnitAmount());
        }
        return 0;
      }
    };
    it.setComparator(_viewerComparator);
    IDoubleClickListener _function_3 = (DoubleClickEvent it_1) -> {
      // The head of an empty selection is null, which edit ignores.
      this.edit(IterableExtensions.<RollingDate>head(this.selection));
    };
    it.addDoubleClickListener(_function_3);
  }
  
  @Override
  public RollingDate convert(final Object value) {
    return null;
  }
  
  @Override
  public RollingDate makeNewElement() {
    // The dialog only needs periods for its duplicate check, so each row is mapped to its
    // ChronoPeriodDuration.
    final Function1<RollingDate, ChronoPeriodDuration> _function = (RollingDate it) -> {
      return it.getChronoPeriod();
    };
    // A cancelled dialog yields null, which add treats as nothing to insert.
    return RollingDateDialog.createRollingDate(this.control.getShell(), IterableExtensions.<ChronoPeriodDuration>toList(ListExtensions.<RollingDate, ChronoPeriodDuration>map(this.elements, _function))).orElse(null);
  }
  
  public void add() {
    final RollingDate newElem = this.makeNewElement();
    if ((newElem != null)) {
      // Appends at the end; the comparator set in configureTableViewer decides the displayed
      // order.
      this.elements.add(newElem);
      // Selects only the new row, replacing any previous selection.
      CollectionExtensions2.<RollingDate>replace(this.selection, Collections.<RollingDate>unmodifiableList(CollectionLiterals.<RollingDate>newArrayList(newElem)));
    }
  }
  
  @Override
  public void edit(final RollingDate selection) {
    if ((selection != null)) {
      final Function1<RollingDate, ChronoPeriodDuration> _function = (RollingDate it) -> {
        return it.getChronoPeriod();
      };
      // Replaces the row in place at the index of the original; indexOf matches by equals, so the
      // first row equal in period and limit is the one replaced.
      final Consumer<RollingDate> _function_1 = (RollingDate edited) -> {
        final int index = this.elements.indexOf(selection);
        this.elements.set(index, edited);
        CollectionExtensions2.<RollingDate>replace(this.selection, Collections.<RollingDate>unmodifiableList(CollectionLiterals.<RollingDate>newArrayList(edited)));
      };
      // The list passed on still contains the edited row's own period; the dialog exempts it, so
      // saving unchanged values is allowed.
      RollingDateDialog.editRollingDate(this.control.getShell(), IterableExtensions.<ChronoPeriodDuration>toList(ListExtensions.<RollingDate, ChronoPeriodDuration>map(this.elements, _function)), selection).ifPresent(_function_1);
    }
  }
}
