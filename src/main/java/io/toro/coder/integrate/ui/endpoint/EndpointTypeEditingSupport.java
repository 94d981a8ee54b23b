/*
 * Edits a table row that holds an endpoint type key through a read-only combo box listing
 * Endpoint.Type values whose keys are not used by other rows. Rows are String keys while the combo
 * works with Endpoint.Type values: getValue turns a key into its type for preselection, and
 * setValue turns the chosen type back into its key and writes it into the viewer's input list,
 * which must be a List<String>. The combo editor is created once on first use and reused, with its
 * choices recomputed for every edit.
 */
package io.toro.coder.integrate.ui.endpoint;

import com.google.common.base.Objects;

import io.toro.coder.core.util.StringUtil;
import io.toro.coder.ui.control.celleditor.CellEditorListener;
import io.toro.coder.xtend.common.annotations.Lazy;
import io.toro.coder.xtend.common.ui.control.ConfigurableLabelProvider;
import io.toro.martini.endpoint.Endpoint;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxViewerCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

@SuppressWarnings("all")
public class EndpointTypeEditingSupport extends EditingSupport {
  @Lazy
  private ComboBoxViewerCellEditor comboCellEditor;
  
  private final TableViewer viewer;
  
  /**
   * The pool of selectable types; comparisons against table rows go through each type's key.
   */
  private final Collection<Endpoint.Type> availableTypes;
  
  public EndpointTypeEditingSupport(final TableViewer viewer, final Collection<Endpoint.Type> availableTypes) {
    super(viewer);
    this.viewer = viewer;
    this.availableTypes = availableTypes;
  }
  
  public boolean canEdit(final Object element) {
    return (element instanceof String);
  }
  
  /**
   * Keeps types whose key is not in the table, plus the type whose key equals the edited row. With
   * types A, B, C keyed a, b, c and rows [a, b], editing b offers B and C.
   */
  public CellEditor getCellEditor(final Object element) {
    ComboBoxViewerCellEditor _comboCellEditor = this.getComboCellEditor();
    final Procedure1<ComboBoxViewerCellEditor> _function = new Procedure1<ComboBoxViewerCellEditor>() {
      public void apply(final ComboBoxViewerCellEditor it) {
        Iterable<Endpoint.Type> _filter = IterableExtensions.<Endpoint.Type>filter(EndpointTypeEditingSupport.this.availableTypes, ((Function1<Endpoint.Type,Boolean>) (Endpoint.Type it_1) -> {
          return Boolean.valueOf(((!EndpointTypeEditingSupport.this.getExistingTypes().contains(it_1.getKey())) || Objects.equal(element, it_1.getKey())));
        }));
        List<Endpoint.Type> _list = IterableExtensions.<Endpoint.Type>toList(_filter);
        it.setInput(_list);
      }
    };
    return ObjectExtensions.<ComboBoxViewerCellEditor>operator_doubleArrow(_comboCellEditor, _function);
  }
  
  /**
   * Converts the row's key to its type so the combo, whose input holds types, can select the
   * matching entry.
   */
  public Object getValue(final Object element) {
    return Endpoint.Type.fromKey(((String) element));
  }
  
  /**
   * A null value is ignored; otherwise the first row equal to the old key gets the chosen type's
   * key, so with duplicate rows only the first is replaced.
   */
  public void setValue(final Object element, final Object value) {
    if ((value != null)) {
      final List<String> list = this.getExistingTypes();
      final int index = list.indexOf(element);
      final String key = ((Endpoint.Type) value).getKey();
      list.set(index, key);
      // The refresh uses the stored key, since the row elements are keys, not types.
      this.viewer.refresh(key, false);
    }
  }
  
  public List<String> getExistingTypes() {
    Object _input = this.viewer.getInput();
    return ((List<String>) _input);
  }
  
  /**
   * The label provider renders each type through StringUtil.prettifyEnum, so the combo shows
   * readable names while its input stays the enum values.
   */
  private ComboBoxViewerCellEditor initComboCellEditor() {
    ComboBoxViewerCellEditor _xblockexpression = null;
    {
      Control _control = this.viewer.getControl();
      // READ_ONLY limits input to the filtered types, so only keys of listed types reach setValue.
      final ComboBoxViewerCellEditor cellEditor = new ComboBoxViewerCellEditor(((Composite) _control), SWT.READ_ONLY);
      cellEditor.setContentProvider(ArrayContentProvider.getInstance());
      ConfigurableLabelProvider<Object> _configurableLabelProvider = new ConfigurableLabelProvider<Object>();
      final Procedure1<ConfigurableLabelProvider<Object>> _function = new Procedure1<ConfigurableLabelProvider<Object>>() {
        public void apply(final ConfigurableLabelProvider<Object> it) {
          final Function1<Object, String> _function = new Function1<Object, String>() {
            public String apply(final Object value) {
              return StringUtil.prettifyEnum(((Endpoint.Type) value));
            }
          };
          it.setText(_function);
        }
      };
      ConfigurableLabelProvider<Object> _doubleArrow = ObjectExtensions.<ConfigurableLabelProvider<Object>>operator_doubleArrow(_configurableLabelProvider, _function);
      cellEditor.setLabelProvider(_doubleArrow);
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
