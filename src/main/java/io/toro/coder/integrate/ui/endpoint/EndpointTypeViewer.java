/*
 * Edits a list of endpoint type keys in a one-column string table. Each row holds the string key
 * of a type, and the column shows that key as its prettified enum name. Editing offers the types
 * kept in availableTypes, and makeNewElement gives a new row the first offered type the list does
 * not hold yet. init fills availableTypes, and both configureTableViewer and makeNewElement read
 * that field, so they see the filtered set only once init has run.
 */
package io.toro.coder.integrate.ui.endpoint;

import io.toro.coder.core.util.StringUtil;
import io.toro.coder.messages.Messages;
import io.toro.coder.ui.control.StringTableViewer;
import io.toro.coder.xtend.common.ui.control.ConfigurableColumnLabelProvider;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.martini.endpoint.Endpoint;

import java.util.EnumSet;
import java.util.Set;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.eclipse.xtext.xbase.lib.Procedures;

public class EndpointTypeViewer
    extends StringTableViewer
{
  /**
   * Every Endpoint.Type constant except UNRECOGNIZED and ANY, iterated in declaration order; null
   * until init assigns it.
   */
  private EnumSet<Endpoint.Type> availableTypes;

  public EndpointTypeViewer(Composite parent, int style)
  {
    super(parent, style);
  }

  /**
   * Builds the viewer and hands it to builder before returning it, so a caller can create and
   * configure it in one expression.
   */
  public static EndpointTypeViewer newEndpointTypeViewer(Composite parent, int style, Procedures.Procedure1<? super EndpointTypeViewer> builder)
  {
    final EndpointTypeViewer viewer = new EndpointTypeViewer(parent, style);
    builder.apply(viewer);
    return viewer;
  }

  @Override
  public void init()
  {
    super.init();
    {
      {
        // complementOf keeps every other constant: with constants A, UNRECOGNIZED, B, ANY, C the
        // set would be {A, B, C}.
        EnumSet<Endpoint.Type> _of = EnumSet.<Endpoint.Type>of(Endpoint.Type.UNRECOGNIZED, Endpoint.Type.ANY);
        EnumSet<Endpoint.Type> _complementOf = EnumSet.<Endpoint.Type>complementOf(_of);
        availableTypes = _complementOf;
      }
    }
  }

  public void configureTableViewer(final TableViewer tableViewer)
  {
    // Configures the single column: label text from the key, editing limited to availableTypes,
    // and a weight of 100.
    final Procedures.Procedure1<TableViewerColumn> _function = (TableViewerColumn it) -> {
      final Procedures.Procedure1<ConfigurableColumnLabelProvider<String>> _function_1 = (ConfigurableColumnLabelProvider<String> provider) -> {
        final Functions.Function1<String, String> _function_2 = (String key) -> {
          // Each cell value is a type key, so it is turned back into its Endpoint.Type and shown
          // as the prettified enum name rather than the raw key.
          Endpoint.Type _fromKey = Endpoint.Type.fromKey(key);
          return StringUtil.prettifyEnum(_fromKey);
        };
        provider.setText(_function_2);
      };
      Controls.labelProvider(it, String.class, _function_1);
      // The editing support receives the availableTypes reference held when the column is built,
      // so UNRECOGNIZED and ANY are not offered once init has assigned it.
      EndpointTypeEditingSupport _endpointTypeEditingSupport = new EndpointTypeEditingSupport(tableViewer, this.availableTypes);
      it.setEditingSupport(_endpointTypeEditingSupport);
      Controls.weight(it, 100, false);
    };
    // The column gets empty header text.
    Controls.newTableViewerColumn(tableViewer, "", _function);
  }

  public String convert(final Object value)
  {
    return null;
  }

  /**
   * Returns the key for a new row, or null when no row should be added. A null input gives null
   * with no message. When every available type is already listed, a warning is shown and null is
   * returned.
   */
  public String makeNewElement()
  {
    String _xifexpression = null;
    boolean _notEquals = (this.input.getValue() != null);
    if (_notEquals)
    {
      String _xblockexpression = null;
      {
        IObservableList<String> _readValue = this.input.getValue();
        final Functions.Function1<String, Endpoint.Type> _function = (String key) -> {
          return Endpoint.Type.fromKey(key);
        };
        // Keys already in the list are mapped back to types and collected into a set, so a
        // duplicate key counts once.
        final Set<Endpoint.Type> existingTypes = IterableExtensions.<Endpoint.Type>toSet(ListExtensions.<String, Endpoint.Type>map(_readValue, _function));
        // first available type that is not in the list yet
        Endpoint.Type _findFirst = IterableExtensions.<Endpoint.Type>findFirst(this.availableTypes, ((Functions.Function1<Endpoint.Type, Boolean>) (Endpoint.Type it) -> {
          return Boolean.valueOf((!existingTypes.contains(it)));
        }));
        String _key = null;
        // Example: if the list already holds the keys of the first two available types, findFirst
        // returns the third type and its key becomes the new row.
        if (_findFirst!=null)
        {
          _key=_findFirst.getKey();
        }
        else
        {
          String _xblockexpression_1 = null;
          {
            // Reached only when the list covers every available type; the warning dialog blocks
            // until the user closes it.
            MessageDialog.openWarning(this.control.getShell(), "Endpoint Types", Messages.noAvailableChoices());
            _xblockexpression_1 = (null);
          }
          _key=_xblockexpression_1;
        }
        _xblockexpression = (_key);
      }
      _xifexpression = _xblockexpression;
    }
    return _xifexpression;
  }
}
