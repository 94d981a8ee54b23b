/*
 * Wizard page where the user picks which subscription to install a license from. Each time the
 * page gains focus, and whenever the refresh button is pressed, a job logs in to the marketplace
 * with the stored credentials and syncs the license. It then fetches the purchasable subscriptions
 * and fills an observable list shown in a read-only combo. One extra free item is added for each
 * organisation. The combo selection is bound with a validator, and WizardPageSupport turns that
 * validator's status into page completion. Any failure, a cancel or an already installed license
 * sends the wizard back a page, so setCredentials must be called before this page gains focus.
 */
package io.toro.coder.integrate.ui.embedded.license;

import com.google.common.base.Objects;

import io.toro.coder.core.util.ExceptionUtil;
import io.toro.coder.integrate.embedded.license.LicenseManager;
import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.job.MutexSchedulingRule;
import io.toro.coder.job.ui.CoderUIJobBuilder;
import io.toro.coder.messages.Messages;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.browser.BrowserUtil;
import io.toro.coder.ui.databind.DataBindingContext;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;
import io.toro.coder.xtend.common.extensions.CollectionExtensions2;
import io.toro.coder.xtend.common.ui.control.Controls;
import io.toro.marketplace.core.ApiAuthenticationException;
import io.toro.marketplace.core.MarketplaceApiFactory;
import io.toro.marketplace.core.MarketplaceApiFactoryBuilder;
import io.toro.marketplace.core.auth.OAuthToken;
import io.toro.marketplace.core.licensing.LicenseRequest;
import io.toro.marketplace.core.licensing.Subscription;
import io.toro.marketplace.core.licensing.SubscriptionParams;
import io.toro.marketplace.core.licensing.UserSubscriptions;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.databinding.observable.list.IObservableList;
import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.databinding.wizard.WizardPageSupport;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;

public class SubscriptionsPage extends AbstractCoderWizardPage {

    /**
     * Used both as the link's href and as the URL opened when the link is selected.
     */
    private static final String MANAGE_SUBS_URL = "https://portal.example/organisation/application";

    /**
     * Holds the combo binding; WizardPageSupport reads its aggregated validation status.
     */
    @Extension
    private final DataBindingContext bindingContext = new DataBindingContext();

    /**
     * Content is replaced on each completed fetch, then extended with one free item per
     * organisation.
     */
    private final IObservableList<SubscriptionItem> availableSubscriptions = new WritableList<>();

    /**
     * Two-way bound to the combo; it stays null until a fetch yields at least one item, which
     * keeps the page incomplete.
     */
    private final IObservableValue<SubscriptionItem> subscription = new WritableValue<>();

    /**
     * Captured once at construction and sent as the product key of every subscription query.
     */
    private final String productKey;

    @Extension
    private final LicenseManager licenseManager;

    /**
     * Null until setCredentials is called; each fetch uses it to build the marketplace client and
     * to sync the license.
     */
    private String username;

    private String password;

    /**
     * True when the last fetch returned more than one organisation, so labels append the
     * organisation name to tell items apart.
     */
    private boolean showOrgName;

    protected SubscriptionsPage(LicenseManager licenseManager)
    {
        super("subscriptions", IntegrateMessages.licenseInstallSubsTitle(), IntegrateMessages.licenseInstallSubsDesc());

        this.productKey = licenseManager.getProductKey();
        this.licenseManager = licenseManager;
        // Completion is later driven by the binding validation once WizardPageSupport is attached.
        this.setPageComplete(false);
    }

