/*
 * Drives the new-service wizard through a type page, an optional page for each registered service
 * creator, and a properties page. getNextPage routes from the type page to the selected type's own
 * page when its creator supplies one. Otherwise it goes to the properties page when that page has
 * properties to show. performFinish gathers location, name, type, namespace and properties into a
 * creation context and has the chosen type's creator produce the source. It writes that source as
 * a file and, on success, exposes the resulting Service through getService.
 */
package io.toro.coder.integrate.ui.invocation.servicepicker.wizard;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.ui.invocation.servicepicker.ServiceGroupDescriptor;
import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.property.InvocationEventProperty;
import io.toro.coder.integrate.ui.resource.AbstractNewFileWizard;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.integrate.core.invocation.Service;
import io.toro.integrate.core.invocation.ServiceGroup;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Pure;

@SuppressWarnings("all")
public class NewIntegrateServiceWizard extends AbstractNewFileWizard {
  private NewIntegrateServiceTypeWizardPage serviceTypePage;
  
  private NewIntegrateServicePropertiesWizardPage servicePropertiesPage;
  
  /**
   * Filled in addPages, so it is empty until pages are added; every type selectable on the type
   * page needs an entry here before getNextPage, canFinish or performFinish look it up.
   */
  private Map<ServiceGroup.Type, IntegrateServiceCreator> serviceTypeToCreator;
  
  /**
   * Holds pages only for types whose creator has a wizard page, and is only consulted after
   * hasWizardPage confirms one exists.
   */
  private Map<ServiceGroup.Type, IWizardPage> serviceTypeToPage;
  
  private IntegrateServiceCreatorManager serviceCreatorManager;
  
  private ServiceGroupDescriptor serviceGroupDescriptor;
  
  @Accessors({ AccessorType.PUBLIC_GETTER })
  private Service service;
  
  public NewIntegrateServiceWizard(final IntegrateServiceCreatorManager endpointServiceCreatorManager, final ServiceGroupDescriptor serviceGroupDescriptor) {
    super("New Service", null);
    this.serviceCreatorManager = Objects.<IntegrateServiceCreatorManager>requireNonNull(endpointServiceCreatorManager, "null serviceCreatorManager");
    this.serviceGroupDescriptor = Objects.<ServiceGroupDescriptor>requireNonNull(serviceGroupDescriptor, "null serviceGroupDescriptor");
    this.setIntegrateInstance(serviceGroupDescriptor.getIntegrateInstance());
    this.serviceTypeToCreator = CollectionLiterals.<ServiceGroup.Type, IntegrateServiceCreator>newHashMap();
    this.serviceTypeToPage = CollectionLiterals.<ServiceGroup.Type, IWizardPage>newHashMap();
  }
  
  @Override
  public void addPages() {
    final IntegrateInstance instance = this.serviceGroupDescriptor.getIntegrateInstance();
    final String packageName = this.serviceGroupDescriptor.getPackageName();
    NewIntegrateServiceTypeWizardPage _newIntegrateServiceTypeWizardPage = new NewIntegrateServiceTypeWizardPage(instance, packageName);
    NewIntegrateServiceTypeWizardPage _serviceTypePage = this.serviceTypePage = _newIntegrateServiceTypeWizardPage;
    this.addPage(_serviceTypePage);
    // If two creators share a type, the creator map keeps the last one but the page map keeps the
    // first page; both pages are still added to the wizard.
    final Consumer<IntegrateServiceCreator> _function = (IntegrateServiceCreator creator) -> {
      this.serviceTypeToCreator.put(creator.getServiceType(), creator);
      boolean _hasWizardPage = creator.hasWizardPage();
      if (_hasWizardPage) {
        final IWizardPage wizardPage = creator.createWizardPage(this.serviceGroupDescriptor);
        this.serviceTypeToPage.putIfAbsent(creator.getServiceType(), wizardPage);
        this.addPage(wizardPage);
      }
    };
    this.serviceCreatorManager.getCreators().forEach(_function);
    // Added last, so the properties page follows every type-specific page in the wizard's page
    // list.
    NewIntegrateServicePropertiesWizardPage _newIntegrateServicePropertiesWizardPage = new NewIntegrateServicePropertiesWizardPage(this.serviceGroupDescriptor);
    NewIntegrateServicePropertiesWizardPage _servicePropertiesPage = this.servicePropertiesPage = _newIntegrateServicePropertiesWizardPage;
    this.addPage(_servicePropertiesPage);
  }
  
