/*
 * Supplies a lazy JFace TreeViewer with the service groups that match a ServiceGroupDescriptor
 * input, loading them one page at a time and listing each group's services as its children. The
 * viewer asks for rows through updateElement and updateChildCount. When a row lies outside the
 * last loaded page, fetchNextPage starts a background FetchServiceGroupPageJob, whose jobCompleted
 * stores the page in lastPage and updates the tree on the UI thread. The job field lets only one
 * fetch run at a time; it is cleared when a fetch completes or is cancelled, or when the input
 * changes. While more pages exist the root reports one extra row, and asking for that row triggers
 * the next fetch.
 */
package io.toro.coder.integrate.ui.invocation.servicepicker;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.ui.invocation.InvocableServiceUtil;
import io.toro.coder.job.CoderJobRunner;
import io.toro.coder.job.FutureCoderJob;
import io.toro.common.data.DefaultPage;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.invocation.InvocableServiceApi;
import io.toro.integrate.core.invocation.Service;
import io.toro.integrate.core.invocation.ServiceGroup;
import io.toro.integrate.core.invocation.ServiceGroupSearchParam;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Tree;

public class ServiceGroupContentProvider implements ILazyTreeContentProvider, ITreeContentProvider {

    private static final int DEFAULT_PAGE_SIZE = 30;

    /**
     * One page request; it reads the provider's current input when it runs.
     */
    private class FetchServiceGroupPageJob extends FutureCoderJob<Page<ServiceGroup>> {

        private ServiceGroupSearchParam searchParam;

        private Pageable page;

        public FetchServiceGroupPageJob(final ServiceGroupSearchParam searchParam, final Pageable page) {

            this.searchParam = searchParam;
            this.page = page;
        }


        @Override
        public Page<ServiceGroup> executeJob(final IProgressMonitor monitor) throws Exception {

            // Throws IllegalStateException when no API factory is registered for the descriptor's
            // Integrate instance.
            IntegrateApiFactory apiFactory = ServiceGroupContentProvider.this.instanceManager.getApiFactory(input.getIntegrateInstance())
                    .orElseThrow(() -> new IllegalStateException(String.format("Could not retrieve API factory for Integrate instance '%s'", input.getIntegrateInstance().getName())));

            InvocableServiceApi invocableApi = apiFactory.getInvocableServiceApi();
            CompletableFuture<Page<ServiceGroup>> future = invocableApi.getServiceGroupsAsync(input.getPackageName(), searchParam, page);
            // The future is handed to the base job before blocking on it.
            setFuture(future);

            return future.get();
        }

        /**
         * A failed request yields an empty page with a total of zero for the same pageable, in
         * place of a result.
         */
        @Override
        public Page<ServiceGroup> handleException(final IProgressMonitor monitor, final Throwable jobException) {

            super.handleException(monitor, jobException);
            return new DefaultPage<ServiceGroup>(Collections.emptyList(), page, 0L);
        }

        @Override
        public void jobCancelled(final IProgressMonitor monitor) {

            super.jobCancelled(monitor);
            // A cancelled fetch never reaches jobCompleted, so it is cleared here, unless a new
            // input has already replaced it, so that fetchNextPage can start again.
            if (job == this) {
                job = null;
            }
        }