    @Override
    protected Composite createPage(Composite parent)
    {
        return Controls.newComposite(parent, it -> {
            Controls.grabBoth(Controls.fillGridData(it));
            // Three columns hold the label, the combo and the refresh toolbar; the link row below
            // spans all three.
            Controls.defaultGridLayout(it, 3);
            Controls.newLabel(it, "Subscriptions:");
            Controls.newComboViewer(it, SWT.READ_ONLY, cv -> {
                Controls.hGrab(Controls.fillHGridData(cv.getControl()));

                // The provider tracks changes to the observable list, so replacing its content
                // updates the combo without setting the input again.
                ObservableListContentProvider<Object> contentProvider = new ObservableListContentProvider<>();
                cv.setContentProvider(contentProvider);

                Controls.labelProvider(cv, SubscriptionItem.class, lp -> {
                    // Example: plan "Gold", subscription "Seat 1" with several organisations shown
                    // gives "Gold  [Seat 1] - Org1"; new (free) items skip the bracketed name.
                    lp.setText(item -> {
                        Subscription.Type type = item.getSubscription().type();
                        // TRIAL subscriptions are labelled with the free-license text; the
                        // generated free items use type FREE but already carry that text as their
                        // plan name.
                        String name = Objects.equal(type, Subscription.Type.TRIAL) ? //
                                IntegrateMessages.freeLicense() : //
                                item.getSubscription().planName();
                        return new StringConcatenation() {
                            {
                                append(name);
                                append(" ");
                                if (!item.isNewSubscription()) {
                                    append(" [");
                                    append(item.getSubscription().name());
                                    append("] ");
                                }
                                if (showOrgName) {
                                    append("- ");
                                    append(item.getOrgName());
                                }
                            }
                        }.toString();
                    });
                });
                cv.setComparator(new ViewerComparator() {

                    @Override
                    public int compare(Viewer viewer, Object e1, Object e2)
                    {
                        SubscriptionItem s1 = (SubscriptionItem)e1;
                        SubscriptionItem s2 = (SubscriptionItem)e2;

                        // Sort by org, new subscriptions, alphabetical
                        int result = s1.getOrgName().compareTo(s2.getOrgName());
                        if (result == 0) {
                            // The arguments are swapped so that true sorts first: new (free) items
                            // come before existing ones within an organisation.
                            result = Boolean.valueOf(s2.isNewSubscription()).compareTo(s1.isNewSubscription());
                            if (result == 0) {
                                result = s1.getSubscription().planName().compareTo(s2.getSubscription().planName());
                                if (result == 0) {
                                    result = s1.getSubscription().name().compareTo(s2.getSubscription().name());
                                }
                            }
                        }
                        return result;
                    }

                });
                // The input must be set after the content provider, because the provider observes
                // this list.
                cv.setInput(availableSubscriptions);
                // While the selection is null the validator reports an error status, and that
                // status keeps the page incomplete.
                bindingContext.bind(cv, subscription, selection -> {
                    return selection == null ?
                            ValidationStatus.error(IntegrateMessages.subscriptionMustBeSelected()) :
                            null;
                });
            });
            Controls.newFlatToolBar(it, tb -> {
                Controls.newPushToolItem(tb, ti -> {
                    ti.setImage(CoderUIPlugin.getImage("refresh"));
                    ti.setToolTipText(IntegrateMessages.refreshSubscriptions());
                    // Reruns the same fetch job that gaining focus starts.
                    Controls.onSelection(ti, e -> refreshSubscriptions());
                });
            });

            Controls.newComposite(it, c -> {
                Controls.hSpan(Controls.grabBoth(Controls.fillGridData(c)), 3);
                GridLayout gridLayout = Controls.fillGridLayout(c);
                gridLayout.marginTop = 10;
                Controls.newLink(c, "<a href=\"" + MANAGE_SUBS_URL + "\">Manage Subscriptions</a>", l -> {
                    Controls.hGrab(Controls.fillHGridData(l));
                    Controls.onSelection(l, e -> BrowserUtil.openUrl(MANAGE_SUBS_URL, true));
                });
            });

            // Links the context's validation status to the page's message and completion; the
            // refresh then shows the empty-selection error right away.
            WizardPageSupport.create(this, bindingContext);
            bindingContext.refreshValidationStatus();
        });
    }

    @Override
    protected void setFocus()
    {
        // Posted asynchronously so the page is shown first; returning to the page fetches again.
        getContainer().getShell().getDisplay().asyncExec(() -> refreshSubscriptions());
    }

    /**
     * Returns null when nothing is selected.
     */
    public SubscriptionItem getSubscription()
    {
        return subscription.getValue();
    }

    /**
     * Stores the credentials for the next fetch and returns the password argument unchanged.
     */
    public String setCredentials(String username, String password)
    {
        this.username = username;
        this.password = password;
        return password;
    }

