/*
 * Installs a license through a one-page wizard. The page's username and password are stored as a
 * user and set as the active user of the instance named "local". When the license manager has no
 * license, a job logs in to the marketplace API with those credentials, picks an organisation and
 * asks the API to generate a license. The job uses syncExec on the display thread to ask for an
 * organisation and asyncExec to report errors. init must run before performFinish, because it sets
 * licenseManager.
 */
package io.toro.coder.integrate.ui.embedded.license;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateUser;
import io.toro.coder.integrate.api.IntegrateUserManager;
import io.toro.coder.integrate.embedded.license.LicenseManager;
import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.job.MutexSchedulingRule;
import io.toro.coder.job.ui.CoderUIJobBuilder;
import io.toro.coder.messages.Messages;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.wizard.AbstractCoderWizard;
import io.toro.marketplace.core.ApiAuthenticationException;
import io.toro.marketplace.core.MarketplaceApiFactory;
import io.toro.marketplace.core.MarketplaceApiFactoryBuilder;
import io.toro.marketplace.core.auth.OAuthToken;
import io.toro.marketplace.core.licensing.LicenseRequest;
import io.toro.marketplace.core.licensing.Subscription;
import io.toro.marketplace.core.licensing.SubscriptionParams;
import io.toro.marketplace.core.licensing.UserSubscriptions;
import io.toro.shaded.util.BackOff;
import io.toro.shaded.util.BackOffExecution;

import java.io.IOException;
import java.net.ConnectException;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Pair;
import org.eclipse.xtext.xbase.lib.Procedures;

@SuppressWarnings("all")
public class LicenseInstallationWizard extends AbstractCoderWizard {
  /**
   * Set by init from the service lookup, and dereferenced by performFinish without a null check.
   */
  private LicenseManager licenseManager;

  /**
   * Kept from addPages so that performFinish can read the credentials the user entered.
   */
  private CredentialsPage credentialsPage;

  /**
   * Constructs a new license installation wizard.
   */
  public LicenseInstallationWizard() {
    super(IntegrateMessages.licenseInstallationWizardTitle(), CoderUIPlugin.getImageDescriptor("marketplace_wizard"));
  }

  /**
   * Invoked when the wizard is being created on construction of the wizard's container. This allows the wizard to add
   * wizard pages to itself.
   */
  @Override
  public void addPages() {
    CredentialsPage pageToAdd = this.credentialsPage = new CredentialsPage();
    addPage(pageToAdd);
  }

  /**
   * Sets up the wizard and fetches the license manager service.
   */
  @Override
  public void init(final IWorkbench workbench, final IStructuredSelection selection) {
    super.init(workbench, selection);
    this.licenseManager = getService(LicenseManager.class);
  }

