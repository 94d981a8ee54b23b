/*
 * A modal picker that shows the services described by a ServiceGroupDescriptor in a filterable
 * tree, with a markdown description pane under it, and hands back the chosen Service. The
 * descriptor is shared, mutable state: the search box, type combo, package combo and
 * hidden-services checkbox each write a filter into it and then set it again as the tree input,
 * which makes the viewer reread its content. The hidden flag and the sash split are read from
 * dialog settings in the constructor and written back in close. "New..." runs a creation wizard
 * and, if it yields a service, closes this dialog with that service as the result.
 */
package io.toro.coder.integrate.ui.invocation.servicepicker;

import com.google.common.collect.ImmutableMap;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.ui.invocation.InvocableServiceUtil;
import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.IntegrateServiceCreatorManager;
import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.NewIntegrateServiceWizard;
import io.toro.coder.ipackage.api.IntegratePackageManager;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.markdown.MarkdownViewer;
import io.toro.coder.ui.markdown.MarkdownViewerToolBar;
import io.toro.integrate.core.invocation.Service;
import io.toro.integrate.core.invocation.ServiceGroup;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.databinding.swt.WidgetProperties;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;

@SuppressWarnings("restriction")
public class ServicePickerDialog extends ElementTreeSelectionDialog
{
   /**
    * Key of the dialog-settings section, fixed to this class's name, so subclasses share the same
    * stored size, flag and sash split.
    */
   static final private String ID_SERVICE_PICKER_DIALOG
            = ServicePickerDialog.class.getName();

   static final private String SETTING_SHOW_HIDDEN_SERVICES = "showHiddenServices";
   static final private String SETTING_SASH_WEIGHT = "sashWeight";

   /**
    * One past CLIENT_ID, so it stays clear of the standard button ids; buttonPressed routes it to
    * newPressed.
    */
   static final private int NEW_ID = IDialogConstants.CLIENT_ID + 1;

   /**
    * Each service type maps to MOD3 plus a letter. The same table feeds the combo labels, the
    * verify listener that stops those chords being typed into the search box, and the key listener
    * that switches the type.
    */
   static final private Map<ServiceGroupDescriptor.ServiceType,KeyStroke> typeToKey
            = ImmutableMap.<ServiceGroupDescriptor.ServiceType,KeyStroke>builder()
            .put(ServiceGroupDescriptor.ServiceType.ALL,
                     KeyStroke.getInstance(SWT.MOD3, 'A'))
            .put(ServiceGroupDescriptor.ServiceType.GLOOP,
                     KeyStroke.getInstance(SWT.MOD3, 'G'))
            .put(ServiceGroupDescriptor.ServiceType.FLUX,
                     KeyStroke.getInstance(SWT.MOD3, 'F'))
            .put(ServiceGroupDescriptor.ServiceType.JAVA,
                     KeyStroke.getInstance(SWT.MOD3, 'J'))
            .put(ServiceGroupDescriptor.ServiceType.GROOVY,
                     KeyStroke.getInstance(SWT.MOD3, 'Y'))
            .put(ServiceGroupDescriptor.ServiceType.CLASS,
                     KeyStroke.getInstance(SWT.MOD3, 'C'))
            .put(ServiceGroupDescriptor.ServiceType.BEAN,
                     KeyStroke.getInstance(SWT.MOD3, 'B'))
                     .build();

   /**
    * The tree input and the holder of every active filter; controls change it in place and then
    * call setInput again so the tree is rebuilt.
    */
   protected ServiceGroupDescriptor serviceGroupDescriptor;

   /**
    * Makes the first validator call return OK no matter what is selected; later calls check the
    * selection.
    */
   private boolean firstValidation = true;

   private boolean showHiddenServices;

   private Text searchText;
   private MarkdownViewer descViewer;

   private SashForm sash;
   /**
    * Upper pane's share out of 1000; the lower pane gets the rest, so the stored default of 700
    * gives weights {700, 300}.
    */
   private int sashWeight;

   protected ServicePickerDialog(Shell parent, ServiceGroupDescriptor serviceGroupDescriptor)
   {
      super(parent,
            new DelegatingStyledCellLabelProvider(new ServiceGroupLabelProvider()),
            new ServiceGroupContentProvider());
      setTitle("Services");
      setMessage("Select a Service:");
      setAllowMultiple(false);
      // The validator decides whether OK is enabled and whether the status line shows an error.
      setValidator(selection -> validateSelection(selection));
      setHelpAvailable(false);

      this.serviceGroupDescriptor = serviceGroupDescriptor;
      setInput(serviceGroupDescriptor);

      // Runs in the constructor so sashWeight and showHiddenServices are set before
      // doCreateTreeViewer builds the sash and the checkbox.
      readSettings();
   }