        /**
         * Runs off the UI thread, so every tree change goes through syncExec; nothing is touched
         * when the tree is disposed or the monitor was cancelled.
         */
        @Override
        public void jobCompleted(final IProgressMonitor monitor, final Page<ServiceGroup> page) {

            super.jobCompleted(monitor, page);
            Tree tree = treeViewer.getTree();
            if (!tree.isDisposed() && !monitor.isCanceled()) {

                tree.getDisplay().syncExec(() -> {
                    try {
                        lastPage = page;
                        // Computed after lastPage is replaced, so the count reflects the page just
                        // received.
                        int newCount = getCurrentTotalElements();

                        if (page.hasContent()) {
                            int pageOffset = getPageOffset(page);
                            ServiceGroup serviceGroup = page.getContent().get(0);
                            // Only the page's first group is put in place here; the viewer then
                            // asks for the rest through updateElement, which now finds them in
                            // lastPage.
                            treeViewer.replace(input, pageOffset, serviceGroup);
                            // Passing 0 as the current count makes updateChildCount set the
                            // group's real count whenever it has services, or 0 for G-Loop and
                            // Flux groups.
                            updateChildCount(serviceGroup, 0);

                            if (page.getNumber() == 0) {
                                // first page: therefore, select the first element
                                treeViewer.setSelection(new StructuredSelection(serviceGroup));
                                if (StringUtils.isNotBlank(input.getServiceName())) {
                                    // the user has entered a service search keyword, expand the tree
                                    // and select & scroll to the 1st element
                                    treeViewer.expandToLevel(serviceGroup, 1);
                                    if (InvocableServiceUtil.isCodeService(serviceGroup) && !serviceGroup.services().isEmpty()) {
                                        treeViewer.setSelection(new StructuredSelection(serviceGroup.services().get(0)));
                                    }
                                }
                            }
                        }
                        // The first fetch already set the root's child count to 1, so the
                        // placeholder fills that single row and the count needs no update.
                        if (!page.hasContent() && page.getNumber() == 0) {
                            // first page and no content: therefore, display an 'empty' element in the tree
                            treeViewer.replace(input, 0, new EmptyServiceGroupResult());
                        } else {
                            treeViewer.setChildCount(input, newCount);
                        }

                    } finally {
                        // Cleared in finally so that an exception while updating the tree does not
                        // block later fetches.
                        job = null;
                    }
                });
            }
        }
    }

    /**
     * Used only for the first page request; later pages come from lastPage.nextPageable().
     */
    private int pageSize = DEFAULT_PAGE_SIZE;

    /**
     * The most recently loaded page; only its elements can be served without a fetch, and null
     * means nothing has been loaded for the current input.
     */
    private Page<ServiceGroup> lastPage;

    private TreeViewer treeViewer;

    private ServiceGroupDescriptor input;