  /**
   * Executed when the user completes the wizard. Stores the entered credentials and, if no license is installed yet,
   * runs a job that requests one from the marketplace.
   * @return whether a license is installed.
   */
  @Override
  public boolean performFinish() {
    boolean installed = false;
    // The user is stored before the license check, so the credentials are saved even when a
    // license is already installed.
    final IntegrateUserManager userManager = getService(IntegrateUserManager.class);
    final String enteredUsername = this.credentialsPage.getUsername();
    final String enteredPassword = this.credentialsPage.getPassword();
    final IntegrateUser user = new IntegrateUser(enteredUsername, enteredPassword);
    userManager.putUser(user);

    final Consumer<IntegrateInstance> _function = (IntegrateInstance instance) -> {
      this.integrateInstanceStore.setActiveUser(instance, user);
    };
    // Only an instance named "local" gets the active user; if there is none, nothing is changed.
    this.integrateInstanceStore.getInstanceByName("local").ifPresent(_function);
    final String username = this.credentialsPage.getUsername();
    final String password = this.credentialsPage.getPassword();
    // Read on the calling thread into final locals, so the job's lambdas work with fixed values.
    final String productKey = this.licenseManager.getProductKey();
    boolean _isPresent = this.licenseManager.getLicense().isPresent();
    boolean _not = (!_isPresent);
    if (_not) {
      final Procedures.Procedure1<CoderUIJobBuilder<Boolean>> _function_1 = (CoderUIJobBuilder<Boolean> it) -> {
        // Binds the job to the wizard's shell and gives it a scheduling rule built from this
        // wizard instance.
        it.setControl(this.getContainer().getShell());
        MutexSchedulingRule _mutexSchedulingRule = new MutexSchedulingRule(this);
        it.setRule(_mutexSchedulingRule);
        // Picks one error dialog and posts it with asyncExec, because the handler is not tied to
        // the UI thread. If the root cause is an I/O failure, a connection error is shown. If the
        // thrown exception itself is an ApiAuthenticationException, invalid credentials are
        // reported. NoOrganizationException, or a message containing "orphaned_user", opens
        // NoOrganizationDialog for the username. Anything else gets the generic install-failure
        // dialog.
        final Procedures.Procedure2<IProgressMonitor, Throwable> _function_2 = (IProgressMonitor monitor, Throwable ex) -> {
          final Runnable _function_3 = () -> {
            final Throwable rootCause = ExceptionUtils.getRootCause(ex);
            if (((rootCause instanceof IOException) || (rootCause instanceof ConnectException))) {
              ErrorDialog.openError(this.getContainer().getShell(), Messages.problemOccurred(), null, 
                ExceptionUtil.createMultiStatus(Messages.failedToConnectToServer(), ex));
            } else {
              if ((ex instanceof ApiAuthenticationException)) {
                MessageDialog.openError(this.getContainer().getShell(), Messages.invalidCredentialsTitle(), 
                  Messages.invalidUsernamePassword());
              } else {
                // getMessage can be null, so it is checked before contains is called.
                if (((ex instanceof NoOrganizationException) || (ex.getMessage() != null && ex.getMessage().contains("orphaned_user")))) {
                  final Shell shell = this.getShell();
                  NoOrganizationDialog _noOrganizationDialog = new NoOrganizationDialog(shell, username);
                  _noOrganizationDialog.open();
                } else {
                  ErrorDialog.openError(this.getContainer().getShell(), Messages.problemOccurred(), IntegrateMessages.failedToInstallLicense(), 
                    ExceptionUtil.createMultiStatus(null, ex));
                }
              }
            }
          };
          this.getContainer().getShell().getDisplay().asyncExec(_function_3);
        };
        it.onError(_function_2);
        final Functions.Function1<IProgressMonitor, Boolean> _function_3 = (IProgressMonitor it_1) -> {
          try {
            // try-with-resources closes the factory both after the license request and when the
            // job fails.
            try (final MarketplaceApiFactory factory = ObjectExtensions.<MarketplaceApiFactoryBuilder>operator_doubleArrow(MarketplaceApiFactoryBuilder.create(), (MarketplaceApiFactoryBuilder it_2) -> {
              String _property = System.getProperty("io.toro.marketplace.url");
              it_2.serverUri(_property);
              it_2.productName("integrate");
              it_2.usernameAndPassword(username, password);
              // never retry failed requests
              final BackOff _function_4 = () -> {
                final BackOffExecution _function_5 = () -> -1L;
                return _function_5;
              };
              it_2.retryBackOff(_function_4);
            }).build()) {
              // The finally below logs this token out on every exit: the early false return,
              // NoOrganizationException, or a failed request.
              final OAuthToken token = factory.getOAuthApi().login();
              try {
                final Functions.Function1<UserSubscriptions, Pair<String, String>> _function_4 = (UserSubscriptions it_2) -> {
                  final String organisationCode = it_2.organisationCode();
                  final String organisationName = it_2.organisationName();
                  return Pair.<String, String>of(organisationCode, organisationName);
                };
                // Blocks on get() for the purchased desktop subscriptions that match this product
                // key and processor count. Each one becomes a (code, name) pair.
                final List<Pair<String, String>> organizations = ListExtensions.<UserSubscriptions, Pair<String, String>>map(factory.getLicensingApi().getAvailableSubscriptionsAsync(SubscriptionParams.builder().productKey(productKey).cores(Runtime.getRuntime().availableProcessors()).licenseType(LicenseRequest.Type.PURCHASED).editionType(Subscription.Edition.DESKTOP).appCode("integrate").build()).get(), _function_4);
                // With exactly one organisation, its code is used without asking. With several, a
                // dialog asks. With none, orgCode stays null and NoOrganizationException is thrown
                // below. For example, three subscriptions open the dialog, and cancelling it ends
                // the job with false.
                String orgCode = null;
                int _size = organizations.size();
                boolean _equals = (_size == 1);
                if (_equals) {
                  orgCode = organizations.get(0).getKey();
                } else {
                  boolean _isEmpty = organizations.isEmpty();
                  boolean _not_1 = (!_isEmpty);
                  if (_not_1) {
                    // A one-element array lets the syncExec lambda hand the choice back, since a
                    // lambda cannot assign a captured local.
                    final Pair<String, String>[] selection = (Pair<String, String>[])new Pair[1];
                    final Runnable _function_5 = () -> {
                      final Shell shell = this.getShell();
                      final SelectOrganizationDialog dlg = new SelectOrganizationDialog(shell, organizations);
                      final int selection_1 = dlg.open();
                      boolean _equals_1 = (selection_1 == Dialog.OK);
                      if (_equals_1) {
                        selection[0] = dlg.getSelectedOrganization();
                      }
                    };
                    // syncExec blocks this job thread until the dialog closes, so selection[0] is
                    // settled before it is read.
                    this.getShell().getDisplay().syncExec(_function_5);
                    Pair<String, String> _get = selection[0];
                    boolean _tripleNotEquals = (_get != null);
                    if (_tripleNotEquals) {
                      orgCode = selection[0].getKey();
                    } else {
                      // Cancelling ends the job with false. No license is requested and onError is
                      // not involved.
                      return Boolean.valueOf(false);
                    }
                  }
                }
                final String selectedOrgCode = orgCode;
                if ((selectedOrgCode == null)) {
                  // Reached only for an empty organisation list. The onError handler turns this
                  // into NoOrganizationDialog.
                  throw new NoOrganizationException();
                }
                final LicenseRequest.Builder builder = LicenseRequest.builder();
                final Procedures.Procedure1<LicenseRequest.Builder> _function_6 = (LicenseRequest.Builder it_2) -> {
                  it_2.productKey(productKey);
                  it_2.cores(Runtime.getRuntime().availableProcessors());
                  it_2.applicationCode("integrate");
                  it_2.organisationCode(selectedOrgCode);
                  it_2.type(LicenseRequest.Type.FREE);
                };
                // The request is for a FREE license under the chosen organisation, even though the
                // subscriptions were queried as PURCHASED.
                final LicenseRequest request = ObjectExtensions.<LicenseRequest.Builder>operator_doubleArrow(builder, _function_6).build();
                final Boolean result = factory.getLicensingApi().generateLicenseAsync(request).get();
                // Syncs the manager with the same credentials so that getLicense can see the new
                // license. The API's boolean becomes the job's result.
                this.licenseManager.syncLicense(username, password);
                return result;
              } finally {
                factory.getOAuthApi().logout(token.accessToken());
              }
            }
          } catch (Throwable _e) {
            // Rethrows checked exceptions unchecked so that the job's onError handler receives
            // them.
            throw Exceptions.sneakyThrow(_e);
          }
        };
        it.runSync(_function_3);
      };
      CoderUIJobBuilder.<Boolean>createJob(IntegrateMessages.installingLicense(), _function_1);
    }
    // The result comes from the license manager, not the job's Boolean. It is also true when a
    // license existed before finish.
    installed = this.licenseManager.getLicense().isPresent();
    return installed;
  }

  /**
   * Opens the wizard as a dialog.
   * @return the code returned by the dialog.
   */
  public static int open() {
    // Builds the wizard and initialises it with an empty selection. It then shows it in a dialog
    // on the active shell with help hidden and returns the dialog's code.
    int _xblockexpression = (int) 0;
    {
      final LicenseInstallationWizard wizard = new LicenseInstallationWizard();
      wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
      final Shell activeShell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
      final LicenseInstallationWizardDialog dlg = new LicenseInstallationWizardDialog(activeShell, wizard);
      dlg.setHelpAvailable(false);
      _xblockexpression = dlg.open();
    }
    return _xblockexpression;
  }
}