   @Override
   protected TreeViewer doCreateTreeViewer(Composite parent, int style)
   {
      sash = new SashForm(parent, SWT.VERTICAL);
      GridDataFactory.fillDefaults().grab(true, true).applyTo(sash);
      Composite upperSash = new Composite(sash, SWT.NONE);
      GridLayoutFactory.fillDefaults().applyTo(upperSash);
      Composite lowerSash = new Composite(sash, SWT.NONE);
      GridLayoutFactory.fillDefaults().applyTo(lowerSash);
      // Restores the saved split; saveSettings stores only the first weight, and the second is
      // rebuilt as 1000 minus it.
      sash.setWeights(new int[] { sashWeight, 1000 - sashWeight });

      Composite searchComposite = new Composite(upperSash, SWT.NONE);
      GridDataFactory.fillDefaults().grab(true, false).applyTo(searchComposite);

      searchText = new Text(searchComposite, SWT.SEARCH|SWT.ICON_CANCEL|SWT.ICON_SEARCH);
      // Fires only after 300 ms without further edits, so the tree is not rebuilt on every
      // keystroke; the name filter is lowercased before it goes into the descriptor.
      WidgetProperties.text(SWT.Modify).observeDelayed(300, searchText).addChangeListener(e -> {
         // The delayed event can arrive after the dialog has closed, when touching the disposed
         // tree would fail.
         if (getTreeViewer().getTree().isDisposed()) return;
         serviceGroupDescriptor.setServiceName(searchText.getText().toLowerCase());
         getTreeViewer().setInput(serviceGroupDescriptor);
      });
      GridDataFactory.fillDefaults().grab(true, false).applyTo(searchText);
      searchText.setMessage(
               new StringBuilder("Search service name or pattern (")
                  .append("*")
                  .append("), ")
                  .append(KeyStroke.getInstance(SWT.MOD1,'F').format())
                  .append(" to focus search")
                  .toString());

      LabelBuilder.newLabel(searchComposite, "Type:")
         .layoutData(GridDataFactory.swtDefaults().create());
      ComboViewer typeViewer = new ComboViewer(searchComposite, SWT.READ_ONLY);
      GridDataFactory.swtDefaults().applyTo(typeViewer.getControl());
      typeViewer.setContentProvider(ArrayContentProvider.getInstance());
      typeViewer.setLabelProvider(new LabelProvider() {
         @Override
         public String getText(Object element)
         {
            final ServiceGroupDescriptor.ServiceType serviceType
                     = (ServiceGroupDescriptor.ServiceType)element;
            // GLOOP becomes "Gloop", followed by its formatted shortcut from typeToKey.
            final String typeName = StringUtils.capitalize(serviceType.toString().toLowerCase());
            return new StringBuilder(typeName)
                     .append(" ")
                     .append(typeToKey.get(serviceType).format())
                     .toString();
         }
      });
      // Every ServiceType is offered, and ALL is preselected so the combo starts unfiltered.
      typeViewer.setInput(EnumSet.allOf(ServiceGroupDescriptor.ServiceType.class));
      typeViewer.setSelection(new StructuredSelection(ServiceGroupDescriptor.ServiceType.ALL));
      // Also fires when the key listener sets the selection, so keyboard shortcuts and mouse picks
      // take the same path into the descriptor.
      typeViewer.addSelectionChangedListener(e -> {
         if (!e.getSelection().isEmpty())
         {
            serviceGroupDescriptor.setServiceType((ServiceGroupDescriptor.ServiceType)
                     typeViewer.getStructuredSelection().getFirstElement());
            getTreeViewer().setInput(serviceGroupDescriptor);
         }
      });

      // The package combo appears only when the caller gave no package; the layout then needs five
      // columns (search, Type label and combo, Package label and combo) instead of three.
      if (serviceGroupDescriptor.getPackageName() == null)
      {
         LabelBuilder.newLabel(searchComposite, "Package:")
            .layoutData(GridDataFactory.swtDefaults().create());
         final ComboViewer packageNameViewer = new ComboViewer(searchComposite, SWT.READ_ONLY);
         GridDataFactory.swtDefaults().applyTo(packageNameViewer.getControl());
         packageNameViewer.setContentProvider(ArrayContentProvider.getInstance());
         final IntegratePackageManager packageManager
                  = CoderServiceUtil.getBundleService(IntegratePackageManager.class);
         // Package names of the descriptor's instance, leaving out "core".
         final List<String> packages = packageManager
                  .getPackages(serviceGroupDescriptor.getIntegrateInstance().getName())
                  .stream()
                  .map(io.toro.integrate.core.ipackage.Package::name)
                  .filter(name -> !"core".equals(name))
                  .collect(Collectors.toList());
         packageNameViewer.setInput(packages.toArray());
         // The first package is preselected and written into the descriptor so the tree starts
         // filtered; with no packages the descriptor's package stays null.
         if (!packages.isEmpty())
         {
            final String firstPackage = packages.get(0);
            serviceGroupDescriptor.setPackageName(firstPackage);
            packageNameViewer.setSelection(new StructuredSelection(firstPackage));
         }
         packageNameViewer.addSelectionChangedListener(e -> {
            if (!e.getSelection().isEmpty())
            {
               serviceGroupDescriptor.setPackageName(
                     packageNameViewer.getStructuredSelection().getFirstElement().toString());
               getTreeViewer().setInput(serviceGroupDescriptor);
            }
         });
         GridLayoutFactory.fillDefaults().numColumns(5).applyTo(searchComposite);
      }
      else
      {
         GridLayoutFactory.fillDefaults().numColumns(3).applyTo(searchComposite);
      }

      // The tree goes in the upper sash, under the search row; VIRTUAL with hash lookup lets large
      // trees be populated lazily and looked up by element.
      TreeViewer treeViewer
            = super.doCreateTreeViewer(upperSash, style|SWT.VIRTUAL);
      treeViewer.setUseHashlookup(true);
      treeViewer.addDoubleClickListener(e -> {
         // Uses the same rules as the validator, and okPressed is posted with asyncExec so it runs
         // after the double-click event has finished.
         if (validateSelection(treeViewer.getStructuredSelection().toArray()).isOK())
         {
            getShell().getDisplay().asyncExec(() -> okPressed());
         }
      });

      Composite descComposite = new Composite(lowerSash, SWT.NONE);
      GridDataFactory.fillDefaults().grab(true, true).applyTo(descComposite);
      GridLayoutFactory.fillDefaults().applyTo(descComposite);
      LabelBuilder.newLabel(descComposite, "Description:")
         .layoutData(GridDataFactory.fillDefaults().span(2, 1).create());
      descViewer = new MarkdownViewer(descComposite, MarkdownViewer.Layout.PREVIEW_ONLY, true,
            SWT.MULTI | SWT.READ_ONLY | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
      GridDataFactory.fillDefaults().grab(true, true).applyTo(descViewer);

      final MarkdownViewerToolBar descToolbar
               = new MarkdownViewerToolBar(descComposite, SWT.NONE);
      descToolbar.setMarkdownViewer(descViewer);
      GridDataFactory.fillDefaults().span(2, 1).applyTo(descToolbar);

      // The pane is cleared first, so an empty selection or an element that is neither a Service
      // nor a ServiceGroup leaves it blank.
      treeViewer.addSelectionChangedListener(e -> {
         Object selection = treeViewer.getStructuredSelection().getFirstElement();
         descViewer.setMarkdown("");
         if (selection != null)
         {
            final StringBuilder str = getDescription(selection, new StringBuilder());
            descViewer.setMarkdown(str.toString());
         }
      });

      // Placed in the lower sash and started from the saved flag; toggling it writes the flag into
      // the descriptor and reloads the tree.
      final Button hideBtn
            = (Button)ButtonBuilder.newButton(lowerSash, SWT.CHECK, "Show hidden services ("
                  + KeyStroke.getInstance(SWT.MOD3, 'H').format() + ")")
            .selected(showHiddenServices)
            .selectionListener(SelectionListener.widgetSelectedAdapter(e ->
                  {
                     showHiddenServices = ((Button)e.widget).getSelection();
                     serviceGroupDescriptor.setIncludeAdvancedService(showHiddenServices);
                     getTreeViewer().setInput(serviceGroupDescriptor);
                  }))
            .build();

      // keep shortcut and arrow keys from being typed into the search field
      searchText.addVerifyListener(e -> {
         if (e.keyCode=='h' && (e.stateMask&SWT.MOD3)!=0
                  || e.keyCode==SWT.ARROW_UP
                  || e.keyCode==SWT.ARROW_DOWN
                  || e.keyCode==SWT.ARROW_LEFT
                  || e.keyCode==SWT.ARROW_RIGHT)
            e.doit = false;
         else
         {
            // Also blocks any type shortcut: the key is uppercased to match the table, and any
            // shared modifier bit counts, so MOD3+g is kept out of the text.
            typeToKey.forEach((type,keyStroke) -> {
               final int keyCode = Character.toUpperCase(e.keyCode);
               if (keyCode == keyStroke.getNaturalKey()
                        && (e.stateMask & keyStroke.getModifierKeys()) != 0)
               {
                  e.doit = false;
               }
            });
         }
      });

      // Shared by the search box and the tree. MOD3+H flips the checkbox and sends a Selection
      // event by hand, because setSelection on an SWT button does not notify its listeners.
      final KeyListener keyListener = KeyListener.keyPressedAdapter(e -> {
         if (e.keyCode == 'h' && (e.stateMask & SWT.MOD3) != 0)
         {
            hideBtn.setSelection(!hideBtn.getSelection());
            hideBtn.notifyListeners(SWT.Selection, new Event());
            e.doit = false;
         }
         else
         {
            // A matching chord sets the type combo's selection, which in turn updates the
            // descriptor through the combo's selection listener.
            typeToKey.forEach((type,keyStroke) -> {
               final int keyCode = Character.toUpperCase(e.keyCode);
               if (keyCode == keyStroke.getNaturalKey()
                        && (e.stateMask & keyStroke.getModifierKeys()) != 0)
               {
                  typeViewer.setSelection(new StructuredSelection(type));
               }
            });
         }
      });

      searchText.addKeyListener(keyListener);
      treeViewer.getTree().addKeyListener(keyListener);
      // Only the tree gets this MOD1+F listener, sending focus back to the search box as its hint
      // text says.
      treeViewer.getTree().addKeyListener(KeyListener.keyPressedAdapter(e -> {
         if (e.keyCode=='f' && (e.stateMask & SWT.MOD1) != 0)
         {
            searchText.setFocus();
            e.doit = false;
         }
      }));

      return treeViewer;
   }

   @Override
   protected void createButtonsForButtonBar(Composite parent)
   {
      // Created before the standard buttons so "New..." sits ahead of OK and Cancel, and passed
      // true to make it the default button.
      createButton(parent, NEW_ID, "New...", true);
      super.createButtonsForButtonBar(parent);
   }

   @Override
   protected void buttonPressed(int buttonId)
   {
      if (buttonId == NEW_ID)
      {
         newPressed();
      }
      else
      {
         super.buttonPressed(buttonId);
      }
   }

   public Optional<String> getSelectedServiceAsString()
   {
      // Empty when getSelectedService is empty; otherwise the service's qualified name.
      return getSelectedService().map(Service::qualifiedName);
   }

   public Optional<Service> getSelectedService()
   {
      // If the dialog was cancelled or nothing was chosen, there is no first result, so this falls
      // through to empty.
      Object firstResult = getFirstResult();
      if (firstResult instanceof Service)
      {
         Service service = (Service)firstResult;
         return Optional.of(service);
      }
      else if (firstResult instanceof ServiceGroup)
      {
         final ServiceGroup serviceGroup = (ServiceGroup)firstResult;
         final ServiceGroup.Type type = serviceGroup.type();
         // A GLOOP or FLUX group that has services stands for its first service; any other group,
         // or one with no services, gives empty.
         if ((type==ServiceGroup.Type.GLOOP
               || type==ServiceGroup.Type.FLUX)
               && !serviceGroup.services().isEmpty())
         {
            return Optional.of(serviceGroup.services().get(0));
         }
      }
      return Optional.empty();
   }

   public static Optional<String> selectServiceAsString
         (Shell parent, ServiceGroupDescriptor serviceGroupDescriptor)
   {
      final ServicePickerDialog dlg
         = new ServicePickerDialog(parent, serviceGroupDescriptor);
      // open() blocks until the dialog closes, so the selection is read only after OK, Cancel or
      // the New wizard has ended it.
      dlg.open();
      return dlg.getSelectedServiceAsString();
   }

   public static Optional<Service> selectService
         (Shell parent, ServiceGroupDescriptor serviceGroupDescriptor)
   {
      final ServicePickerDialog dlg
         = new ServicePickerDialog(parent, serviceGroupDescriptor);
      dlg.open();
      return dlg.getSelectedService();
   }

   @Override
   public boolean close()
   {
      // Settings are saved before super.close disposes the widgets; saveSettings still checks the
      // sash in case it was never created or is already gone.
      saveSettings();
      return super.close();
   }

   private void readSettings()
   {
      IDialogSettings settings = getDialogBoundsSettings();
      // The first use of a new section reads false and 700, the defaults written in
      // getDialogBoundsSettings.
      showHiddenServices = settings.getBoolean(SETTING_SHOW_HIDDEN_SERVICES);
      sashWeight = settings.getInt(SETTING_SASH_WEIGHT);
   }

   private void saveSettings()
   {
      IDialogSettings settings = getDialogBoundsSettings();
      settings.put(SETTING_SHOW_HIDDEN_SERVICES, showHiddenServices);
      // If the sash was never built or is disposed, the previously stored split is kept.
      if (sash != null && !sash.isDisposed())
      {
         settings.put(SETTING_SASH_WEIGHT, sash.getWeights()[0]);
      }
   }

   /**
    * Overrides the base dialog's hook, so its size and this class's own keys live in one plugin
    * section. A missing section is created and seeded with 650 by 480, hidden services off and a
    * 700 split.
    */
   protected IDialogSettings getDialogBoundsSettings()
   {
      IDialogSettings settings = CoderUIPlugin.getInstance().getDialogSettings().getSection(ID_SERVICE_PICKER_DIALOG);
      if (settings == null)
      {
         settings = CoderUIPlugin.getInstance().getDialogSettings().addNewSection(ID_SERVICE_PICKER_DIALOG);
         settings.put("DIALOG_WIDTH", 650);
         settings.put("DIALOG_HEIGHT", 480);

         settings.put(SETTING_SHOW_HIDDEN_SERVICES, false);
         settings.put(SETTING_SASH_WEIGHT, 700);
      }
      return settings;
   }

   private IStatus validateSelection(Object[] selection)
   {
      // if this is the first time, ignore, but subsequent ones, validate.
      if (firstValidation)
      {
         firstValidation = false;
         return new Status(IStatus.OK, "io.toro.coder.ui", "");
      }

      IStatus error = new Status(IStatus.ERROR, "io.toro.coder.ui",
            "A Service must be selected");
      // An empty selection fails with the "A Service must be selected" error.
      if (selection.length < 1)
      {
         return error;
      }
      else
      {
         Object first = selection[0];
         if (first instanceof ServiceGroup)
         {
            final ServiceGroup serviceGroup = (ServiceGroup)first;
            // A GLOOP or FLUX group is accepted as a choice, matching getSelectedService, which
            // maps such a group to its first service.
            if (InvocableServiceUtil.isGloopOrFlux(serviceGroup))
            {
               return new Status(IStatus.OK, "io.toro.coder.ui", "");
            }
         }
         // Any other group, or an element that is not a Service, gives the error.
         return (first instanceof Service) ?
            new Status(IStatus.OK, "io.toro.coder.ui", "") : error;
      }
   }

   /**
    * Appends the markdown for a Service or a ServiceGroup into str and returns it; anything else
    * returns str unchanged, which is empty when called from the tree listener.
    */
   private StringBuilder getDescription(Object element, final StringBuilder str)
   {
      if (element instanceof Service)
      {
         return InvocableServiceUtil.makeServiceDescription((Service)element, str);
      }
      else if (element instanceof ServiceGroup)
      {
         return InvocableServiceUtil.makeServiceGroupDescription((ServiceGroup)element, str);
      }
      else
         return str;
   }

   private void newPressed()
   {
      final NewIntegrateServiceWizard wizard
                     = new NewIntegrateServiceWizard
                           (CoderServiceUtil.getBundleService(IntegrateServiceCreatorManager.class),
                                 serviceGroupDescriptor);
      // The wizard is started with an empty selection; the descriptor passed to its constructor
      // gives it the current filters.
      wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
      WizardDialog dlg = new WizardDialog(getShell(), wizard);
      // On cancel, or when the wizard made no service, the picker stays open.
      if (dlg.open() == IDialogConstants.OK_ID && wizard.getService() != null)
      {
         // The return code and result are set before close so that open() reports OK and
         // getFirstResult returns the new service.
         setReturnCode(IDialogConstants.OK_ID);
         setResult(Arrays.asList(wizard.getService()));
         close();
      }
   }
}