    private IntegrateInstanceManager instanceManager = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);

    /**
     * The fetch in flight, or null; fetchNextPage starts nothing while it is set.
     */
    private FetchServiceGroupPageJob job;

    /**
     * For a descriptor input the root starts with a single Loading placeholder; any other input
     * yields null.
     */
    @Override
    public Object[] getElements(final Object inputElement) {

        if (inputElement instanceof ServiceGroupDescriptor) {
            return new Object[]{new LoadingServiceGroup()};
        }
        return null;
    }

    /**
     * The tree's structure comes from updateElement and updateChildCount, so this method and
     * hasChildren report none.
     */
    @Override
    public Object[] getChildren(final Object parentElement) {

        return null;
    }

    @Override
    public boolean hasChildren(final Object element) {

        return false;
    }

    /**
     * For the root, serves the index from lastPage when it lies within that page and otherwise
     * asks for the next page; for a group, fills the index with the service at that position when
     * one exists.
     */
    @Override
    public void updateElement(final Object parent, final int index) {

        if (parent instanceof ServiceGroupDescriptor) {
            if (lastPage == null) {
                fetchNextPage();
            } else {
                int pageOffset = getPageOffset(lastPage);
                // For page 1 of size 30, indexes 30 to 59 are served from lastPage.
                if (index >= pageOffset && index < pageOffset + lastPage.getSize()) {
                    ServiceGroup serviceGroup = lastPage.getContent().get(index - pageOffset);
                    this.treeViewer.replace(this.input, index, serviceGroup);
                    // -1 never equals a real count, so the group's child count is always set.
                    updateChildCount(serviceGroup, -1);
                } else {
                    fetchNextPage();
                }
            }
        } else if (parent instanceof ServiceGroup) {
            ServiceGroup serviceGroup = (ServiceGroup) parent;
            if (index < serviceGroup.services().size()) {
                Service service = serviceGroup.services().get(index);
                treeViewer.replace(parent, index, service);
            }
        }
    }

    /**
     * For the root, starts the first fetch or sets the count from getCurrentTotalElements when it
     * differs; for a group, sets the number of its services, or 0 for G-Loop and Flux groups.
     */
    @Override
    public void updateChildCount(final Object element, final int currentChildCount) {

        if (element instanceof ServiceGroupDescriptor) {
            if (lastPage == null) {
                fetchNextPage();
            } else if (lastPage != null && getCurrentTotalElements() != currentChildCount) {
                treeViewer.setChildCount(element, getCurrentTotalElements());
            }
        } else if (element instanceof ServiceGroup) {
            ServiceGroup serviceGroup = (ServiceGroup) element;
            if (InvocableServiceUtil.isGloopOrFlux(serviceGroup)) {
                // no children for G-Loop and Flux
                treeViewer.setChildCount(element, 0);
            } else if (serviceGroup.services().size() != currentChildCount) {
                treeViewer.setChildCount(element, serviceGroup.services().size());
            }
        }
    }

    @Override
    public Object getParent(final Object element) {

        return null;
    }

    /**
     * A new descriptor drops the loaded page so that the next request starts at page 0. It also
     * cancels any fetch running for the old criteria so that a new one can start, and the old
     * job's jobCancelled then leaves the field alone.
     */
    @Override
    public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {

        if (viewer instanceof TreeViewer) {
            this.treeViewer = (TreeViewer) viewer;
        }
        if (newInput instanceof ServiceGroupDescriptor) {
            this.lastPage = null;
            this.input = (ServiceGroupDescriptor) newInput;
            if (job != null) {
                // service group filter criterias changed; therefore, cancel the current job
                this.job.setCanceled(true);
                this.job = null;
            }
        }
    }

    public void setPageSize(final int pageSize) {

        this.pageSize = pageSize;
    }

    /**
     * Cancels a fetch that is still running; the field is not cleared.
     */
    public void dispose() {

        if (job != null) {
            this.job.setCanceled(true);
        }
    }

    /**
     * On the last page the server's total is used; otherwise the loaded rows plus one. Page 0 of
     * size 30 with a next page gives 1*30+1 = 31, and page 1 gives 61; requesting that extra row
     * fetches the next page.
     */
    private int getCurrentTotalElements() {

        if (this.lastPage == null) {
            return 0;
        }
        if (!this.lastPage.hasNext()) {
            return (int) lastPage.getTotalElements();
        }
        return (this.lastPage.getNumber() + 1) * this.lastPage.getSize() + 1;
    }

    /**
     * Index of the page's first element under the root; for example, page 2 of size 30 starts at
     * 60.
     */
    private int getPageOffset(final Page<?> page) {

        return page.getNumber() * page.getSize();
    }

    /**
     * Starts a fetch only when a further page may exist, no fetch is running and the descriptor
     * has a package name; with a null package name the tree keeps its placeholder.
     */
    private void fetchNextPage() {

        if ((lastPage == null || lastPage.hasNext()) && job == null && input.getPackageName() != null) {
            Pageable nextPage = (lastPage == null) ? Pageable.create(0, this.pageSize) : lastPage.nextPageable();
            ServiceGroupSearchParam searchParam = ServiceGroupSearchParam.builder()
                    .type(input.getServiceType().getType())
                    .forPackageLifecycle(input.isPackageLifecycle())
                    .forMonitorRules(input.isMonitorRule())
                    .forEndpointType(input.getEndpointType())
                    .includeAdvanced(input.isIncludeAdvancedService())
                    .serviceName(input.getServiceName())
                    .build();
            this.job = new FetchServiceGroupPageJob(searchParam, nextPage);
            if (lastPage == null) {
                // Before the first page the root needs one row to hold the Loading placeholder.
                treeViewer.setChildCount(input, 1);
            }
            // The placeholder goes at the requested page's offset, where that page's first group
            // will later be put.
            treeViewer.replace(input, nextPage.getOffset(), new LoadingServiceGroup());
            CoderJobRunner.getInstance().runJob("Fetching Services", this.job, true);
        }
    }
}
