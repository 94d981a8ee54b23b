/*
 * Table viewer of endpoint names whose rows are edited through EndpointNameEditingSupport and
 * whose new rows take the first unused name from an ordered pool. init creates the pool as an
 * empty insertion-ordered set that callers fill through getAvailableNames; the editing support
 * gets the same set instance, so names added later are visible to both. newEndpointNameViewer
 * constructs the viewer and then hands it to a builder for setup.
 */
package io.toro.coder.integrate.ui.endpoint;

import io.toro.coder.messages.Messages;
import io.toro.coder.ui.control.StringTableViewer;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.eclipse.xtext.xbase.lib.Pure;

@SuppressWarnings("all")
public class EndpointNameViewer extends StringTableViewer {
  @Accessors(AccessorType.PUBLIC_GETTER)
  private Set<String> availableNames;
  
  public EndpointNameViewer(final Composite parent, final int style) {
    super(parent, style);
  }
  
  public static EndpointNameViewer newEndpointNameViewer(final Composite parent, final int style, final Procedure1<? super EndpointNameViewer> builder) {
    EndpointNameViewer _xblockexpression = null;
    {
      final EndpointNameViewer viewer = new EndpointNameViewer(parent, style);
      builder.apply(viewer);
      _xblockexpression = viewer;
    }
    return _xblockexpression;
  }
  
  @Override
  public void init() {
    // The pool is replaced here, so init must run before createEditingSupport for the editor and
    // this viewer to share one set.
    super.init();
    LinkedHashSet<String> _newLinkedHashSet = CollectionLiterals.<String>newLinkedHashSet();
    this.availableNames = _newLinkedHashSet;
  }
  
  public EditingSupport createEditingSupport(final TableViewer tableViewer) {
    return new EndpointNameEditingSupport(tableViewer, this.availableNames);
  }
  
  /**
   * Returns the first pool name not already in the input, in insertion order: with pool [a, b, c]
   * and rows [a], it gives b. It returns null, after a warning dialog, when every name is used,
   * and returns null without a warning when the input or the pool is null.
   */
  public String makeNewElement() {
    String _xblockexpression = null;
    {
      final IObservableList<String> input = this.input.getValue();
      String _xifexpression = null;
      if (((input != null) && (this.availableNames != null))) {
        String _xblockexpression_1 = null;
        {
          final String firstAvailable = IterableExtensions.<String>findFirst(this.availableNames, ((Function1<String,Boolean>) (String it) -> {
            return Boolean.valueOf((!input.contains(it)));
          }));
          if ((firstAvailable == null)) {
            MessageDialog.openWarning(this.control.getShell(), "Endpoint Names", Messages.noAvailableChoices());
          }
          _xblockexpression_1 = firstAvailable;
        }
        _xifexpression = _xblockexpression_1;
      }
      _xblockexpression = _xifexpression;
    }
    return _xblockexpression;
  }
  
  public String convert(final Object value) {
    return null;
  }
  
  @Pure
  public Set<String> getAvailableNames() {
    return this.availableNames;
  }
}
