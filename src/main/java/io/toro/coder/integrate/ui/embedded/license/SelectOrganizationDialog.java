/*
 * A modal chooser for one organisation from a list of (code, name) pairs. A read-only combo labels
 * each pair by its value, the first pair is preselected, and every selection change updates
 * selectedOrganization. The caller reads that field after open returns OK. The only button is
 * "Select", with the OK id. The wizard takes the key of the returned pair as the organisation
 * code.
 */
package io.toro.coder.integrate.ui.embedded.license;

import io.toro.coder.xtend.common.ui.control.ConfigurableLabelProvider;
import io.toro.coder.xtend.common.ui.control.Controls;

import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.Pair;
import org.eclipse.xtext.xbase.lib.Procedures;
import org.eclipse.xtext.xbase.lib.Pure;

@SuppressWarnings("all")
class SelectOrganizationDialog extends Dialog {
  /**
   * Supplied by the caller and given to the combo directly as its input.
   */
  private final List<Pair<String, String>> organizations;

  @Accessors(AccessorType.PUBLIC_GETTER)
  private Pair<String, String> selectedOrganization;

  public SelectOrganizationDialog(final Shell parentShell, final List<Pair<String, String>> organizations) {
    super(parentShell);
    this.organizations = organizations;
  }

  @Override
  protected void configureShell(final Shell newShell) {
    super.configureShell(newShell);
    newShell.setText("Organizations");
  }

  @Override
  protected Point getInitialSize() {
    return new Point(300, 200);
  }

  @Override
  protected Control createDialogArea(final Composite parent) {
    Composite _xblockexpression = null;
    {
      final Control superArea = super.createDialogArea(parent);
      final Composite area = ((Composite) superArea);
      final Procedures.Procedure1<Composite> _function = (Composite it) -> {
        Controls.grabBoth(Controls.fillGridData(it));
        Controls.fillGridLayout(it);
        Controls.newLabel(it, "Please select an organization:");
        final Procedures.Procedure1<ComboViewer> _function_1 = (ComboViewer combo) -> {
          final Procedures.Procedure1<ConfigurableLabelProvider<Pair>> _function_2 = (ConfigurableLabelProvider<Pair> it_1) -> {
            // Labels show the pair's value, which is the name in the wizard's (code, name) pairs,
            // not the code.
            final Functions.Function1<Pair, String> _function_3 = (Pair pair) -> {
              Object _value = pair.getValue();
              return _value.toString();
            };
            it_1.setText(_function_3);
          };
          Controls.<Pair>labelProvider(combo, Pair.class, _function_2);
          combo.setContentProvider(ArrayContentProvider.getInstance());
          combo.setInput(this.organizations);
          boolean _isEmpty = this.organizations.isEmpty();
          boolean _not = (!_isEmpty);
          if (_not) {
            // Preselecting means that pressing Select without touching the combo still yields a
            // choice. For example, with [(A1,"Alpha"),(B2,"Beta")] the result is (A1,"Alpha")
            // unless Beta is picked.
            this.selectedOrganization = IterableExtensions.<Pair<String, String>>head(this.organizations);
            StructuredSelection _structuredSelection = new StructuredSelection(this.selectedOrganization);
            combo.setSelection(_structuredSelection);
          }
          final Procedures.Procedure1<SelectionChangedEvent> _function_3 = (SelectionChangedEvent it_1) -> {
            Object _firstElement = it_1.getStructuredSelection().getFirstElement();
            // The cast holds because the combo's input is the pair list set above.
            this.selectedOrganization = ((Pair<String, String>) _firstElement);
          };
          Controls.onSelection(combo, _function_3);
        };
        Controls.newComboViewer(it, SWT.READ_ONLY, _function_1);
      };
      Controls.newComposite(area, _function);
      _xblockexpression = area;
    }
    return _xblockexpression;
  }

  @Override
  protected void createButtonsForButtonBar(final Composite parent) {
    // Uses id 0 (the OK id), so pressing it makes open return Dialog.OK. Closing the window
    // instead gives Dialog.CANCEL, which the wizard treats as no choice.
    this.createButton(parent, 0, "Select", true);
  }

  @Pure
  public Pair<String, String> getSelectedOrganization() {
    return this.selectedOrganization;
  }
}
