/*
 * Edits one row of a table of endpoint names through a read-only combo box whose choices are
 * limited to names not already used by another row. The table's input must be a List<String>:
 * getExistingNames casts it, getCellEditor filters against it, and setValue writes the chosen name
 * back into it by position. A single combo editor is created on first use and then reused, with
 * its choices recomputed each time a cell is edited.
 */
package io.toro.coder.integrate.ui.endpoint;

import com.google.common.base.Objects;

import io.toro.coder.ui.control.celleditor.CellEditorListener;
import io.toro.coder.xtend.common.annotations.Lazy;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

@SuppressWarnings("all")
public class EndpointNameEditingSupport extends EditingSupport {
  /**
   * Built on first request by getComboCellEditor and reused for every cell, so its input is
   * replaced on each edit.
   */
  @Lazy
  private ComboBoxViewerCellEditor comboCellEditor;
  
  private final TableViewer viewer;
  
  /**
   * The full pool of selectable names; this reference is kept, so later changes to the passed
   * collection show up in the next edit.
   */
  private final Collection<String> availableNames;
  
  public EndpointNameEditingSupport(final TableViewer viewer, final Collection<String> availableEndpointNames) {
    super(viewer);
    this.viewer = viewer;
    this.availableNames = availableEndpointNames;
  }
  
  public boolean canEdit(final Object element) {
    return (element instanceof String);
  }
  
  /**
   * Filters the pool to names absent from the table plus the name being edited. With pool [a, b,
   * c] and rows [a, b], editing b offers [b, c].
   */
  public CellEditor getCellEditor(final Object element) {
    ComboBoxViewerCellEditor _comboCellEditor = this.getComboCellEditor();
    final Procedure1<ComboBoxViewerCellEditor> _function = new Procedure1<ComboBoxViewerCellEditor>() {
      public void apply(final ComboBoxViewerCellEditor it) {
        Iterable<String> _filter = IterableExtensions.<String>filter(EndpointNameEditingSupport.this.availableNames, ((Function1<String,Boolean>) (String it_1) -> {
          // Keeping the current value lets the combo preselect it, since getValue returns the
          // element unchanged.
          return Boolean.valueOf(((!EndpointNameEditingSupport.this.getExistingNames().contains(it_1)) || Objects.equal(element, it_1)));
        }));
        List<String> _list = IterableExtensions.<String>toList(_filter);
        it.setInput(_list);
      }
    };
    return ObjectExtensions.<ComboBoxViewerCellEditor>operator_doubleArrow(_comboCellEditor, _function);
  }
  
  public Object getValue(final Object element) {
    return element;
  }
  
  /**
   * A null value is ignored; otherwise the first row equal to the old name is replaced in the
   * input list, so with duplicate rows only the first changes.
   */
  public void setValue(final Object element, final Object value) {
    if ((value != null)) {
      final List<String> list = this.getExistingNames();
      final int index = list.indexOf(element);
      list.set(index, ((String) value));
      // The list is changed in place, so the viewer is refreshed for the new value to redraw the
      // row.
      this.viewer.refresh(value, false);
    }
  }
  
  public List<String> getExistingNames() {
    Object _input = this.viewer.getInput();
    return ((List<String>) _input);
  }
  
  /**
   * READ_ONLY stops free typing, so only names from the filtered list can be chosen.
   */
  private ComboBoxViewerCellEditor initComboCellEditor() {
    ComboBoxViewerCellEditor _xblockexpression = null;
    {
      Control _control = this.viewer.getControl();
      final ComboBoxViewerCellEditor cellEditor = new ComboBoxViewerCellEditor(((Composite) _control), SWT.READ_ONLY);
      cellEditor.setContentProvider(ArrayContentProvider.getInstance());
      LabelProvider _labelProvider = new LabelProvider();
      cellEditor.setLabelProvider(_labelProvider);
      final CellEditorListener cellEditorListener = new CellEditorListener(cellEditor);
      cellEditor.addListener(cellEditorListener);
      _xblockexpression = cellEditor;
    }
    return _xblockexpression;
  }
  
  public ComboBoxViewerCellEditor getComboCellEditor() {
    if ((this.comboCellEditor == null)) {
      ComboBoxViewerCellEditor _initComboCellEditor = this.initComboCellEditor();
      this.comboCellEditor = _initComboCellEditor;
    }
    return this.comboCellEditor;
  }
}