  @Override
  public IWizardPage getNextPage(final IWizardPage page) {
    // Pages of unselected types are never reached, because routing jumps from the type page
    // straight to the selected type's page.
    if (((page == this.serviceTypePage) && this.serviceTypeToCreator.get(this.serviceTypePage.getServiceType()).hasWizardPage())) {
      final IWizardPage nextPage = this.serviceTypeToPage.get(this.serviceTypePage.getServiceType());
      this.updatePageImage(nextPage, this.serviceTypePage.getServiceType());
      return nextPage;
    }
    // Any page other than the properties page, including a type-specific page, leads to the
    // properties page when it has properties; from the properties page itself, or when it has
    // none, there is no next page.
    if (((page != this.servicePropertiesPage) && this.servicePropertiesPage.hasAvailableProperties())) {
      this.updatePageImage(this.servicePropertiesPage, this.serviceTypePage.getServiceType());
      return this.servicePropertiesPage;
    }
    return null;
  }
  
  @Override
  public boolean canFinish() {
    // Finishing is blocked if the type page or the properties page is incomplete, or if the
    // selected type's own page is incomplete.
    if ((!this.serviceTypePage.isPageComplete()) || 
      ((!this.servicePropertiesPage.isPageComplete()) || 
        ((this.serviceTypeToCreator.get(this.serviceTypePage.getServiceType()).hasWizardPage()) && 
          (!(this.serviceTypeToPage.get(this.serviceTypePage.getServiceType()).isPageComplete()))))) {
      return false;
    }
    return true;
  }
  
  @Override
  public boolean performFinish() {
    String _location = this.serviceTypePage.getLocation();
    final Path location = new Path(_location);
    final IntegrateInstance instance = this.integrateInstance.get();
    String _filename = this.serviceTypePage.getFilename();
    ServiceGroup.Type _serviceType = this.serviceTypePage.getServiceType();
    // The namespace is derived from location plus file name; for example, /dev/orders/code with
    // name Hello gives the path /dev/orders/code/Hello.
    String _namespace = CoderResourceUtil.getNamespace(location.append(this.serviceTypePage.getFilename()));
    final Set<InvocationEventProperty> properties = this.servicePropertiesPage.getServiceProperties();
    final IntegrateServiceCreationContext context = new IntegrateServiceCreationContext(instance, _filename, _serviceType, location, _namespace, properties);
    final IntegrateServiceMetadata service = this.serviceTypeToCreator.get(this.serviceTypePage.getServiceType()).create(context);
    String _source = service.getSource();
    String _filename_1 = this.serviceTypePage.getFilename();
    String _fileExtension = this.serviceTypePage.getFileExtension();
    String _location_1 = this.serviceTypePage.getLocation();
    // If the file is not created, performFinish returns false and service keeps its previous
    // value.
    final boolean created = this.createFile(_source, _filename_1, _fileExtension, _location_1, false);
    if (created) {
      this.service = service.getService();
      return true;
    }
    return false;
  }
  
  /**
   * Uses the same type-to-image mapping as the type page's banner, so later pages show the chosen
   * type's wizard image; a null or unlisted type clears it.
   */
  public void updatePageImage(final IWizardPage page, final ServiceGroup.Type serviceType) {
    if (serviceType != null) {
      switch (serviceType) {
        case GLOOP:
          page.setImageDescriptor(CoderUIPlugin.getImageDescriptor(Images.GLOOP_SERVICE_WIZARD));
          break;
        case FLUX:
          page.setImageDescriptor(CoderUIPlugin.getImageDescriptor(Images.FLUX_WIZARD));
          break;
        case GROOVY:
          page.setImageDescriptor(CoderUIPlugin.getImageDescriptor(Images.GROOVY_WIZARD));
          break;
        default:
          page.setImageDescriptor(null);
          break;
      }
    } else {
      page.setImageDescriptor(null);
    }
  }
  
  @Pure
  public Service getService() {
    return this.service;
  }
}
