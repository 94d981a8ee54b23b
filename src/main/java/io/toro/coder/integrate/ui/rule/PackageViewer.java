/*
 * Shows a one-column table of package names for one instance, where adding or editing an entry
 * opens a selection dialog instead of taking typed text. The dialog lists the instance's packages
 * other than "core" and other than names already in the table, and makeNewElement returns the
 * chosen name or null. add, edit and double-click all go through makeNewElement, so every entry
 * comes from that dialog. The table rows and the dialog rows both show the same package icon.
 */
package io.toro.coder.integrate.ui.rule;

import com.google.common.base.Objects;

import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.control.GenericTableViewer;
import io.toro.coder.ui.util.DialogUtil;
import io.toro.coder.xtend.common.ui.control.ConfigurableColumnLabelProvider;
import io.toro.coder.xtend.common.ui.control.ConfigurableLabelProvider;
import io.toro.coder.xtend.common.ui.control.Controls;

import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Functions.Function1;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

@SuppressWarnings("all")
public class PackageViewer extends GenericTableViewer<String> {
  @Extension
  private final IntegratePackageManager packageManager;
  
  private final String instanceName;
  
  /**
   * Label provider for the selection dialog, whose rows are package objects rather than the name
   * strings held in the table.
   */
  private final ConfigurableLabelProvider<io.toro.martini.ipackage.Package> elementListLabelProvider;
  
  public PackageViewer(final Composite parent, final int style, final IntegratePackageManager packageManager, final String instanceName) {
    super(parent, style);
    this.packageManager = packageManager;
    this.instanceName = instanceName;
    final ConfigurableLabelProvider<io.toro.martini.ipackage.Package> _configurableLabelProvider = new ConfigurableLabelProvider<io.toro.martini.ipackage.Package>();
    final Procedure1<ConfigurableLabelProvider<io.toro.martini.ipackage.Package>> _function = (ConfigurableLabelProvider<io.toro.martini.ipackage.Package> it) -> {
      final Function1<io.toro.martini.ipackage.Package, String> _function_1 = (io.toro.martini.ipackage.Package it_1) -> {
        return it_1.name();
      };
      it.setText(_function_1);
      final Function1<io.toro.martini.ipackage.Package, Image> _function_2 = (io.toro.martini.ipackage.Package it_1) -> {
        return CoderUIPlugin.getImage("integrate_package");
      };
      it.setImage(_function_2);
    };
    final ConfigurableLabelProvider<io.toro.martini.ipackage.Package> _doubleArrow = ObjectExtensions.<ConfigurableLabelProvider<io.toro.martini.ipackage.Package>>operator_doubleArrow(_configurableLabelProvider, _function);
    this.elementListLabelProvider = _doubleArrow;
  }
  
  /**
   * The builder runs on the viewer after the constructor finishes, so it can configure an already
   * initialized instance.
   */
  public static PackageViewer newPackageViewer(final Composite parent, final int style, final IntegratePackageManager packageManager, final String instanceName, final Procedure1<? super PackageViewer> builder) {
    final PackageViewer viewer = new PackageViewer(parent, style, packageManager, instanceName);
    builder.apply(viewer);
    return viewer;
  }
  
  /**
   * Example: if the instance has packages core, a and b and the table already holds a, the dialog
   * offers only b; choosing it returns "b", and cancelling returns null.
   */
  @Override
  public String makeNewElement() {
    String _xblockexpression = null;
    {
      final Function1<io.toro.martini.ipackage.Package, Boolean> _function = (io.toro.martini.ipackage.Package it) -> {
        String _name = it.name();
        // Objects.equal handles a null name, which simply counts as not "core".
        return Boolean.valueOf((!Objects.equal(_name, "core")));
      };
      final Function1<io.toro.martini.ipackage.Package, Boolean> _function_1 = (io.toro.martini.ipackage.Package p) -> {
        String _name = p.name();
        // Comparing by name keeps the dialog from offering a package that is already listed, so
        // the table never gets a duplicate name through this path.
        return Boolean.valueOf(this.elements.contains(_name));
      };
      final List<io.toro.martini.ipackage.Package> packages = IterableExtensions.<io.toro.martini.ipackage.Package>toList(IterableExtensions.<io.toro.martini.ipackage.Package>reject(IterableExtensions.<io.toro.martini.ipackage.Package>filter(this.packageManager.getPackages(this.instanceName), _function), _function_1));
      final Shell shell = this.control.getShell();
      final String _integratePackagesTitle = IntegrateMessages.integratePackagesTitle();
      final String _selectIntegratePackage = IntegrateMessages.selectIntegratePackage();
      final String _plus = (_selectIntegratePackage + ":");
      final Function<io.toro.martini.ipackage.Package, String> _function_2 = (io.toro.martini.ipackage.Package it) -> {
        return it.name();
      };
      // Maps the chosen package to its name, and an empty dialog result becomes null so that
      // callers can test for null.
      _xblockexpression = DialogUtil.<io.toro.martini.ipackage.Package, String>elementListDialog(shell, _integratePackagesTitle, _plus, packages, this.elementListLabelProvider).map(_function_2).orElse(null);
    }
    return _xblockexpression;
  }
  
  /**
   * Sets up a single unlabeled column showing each name with the package icon, sorted by
   * ViewerComparator's default ordering of the label text.
   */
  public void configureTableViewer(final TableViewer tableViewer) {
    final Procedure1<TableViewerColumn> _function = (TableViewerColumn p) -> {
      final Procedure1<ConfigurableColumnLabelProvider<String>> _function_1 = (ConfigurableColumnLabelProvider<String> it) -> {
        final Function1<String, String> _function_2 = (String it_1) -> {
          return it_1;
        };
        it.setText(_function_2);
        final Function1<String, Image> _function_3 = (String it_1) -> {
          return CoderUIPlugin.getImage("integrate_package");
        };
        it.setImage(_function_3);
      };
      Controls.<String>labelProvider(p, String.class, _function_1);
      // With a weight of 100 as the only column, this column takes the full table width.
      Controls.weight(p, 100, false);
    };
    Controls.newTableViewerColumn(tableViewer, "", _function);
    ViewerComparator _viewerComparator = new ViewerComparator();
    tableViewer.setComparator(_viewerComparator);
    final IDoubleClickListener _function_1 = (DoubleClickEvent it) -> {
      // Edits the first selected name; with an empty selection head yields null, which edit
      // ignores.
      this.edit(IterableExtensions.<String>head(this.selection));
    };
    tableViewer.addDoubleClickListener(_function_1);
  }
  
  @Override
  public String convert(final Object value) {
    return null;
  }
  
  public void add() {
    final String newElem = this.makeNewElement();
    // A cancelled dialog returns null, so nothing is added and the selection stays as it was.
    if ((newElem != null)) {
      this.elements.add(newElem);
      final StructuredSelection selectionOfNew = new StructuredSelection(newElem);
      this.setSelection(selectionOfNew);
    }
  }
  
  @Override
  public void edit(final String selection) {
    if ((selection != null)) {
      final String newPackage = this.makeNewElement();
      if ((newPackage != null)) {
        final int index = this.elements.indexOf(selection);
        this.elements.set(index, newPackage);
        final StructuredSelection selectionOfNew = new StructuredSelection(newPackage);
        this.setSelection(selectionOfNew);
      }
    }
  }
}
