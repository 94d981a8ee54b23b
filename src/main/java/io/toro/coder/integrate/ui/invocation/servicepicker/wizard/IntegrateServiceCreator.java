package io.toro.coder.integrate.ui.invocation.servicepicker.wizard;

import io.toro.coder.integrate.ui.invocation.servicepicker.ServiceGroupDescriptor;
import io.toro.integrate.core.invocation.ServiceGroup;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * A creator of {@link IntegrateServiceMetadata}.  Users that wish to add integrate service creators must register
 * an implementation as an OSGi service.  They will automatically be registered and made available to the service
 * creation system.
 *
 */
public interface IntegrateServiceCreator {

  /**
   * @return the {@link ServiceGroup.Type} associated with the tree group under 
   * which this creator must be placed in the endpoint service picker.
   */
  public ServiceGroup.Type getServiceType();

  /**
   * @return true if this service provides a custom wizard dialog page for
   * allowing users to configure/create the service, false otherwise.
   * The default implementation returns false.
   *
   * @see #createWizardPage(ServiceGroupDescriptor)
   */
  default boolean hasWizardPage() {
    // Returning false tells callers not to ask this creator for a page. An implementation that
    // overrides one of the two page methods should override the other to match.
    return false;
  }

  /**
   * Optional method. An implementation of this interface may provide a custom wizard page for
   * allowing users to configure/create the service.
   * <br /><br />
   * This method is meant to be used when <tt>hasWizardPage()</tt> returns <tt>true</tt>.
   *
   * @return a custom wizard page for allowing users to configure/create the service,
   *         or {@code null} in the default implementation
   *
   * @see #hasWizardPage()
   */
  default IWizardPage createWizardPage(ServiceGroupDescriptor serviceGroupDescriptor) {
    // Null is only valid while hasWizardPage returns false. Creators without a page are expected
    // to build their metadata in create from the context alone.
    return null;
  }

  /**
   * @return the metadata for the configured service
   *
   * @param context the operation context
   *
   * @see #hasWizardPage()
   * @see #createWizardPage(ServiceGroupDescriptor)
   */
  public IntegrateServiceMetadata create(IntegrateServiceCreationContext context);
}