    /**
     * Configures the callbacks and then the work of a job tied to the wizard shell, with a
     * scheduling rule keyed on this page instance.
     */
    private CoderUIJobBuilder<List<UserSubscriptions>> refreshSubscriptions()
    {
        return CoderUIJobBuilder.createJob(IntegrateMessages.fetchingSubscriptions(), job -> {
            job.setControl(getContainer().getShell());
            job.setRule(new MutexSchedulingRule(this));

            job.onError((monitor, ex) -> {
                // Dialogs and navigation must run on the display thread. Authentication failures
                // get a credentials message and an installed license shows nothing; anything else
                // gets an error dialog. Every case then goes back.
                getContainer().getShell().getDisplay().asyncExec(() -> {
                    if (ex instanceof ApiAuthenticationException) {
                        MessageDialog.openError(getContainer().getShell(), //
                                Messages.invalidCredentialsTitle(), //
                                Messages.invalidUsernamePassword());

                    } else if (!(ex instanceof LicenseAlreadyInstalledException)) {
                        ErrorDialog.openError(getContainer().getShell(), //
                                Messages.problemOccurred(), //
                                IntegrateMessages.failedFetchSubscriptions(), //
                                ExceptionUtil.createMultiStatus(null, ex));
                    }
                    doBackPressed();
                });
            });
            job.onCancel(monitor -> {
                // Cancelling the fetch also returns to the previous page.
                getContainer().getShell().getDisplay().asyncExec(this::doBackPressed);
            });
            job.onComplete((monitor, result) -> {
                // Set before the list changes, so that labels render with the right setting.
                showOrgName = result.size() > 1;

                // Kept so it can be restored below; contains compares with equals, so restoring it
                // depends on SubscriptionItem equality.
                SubscriptionItem oldSubscription = subscription.getValue();
                // Paid items first, one per subscription in each organisation, marked as not new.
                CollectionExtensions2.replace(availableSubscriptions, result.stream() //
                        .flatMap(organisation -> organisation.subscriptions().stream().map(s ->
                                new SubscriptionItem(false, organisation.organisationName(), organisation.organisationCode(), s)))
                        .collect(Collectors.toList()));
                // Each organisation gets a free desktop item with id 0, marked new so it sorts
                // first within its organisation.
                result.forEach(organisation -> {
                    Subscription free = Subscription.builder() //
                            .planName(IntegrateMessages.freeLicense()) //
                            .name(IntegrateMessages.freeLicense()) //
                            .type(Subscription.Type.FREE) //
                            .edition(Subscription.Edition.DESKTOP) //
                            .id(0) //
                            .build();
                    SubscriptionItem subscriptionItem = new SubscriptionItem(true,
                            organisation.organisationName(),
                            organisation.organisationCode(),
                            free);

                    availableSubscriptions.add(subscriptionItem);
                });
                // On a first fetch the old value is null and is not found, so the head of the list
                // in insertion order is chosen. That is the first paid item, or the first free
                // item when none exist, and null for an empty list.
                SubscriptionItem selected = availableSubscriptions.contains(oldSubscription) ?
                        oldSubscription : IterableExtensions.head(availableSubscriptions);
                subscription.setValue(selected);
            });

            // Builds a client from the system property URL, logs in and syncs the license. If that
            // leaves a license installed, the marker exception aborts the job. Otherwise it blocks
            // on the query for purchased desktop subscriptions.
            job.runSync(monitor -> {
                try (MarketplaceApiFactory apiFactory = ObjectExtensions.operator_doubleArrow(MarketplaceApiFactoryBuilder.create(), builder -> {
                    builder.serverUri(System.getProperty("io.toro.marketplace.url"));
                    builder.productName("integrate");
                    builder.usernameAndPassword(username, password);
                    // disable retries
                    builder.retryBackOff(() -> () -> -1L);
                }).build()) {
                    // The token is kept so the finally block can log out even when the sync or the
                    // query throws.
                    OAuthToken token = apiFactory.getOAuthApi().login();

                    try {
                        licenseManager.syncLicense(username, password);
                        if (licenseManager.getLicense().isPresent()) {
                            throw new LicenseAlreadyInstalledException();
                        }
                        return apiFactory.getLicensingApi().getAvailableSubscriptionsAsync(SubscriptionParams.builder() //
                                .productKey(productKey) //
                                .cores(Runtime.getRuntime().availableProcessors()) //
                                .licenseType(LicenseRequest.Type.PURCHASED) //
                                .editionType(Subscription.Edition.DESKTOP) //
                                .appCode("integrate") //
                                .build()).get();

                    } finally {
                        // The logout runs before try-with-resources closes the factory.
                        apiFactory.getOAuthApi().logout(token.accessToken());
                    }
                } catch (Throwable e) {
                    // Rethrows checked exceptions unchanged, so the error handler's instanceof
                    // checks see the original type.
                    throw Exceptions.sneakyThrow(e);
                }
            });
        });
    }

    /**
     * Uses the dialog's backPressed when hosted in LicenseInstallationWizardDialog, otherwise
     * shows the wizard's first page.
     */
    private void doBackPressed()
    {
        if (getContainer() instanceof LicenseInstallationWizardDialog) {
            ((LicenseInstallationWizardDialog)getContainer()).backPressed();
        } else {
            getContainer().showPage((IWizardPage)IterableExtensions.head((Iterable<?>)Conversions.doWrapArray(getWizard().getPages())));
        }
    }
}
