/*
 * Searches a marketplace through the marketplace API of a chosen Integrate instance and lets the
 * user check items and install them. Editing the search text, item type or instance calls
 * doInitialMarketplaceSearch, which builds a Query for page 0 (size 50), records it as
 * currentQuery under the lock and loads it through a Guava cache of page futures. When the first
 * page arrives, the virtual table gets the total row count. The lazy content provider then maps
 * each visible row to its page and fetches that page through the same cache, so rows on one page
 * share one request. Selecting a row fills the details pane and downloads, resizes and caches its
 * icon off the UI thread. Installing opens a wizard and then runs an Eclipse job that installs the
 * checked items one by one.
 */
package io.toro.coder.integrate.ui.marketplace;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.io.Files;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.control.builder.TextBuilder;
import io.toro.coder.ui.util.ISelectionListener;
import io.toro.coder.ui.util.listener.ReturnPressedListener;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.marketplace.MarketplaceApi;
import io.toro.marketplace.InstallConfig;
import io.toro.marketplace.core.market.MarketItem;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Function;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ILazyContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowseMarketplaceDialog extends TitleAreaDialog {
    private static final Logger logger = LoggerFactory.getLogger(BrowseMarketplaceDialog.class);
    /**
     * Page 0 with 50 items per page; the lazy content provider also takes its page size from this
     * value, so the row-to-page mapping and the first search agree.
     */
    private static final Pageable DEFAULT_PAGE_REQUEST = Pageable.create(0, 50);
    /**
     * Byte limit of the on-disk response cache used for icon downloads: 5 * 1024 * 1024 =
     * 5,242,880 bytes.
     */
    private static final int CACHE_SIZE = 5 * 1024 * 1024; // 5 MB
    /**
     * SimpleDateFormat keeps mutable state and is not thread-safe, so each thread gets its own
     * instance; the pattern gives a day/month/four-digit-year string.
     */
    private static final ThreadLocal<DateFormat> PUBLISH_DATE_FORMAT = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            return new SimpleDateFormat("dd/MM/yyyy");
        }
    };
    private final IntegrateInstanceManager instanceManager;
    /**
     * Holds resized icons keyed by their URI, so reselecting a row reuses the same Image instead
     * of downloading it again.
     */
    private final Cache<URI, Image> marketItemIconsCache;
    /**
     * Maps an icon URI to a future image; the future completes with null on any failure, so
     * callers never see an exceptional completion.
     */
    private final Function<URI, CompletableFuture<Image>> marketItemIconDownloader;
    /**
     * Keyed by keyword, type and page, so each page of a search is requested once and shared by
     * every row on it until the entry expires or is invalidated.
     */
    private final LoadingCache<Query, CompletableFuture<Page<MarketItem>>> marketItemsSearchRangedResults;
    /**
     * Guards currentQuery, which the UI listeners write and the lazy content provider reads.
     */
    private final ReentrantLock lock;
    private final OkHttpClient httpClient;
    private CheckboxTableViewer searchResultsViewer;
    private Table tblSearchResults;
    private ComboViewer instanceViewer;
    private ComboViewer marketItemTypeViewer;
    private Text searchTxt;
    private ProgressBar progressBar;
    // Last query used for a search
    private Query currentQuery;
    private Label lblDetailTitle;
    private Label lblDetailTitleIcon;
    private Button installItemsBtn;
    private Composite detailsComposite;
    private Label lblMarketItemVersionValue;
    private Label lblMarketItemAuthorValue;
    private Label lblMarketItemPublishDateValue;
    private Label lblMarketItemDescriptionValue;
    private SashForm searchResultSash;

    public BrowseMarketplaceDialog(final Shell parentShell, final IntegrateInstanceManager instanceManager, final Image titleImage) {
        super(parentShell);
        this.instanceManager = Preconditions.checkNotNull(instanceManager, "null IntegrateInstanceManager");
        this.lock = new ReentrantLock();
        this.marketItemsSearchRangedResults = createMarketItemsSearchRangedResultsCache();
        // At most 8 icons, each dropped 10 minutes after its last access; SWT images hold native
        // resources, so the removal listener disposes every evicted or invalidated image.
        this.marketItemIconsCache = CacheBuilder.newBuilder()
                .expireAfterAccess(10, TimeUnit.MINUTES)
                .maximumSize(8)
                .removalListener(new RemovalListener<URI, Image>() {
                    @Override
                    public void onRemoval(final RemovalNotification<URI, Image> notif) {
                        final Image value = notif.getValue();
                        if (value != null) {
                            value.dispose();
                        }
                    }
                })
                .build();
        // Download and resize run in the common fork-join pool, not on the UI thread; errors
        // anywhere in the chain are logged and turned into a null image.
        this.marketItemIconDownloader = uri -> CompletableFuture.supplyAsync(() -> new ImageDownloader().andThen(new ImageResizer()).apply(uri))
                .thenApply(img -> {
                    try {
                        // An image is stored only when the URI has no entry yet; Cache.get with a
                        // loader also returns an existing entry rather than replacing it, so a
                        // cached image is never overwritten.
                        if (img != null && marketItemIconsCache.getIfPresent(uri) == null) {
                            marketItemIconsCache.get(uri, () -> img);
                        }
                    } catch (ExecutionException e) {
                        // ignored
                    }
                    return img;
                })
                .exceptionally(ex -> {
                    logger.error("An exception occurred while fetching icon", ex);
                    return null;
                });
        // The response cache lives in a new temporary directory that the dispose listener in
        // createDialogArea removes; a 5-second read timeout limits how long one icon download can
        // stall a pool thread.
        this.httpClient = new OkHttpClient.Builder()
                .cache(new okhttp3.Cache(Files.createTempDir(), CACHE_SIZE))
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        setTitleImage(titleImage);
    }

    @Override
    protected Control createDialogArea(final Composite parent) {
        setTitle("Search TORO Marketplace");
        final Composite parentComposite = (Composite)super.createDialogArea(parent);
        // The cached icons and the temp directory of the response cache go with the dialog.
        parentComposite.addDisposeListener(e -> {
            // invalidateAll fires the removal listener, which disposes each cached icon.
            marketItemIconsCache.invalidateAll();
            try {
                httpClient.cache().delete();
            } catch (IOException ex) {
                // ignored
            }
            // File.delete removes a directory only when it is empty, so it follows the deletion of
            // the cache files above.
            httpClient.cache().directory().delete();
        });

        final Composite container = new Composite(parentComposite, SWT.NONE);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(container);
        GridLayoutFactory.fillDefaults().margins(10, 10).numColumns(1).equalWidth(false).applyTo(container);

        // Search row
        final Composite searchComposite = new Composite(container, SWT.NONE);
        // Five columns: search field, "Type:" label, type combo, instance label, instance combo.
        GridLayoutFactory.fillDefaults().numColumns(5).applyTo(searchComposite);
        GridDataFactory.fillDefaults().grab(true, false).applyTo(searchComposite);

        searchTxt = (Text) TextBuilder.newText(searchComposite, SWT.SEARCH | SWT.ICON_SEARCH | SWT.ICON_CANCEL)
                .layoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create())
                .build();
        searchTxt.setMessage("Search...");
        // Pressing Return starts a new search from page 0, instead of pressing the default button.
        searchTxt.addTraverseListener(e -> e.doit &= e.detail != SWT.TRAVERSE_RETURN);
        searchTxt.addKeyListener((ReturnPressedListener)() -> doInitialMarketplaceSearch());

        // Item type selector
        LabelBuilder.newLabel(searchComposite, "Type:")
                .layoutData(GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).create());

        marketItemTypeViewer = new ComboViewer(searchComposite, SWT.READ_ONLY);
        GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).applyTo(marketItemTypeViewer.getControl());
        marketItemTypeViewer.setContentProvider(ArrayContentProvider.getInstance());
        marketItemTypeViewer.setLabelProvider(new MarketItemTypeLabelProvider());
        // Input is every enum constant, including UNRECOGNIZED, which the label provider shows as
        // "All".
        marketItemTypeViewer.setInput(MarketItem.Type.values());
        // Programmatic selection also fires this listener, so the call at the end of
        // createDialogArea starts the first search.
        marketItemTypeViewer.addSelectionChangedListener(e -> doInitialMarketplaceSearch());

        // Select the instance to use for this dialog
        LabelBuilder.newLabel(searchComposite, "Integrate Instance:")
                .layoutData(GridDataFactory.swtDefaults().create());

        instanceViewer = new ComboViewer(searchComposite, SWT.READ_ONLY);
        GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).applyTo(instanceViewer.getControl());
        // This listener fires when the first instance is selected below, but the type combo has no
        // selection at that point, so getQuery returns null and no search starts until the type is
        // set.
        instanceViewer.addSelectionChangedListener(e -> doInitialMarketplaceSearch());

        instanceViewer.setContentProvider(ArrayContentProvider.getInstance());
        instanceViewer.setLabelProvider(new LabelProvider() {
            @Override
            public String getText(final Object element) {
                return ((IntegrateInstance)element).getName();
            }
        });
        final List<IntegrateInstance> integrateInstances = instanceManager.getIntegrateInstanceStore().getInstances();
        instanceViewer.setInput(integrateInstances);

        // Search results
        searchResultSash = new SashForm(container, SWT.HORIZONTAL);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(searchResultSash);
        searchResultSash.setLayout(new FillLayout());

        Composite resultTableComposite = new Composite(searchResultSash, SWT.NONE);
        final TableColumnLayout tableLayout = new TableColumnLayout();
        resultTableComposite.setLayout(tableLayout);

        // SWT.VIRTUAL with an ILazyContentProvider creates rows empty and fills each one only when
        // the table needs it, via updateElement.
        searchResultsViewer = CheckboxTableViewer.newCheckList(resultTableComposite, SWT.VIRTUAL | SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL);
        // The post-selection event drives the details pane, so it follows keyboard navigation
        // after the table settles.
        searchResultsViewer.addPostSelectionChangedListener(this::updateMarketItemLabels);
        tblSearchResults = searchResultsViewer.getTable();
        tblSearchResults.setHeaderVisible(true);
        tblSearchResults.setLinesVisible(false);

        final TableViewerColumn nameColumn = new TableViewerColumn(searchResultsViewer, SWT.NONE);
        nameColumn.getColumn().setText("Name");
        final TableViewerColumn typeColumn = new TableViewerColumn(searchResultsViewer, SWT.NONE);
        typeColumn.getColumn().setText("Type");

        tableLayout.setColumnData(nameColumn.getColumn(), new ColumnWeightData(70, true));
        tableLayout.setColumnData(typeColumn.getColumn(), new ColumnWeightData(30, true));

        final MarketItemSearchResultDataProvider marketItemSearchResultDataProvider = new MarketItemSearchResultDataProvider();
        searchResultsViewer.setContentProvider(marketItemSearchResultDataProvider);
        searchResultsViewer.setLabelProvider(new MarketItemLabelProvider());
        searchResultsViewer.setUseHashlookup(true);

        // The table stays empty until attachResultsToTable sets the first page.
        searchResultsViewer.setInput(null);

        detailsComposite = new Composite(searchResultSash, SWT.BORDER);
        GridLayoutFactory.fillDefaults().numColumns(2).margins(2, 5).spacing(0, 5).applyTo(detailsComposite);

        lblDetailTitleIcon = (Label) LabelBuilder.newLabel(detailsComposite, "")
                .layoutData(GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).indent(5, 0).create())
                .build();

        lblDetailTitle = (Label) LabelBuilder.newLabel(detailsComposite, "")
                .layoutData(GridDataFactory.swtDefaults().indent(2, 0).align(SWT.FILL, SWT.CENTER).grab(true, false).create())
                .build();

        // The 14-point bold font is a new OS resource, so the dispose listener below frees it with
        // the label.
        lblDetailTitle.setFont(
                FontDescriptor
                .createFrom(lblDetailTitle.getFont())
                .setStyle(SWT.BOLD)
                .setHeight(14)
                .createFont(lblDetailTitle.getDisplay()));
        lblDetailTitle.addDisposeListener(e -> lblDetailTitle.getFont().dispose());

        LabelBuilder.newLabel(detailsComposite, SWT.SEPARATOR | SWT.HORIZONTAL)
                .layoutData(GridDataFactory.swtDefaults().span(2, 1).align(SWT.FILL, SWT.BOTTOM).grab(true, false).create())
                .build();

        // Derived from the 14-point bold title font and resized to 11 points; it is shared by the
        // four caption labels and freed when detailsComposite is disposed.
        final Font lblMarketItemDetailFont = FontDescriptor.createFrom(lblDetailTitle.getFont())
                .setStyle(SWT.BOLD)
                .setHeight(11)
                .createFont(null);
        detailsComposite.addDisposeListener(e -> lblMarketItemDetailFont.dispose());

        LabelBuilder.newLabel(detailsComposite, SWT.BOLD, "Version: ")
                .layoutData(GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).create())
                .font(lblMarketItemDetailFont)
                .build();

        lblMarketItemVersionValue = (Label)
                LabelBuilder.newLabel(detailsComposite, SWT.NONE, "")
                .layoutData(GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.FILL).create())
                .build();


        LabelBuilder.newLabel(detailsComposite, SWT.BOLD | SWT.WRAP, "Author: ")
                .layoutData(GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).create())
                .font(lblMarketItemDetailFont)
                .build();

        lblMarketItemAuthorValue = (Label)LabelBuilder.newLabel(detailsComposite, SWT.NONE, "")
                .layoutData(GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.FILL).create())
                .build();

        LabelBuilder.newLabel(detailsComposite, SWT.BOLD, "Publish Date: ")
                .layoutData(GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).create())
                .font(lblMarketItemDetailFont)
                .build();

        lblMarketItemPublishDateValue = (Label)LabelBuilder.newLabel(detailsComposite, SWT.NONE, "")
                .layoutData(GridDataFactory.swtDefaults().align(SWT.BEGINNING, SWT.FILL).create())
                .build();

        LabelBuilder.newLabel(detailsComposite, SWT.BOLD, "Description: ")
                .layoutData(GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).create())
                .font(lblMarketItemDetailFont)
                .build();

        // The details pane appears only once updateMarketItemLabels sees a selected row.
        detailsComposite.setVisible(false); // initially

        final Composite descriptionComposite = new Composite(detailsComposite,  SWT.WRAP);
        GridDataFactory.swtDefaults().span(2, 0).align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(descriptionComposite);
        GridLayoutFactory.swtDefaults().margins(10, 0).applyTo(descriptionComposite);;

        lblMarketItemDescriptionValue = (Label)LabelBuilder.newLabel(descriptionComposite, SWT.LEFT | SWT.WRAP, "")
                .layoutData(GridDataFactory.swtDefaults().grab(true, false).create())
                .build();

        // The selection tracks the number of page loads in flight, so with a maximum of 2 a single
        // pending load shows a half-full bar.
        progressBar = new ProgressBar(container, SWT.SMOOTH);
        progressBar.setMaximum(2);
        progressBar.setVisible(false);
        progressBar.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, SWT.CENTER).grab(true, false).create());

        searchResultsViewer.addCheckStateListener(e -> {
            // JFace builds the dialog area before the button bar, so the button can still be null
            // when this listener is added.
            if (installItemsBtn == null) {
                return;
            }
            // The label shows the checked count: three checked rows give "Install (3 items)", and
            // none disables the button again.
            final int itemCount = searchResultsViewer.getCheckedElements().length;
            if (itemCount <= 0) {
                installItemsBtn.setEnabled(false);
                installItemsBtn.setText("Install");
            } else {
                installItemsBtn.setEnabled(true);
                installItemsBtn.setText("Install (" + itemCount + " items)");
            }
            // The text width changes with the count, so the width hint is recomputed and the
            // button bar's parent is laid out again.
            setButtonLayoutData(installItemsBtn);
            installItemsBtn.getParent().getParent().layout();
        });
        if (!integrateInstances.isEmpty()) {
            instanceViewer.setSelection(new StructuredSelection(integrateInstances.get(0)));
        }
        // Selecting "All" is what starts the first search, because the instance was selected
        // before a type existed.
        marketItemTypeViewer.setSelection(new StructuredSelection(MarketItem.Type.UNRECOGNIZED));
        return parentComposite;
    }

    /**
     * Reads the viewer's current selection rather than the event, and hides the pane when nothing
     * is selected; otherwise it fills every label from the first selected item.
     */
    private void updateMarketItemLabels(final SelectionChangedEvent event) {
        final IStructuredSelection selection = searchResultsViewer.getStructuredSelection();
        if (selection.getFirstElement() == null) {
            if (detailsComposite.getVisible()) {
                detailsComposite.setVisible(false);
                searchResultSash.layout();
            }
            return;
        }
        final MarketItem marketItem = (MarketItem)selection.getFirstElement();
        lblDetailTitle.setText(marketItem.name());
        lblMarketItemAuthorValue.setText(Strings.nullToEmpty(marketItem.author()));
        lblMarketItemDescriptionValue.setText(Strings.nullToEmpty(marketItem.description()));
        // A null publish date shows "N/A"; otherwise the numeric value is read as milliseconds
        // since the epoch, as Date(long) expects.
        lblMarketItemPublishDateValue.setText(
                marketItem.publishDate() == null
                        ? "N/A"
                        : PUBLISH_DATE_FORMAT.get().format(new Date(marketItem.publishDate().longValue())));
        lblMarketItemVersionValue.setText(marketItem.version());

        // The icon arrives on a pool thread and is set through syncExec on the UI thread; a null
        // URI or a failed download yields null, which clears the previous icon.
        marketItemIconDownloader.apply(marketItem.iconUrl())
                .thenAccept(img -> Display.getDefault().syncExec(() -> {
                    lblDetailTitleIcon.setImage(img);
                    detailsComposite.layout();
                }));

        // The sash is laid out again only when visibility actually changes, so it does not
        // relayout on every selection.
        if (!detailsComposite.getVisible()) {
            detailsComposite.setVisible(true);
            searchResultSash.layout();
        }
    }

    @Override
    protected void createButtonsForButtonBar(final Composite parent) {
        ((GridLayout)parent.getLayout()).makeColumnsEqualWidth = false;

        createButton(parent, IDialogConstants.CANCEL_ID, "Close", false);
        // Install is the default button but stays disabled until the check-state listener sees a
        // checked row.
        installItemsBtn = createButton(parent, IDialogConstants.CLIENT_ID + 1, "Install", true);
        installItemsBtn.setEnabled(false);
        installItemsBtn.addSelectionListener((ISelectionListener)e -> installSelectedItems());
    }

    @Override
    protected Point getInitialSize() {
        return new Point(700, 500);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    /**
     * Entries expire 5 minutes after their last access; the removal listener cancels any page
     * request still pending, so invalidateAll on a new search drops unfinished loads too.
     */
    private LoadingCache<Query, CompletableFuture<Page<MarketItem>>> createMarketItemsSearchRangedResultsCache() {
        final Display display = Display.getDefault();
        final AtomicInteger requests = new AtomicInteger(0);
        return CacheBuilder.newBuilder()
                .expireAfterAccess(5, TimeUnit.MINUTES)
                .removalListener(new RemovalListener<Query, CompletableFuture<Page<MarketItem>>>() {
                    @Override
                    public void onRemoval(final RemovalNotification<Query, CompletableFuture<Page<MarketItem>>> notif) {
                        final CompletableFuture<Page<MarketItem>> future = notif.getValue();
                        if (!future.isDone()) {
                            future.cancel(true);
                        }
                    }
                })
                .build(new CacheLoader<Query, CompletableFuture<Page<MarketItem>>>() {
                    @Override
                    public CompletableFuture<Page<MarketItem>> load(final Query query) throws Exception {
                        // The shared counter counts loads in flight across all queries; the bar
                        // update runs synchronously so the bar is visible before the request is
                        // issued.
                        toggleProgressBar(requests.incrementAndGet(), true);
                        final CompletableFuture<Page<MarketItem>> future = searchMarketplace(query);
                        // The decrement runs on both success and failure; the cache stores the
                        // original future, so callers see the search result or its exception
                        // unchanged.
                        future.handle((result, ex) -> {
                            toggleProgressBar(requests.decrementAndGet(), false);
                            if (result != null) {
                                return result;
                            }
                            throw new CompletionException(ex);
                        });
                        return future;
                    }

                    // A load can start on the UI thread (from updateElement), where syncExec runs
                    // at once, but it completes on another thread, where asyncExec only queues the
                    // update; the disposal check covers a dialog closed while a request was
                    // pending.
                    private void toggleProgressBar(final int count, final boolean sync) {
                        if (sync) {
                            display.syncExec(() -> {
                                if (!progressBar.isDisposed()) {
                                    progressBar.setVisible(count > 0);
                                    progressBar.setSelection(Math.max(0, count));
                                }
                            });
                        } else {
                            display.asyncExec(() -> {
                                if (!progressBar.isDisposed()) {
                                    progressBar.setVisible(count > 0);
                                    progressBar.setSelection(Math.max(0, count));
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Does nothing when no item type is selected. Otherwise it starts the page-0 load and attaches
     * the page to the table once it arrives; a failed load skips the attach and leaves the table
     * unchanged.
     */
    private void doInitialMarketplaceSearch() {
        final Query query = getPreparedQuery(DEFAULT_PAGE_REQUEST);
        if (query == null) {
            return;
        }
        lock.lock();
        try {
            currentQuery = query;
            // An empty first page is removed from the cache after display, so repeating the same
            // search asks the server again instead of reusing the empty result.
            final AtomicBoolean invalidate = new AtomicBoolean(false);
            marketItemsSearchRangedResults.getUnchecked(query)
                    .thenCompose(result -> {
                        invalidate.set(result.getContent().isEmpty());
                        // Hops to the common pool so the attach and invalidation run apart from
                        // the thread that completed the search.
                        return CompletableFuture.supplyAsync(() -> result);
                    })
                    .thenAccept(result -> {
                        attachResultsToTable(result);
                        if (invalidate.get()) {
                            marketItemsSearchRangedResults.invalidate(query);
                        }
                    });
        } finally {
            lock.unlock();
        }
    }

    /**
     * Compares only keyword and type with currentQuery, because the page is ignored by isSame. A
     * different search clears the table, its selection and every cached page; repeating the same
     * search keeps cached pages, so page 0 comes back from the cache.
     */
    private Query getPreparedQuery(final Pageable pageRequest) {
        lock.lock();
        try {
            if (currentQuery == null) {
                return getQuery(pageRequest);
            }
            final Query query = getQuery(pageRequest);
            if (!query.isSame(currentQuery)) {
                searchResultsViewer.setInput(null);
                searchResultsViewer.setSelection(StructuredSelection.EMPTY);
                marketItemsSearchRangedResults.invalidateAll();
            }
            return query;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Called from a pool thread, so the table is updated through asyncExec. The item count is the
     * server's total, for example 120 rows, while only the first page's items become input; the
     * rest are filled on demand by the lazy content provider.
     */
    private void attachResultsToTable(final Page<MarketItem> marketItems) {
        Display.getDefault().asyncExec(() -> {
            tblSearchResults.setItemCount((int)marketItems.getTotalElements());
            searchResultsViewer.setInput(marketItems.getContent());
        });
    }

    /**
     * Without a marketplace API, either because no instance is selected or because the manager
     * supplies no factory, the result is an empty page instead of an error.
     */
    private CompletableFuture<Page<MarketItem>> searchMarketplace(final Query query) {
        return getMarketApi()
                .map(api -> api.searchItemsAsync(query.keyword, query.type, query.pageRequest))
                .orElse(CompletableFuture.supplyAsync(Page::empty));
    }

    /**
     * Returns null when no type is selected; the keyword is the trimmed search text, which the
     * Query constructor requires to be non-null.
     */
    private Query getQuery(final Pageable pageRequest) {
        final MarketItem.Type type = getSelectedMarketItemType();
        if (type == null || pageRequest == null) {
            return null;
        }
        return new Query(getSearchText(), type, pageRequest);
    }

    private Optional<MarketplaceApi> getMarketApi() {
        return getSelectedInstance()
                .flatMap(instanceManager::getApiFactory)
                .map(IntegrateApiFactory::getMarketplaceApi);
    }

    private MarketItem.Type getSelectedMarketItemType() {
        return (MarketItem.Type)marketItemTypeViewer.getStructuredSelection().getFirstElement();
    }

    private String getSearchText() {
        return searchTxt.getText().trim();
    }

    private Optional<IntegrateInstance> getSelectedInstance() {
        return Optional.ofNullable((IntegrateInstance)instanceViewer.getStructuredSelection().getFirstElement());
    }

    /**
     * Returns early when nothing is checked and throws IllegalStateException when the selected
     * instance yields no marketplace API. On OK it hands the items and their configurations to a
     * background job and closes this dialog; cancelling the wizard leaves this dialog open.
     */
    private void installSelectedItems() {
        final Object[] elements = searchResultsViewer.getCheckedElements();
        final int count = elements.length;
        if (count <= 0) {
            return;
        }
        final Optional<MarketplaceApi> api = getMarketApi();
        if (!api.isPresent()) {
            throw new IllegalStateException("No available marketplace API. Is there an active user set for '" + getSelectedInstance().get().getName() + "'?");
        }

        // The capacity equals the checked count, so every checked item fits.
        final Queue<MarketItem> pending = new ArrayBlockingQueue<>(count);
        for (final Object elem : elements) {
            pending.add((MarketItem)elem);
        }

        // Open install wizard
        final InstallMarketplaceItemWizard wizard = new InstallMarketplaceItemWizard(new ArrayList<>(pending),
                getSelectedInstance().orElse(null));
        final WizardDialog dlg = new WizardDialog(getParentShell(), wizard);
        // The wizard is initialised before the dialog opens, with an empty selection.
        wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
        if (dlg.open() == Window.OK) {
            final Map<MarketItem, InstallConfig> marketItemToConfig = wizard.getInstallConfigurations();
            // LinkedHashMap keeps the checked order, and the job installs in that order; an item
            // with no configuration maps to null and is installed without one.
            final Map<MarketItem, InstallConfig> itemsToInstall = new LinkedHashMap<>();
            for (final MarketItem marketItem : pending) {
                itemsToInstall.put(marketItem, marketItemToConfig.get(marketItem));
            }

            // Install the items in a job
            final InstallMarketItemJob job = new InstallMarketItemJob(api.get(), itemsToInstall);
            CoderUIJobRunner.getInstance().runUIJob("Installing market items", null, job, false);
            close();
        }
    }
    private class MarketItemSearchResultDataProvider implements ILazyContentProvider {
        /**
         * Rows map to pages by integer division: with a page size of 50, row 120 falls on page 2
         * and row 49 on page 0.
         */
        private Pageable getPageRequest(final int index) {
            Preconditions.checkArgument(index >= 0, "index can't be negative (got %s)", index);
            final int pageSize = DEFAULT_PAGE_REQUEST.getPageSize();
            return Pageable.create(index / pageSize, pageSize);
        }

        @Override
        public void updateElement(int index) {
            final Query query;
            lock.lock();
            try {
                // Rows belong to the search shown, not to search text not yet submitted.
                query = new Query(currentQuery.keyword, currentQuery.type, getPageRequest(index));
            } finally {
                lock.unlock();
            }

            int i = index;
            // Rows on page 0 use their index directly; later rows subtract the page request's
            // offset to get the position inside the fetched page.
            if (index >= query.pageRequest.getPageSize()) {
                i = index - query.pageRequest.getOffset();
            }

            try {
                // Rows on the same page share the cached future, so only the first of them
                // triggers a request.
                final CompletableFuture<Page<MarketItem>> future = marketItemsSearchRangedResults.get(query);
                final List<MarketItem> items = future.get().getContent();
                // A page shorter than expected leaves the row empty instead of failing.
                if (items.size() - 1 < i) {
                    return;
                }
                searchResultsViewer.replace(items.get(i), index);
            } catch (ExecutionException | InterruptedException e) {
                // A failed or interrupted load removes the row; remove throws
                // IllegalArgumentException for an index outside the table, which is ignored.
                try {
                    tblSearchResults.remove(index); // delete that element
                } catch (IllegalArgumentException e2) {
                    // ignored
                }
            }
        }
    }

    /**
     * UNRECOGNIZED is the combo's "All" choice; every other type shows its friendly name.
     */
    private static class MarketItemTypeLabelProvider extends LabelProvider {
        @Override
        public String getText(Object element) {
            final io.toro.marketplace.core.market.MarketItem.Type type = (io.toro.marketplace.core.market.MarketItem.Type)element;
            if (type == io.toro.marketplace.core.market.MarketItem.Type.UNRECOGNIZED) {
                return "All";
            }
            return type.getFriendlyName();
        }
    }

    /**
     * Cache key for one page of a search. equals and hashCode include the page, so each page is
     * cached separately, while isSame ignores it so paging through results is not treated as a new
     * search.
     */
    private static class Query {
        private final String keyword;
        private final MarketItem.Type type;
        private final Pageable pageRequest;

        private Query(final String keyword,
                      final io.toro.marketplace.core.market.MarketItem.Type type,
                      final Pageable pageRequest) {
            this.keyword = Preconditions.checkNotNull(keyword, "null keyword");
            this.type = Preconditions.checkNotNull(type, "null type");
            this.pageRequest = Preconditions.checkNotNull(pageRequest, "null pageRequest");
        }

        private boolean isSame(final Query query) {
            if (Objects.equals(keyword, query.keyword) && Objects.equals(type, query.type)) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(keyword, type, pageRequest);
        }

        @Override
        public boolean equals(final Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Query)) {
                return false;
            }
            final Query that = (Query)obj;
            if (Objects.equals(keyword, that.keyword)
                    && Objects.equals(type, that.type)
                    && Objects.equals(pageRequest, that.pageRequest)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Installs the items one at a time and returns how many it installed. An exception from
     * installItem ends the job, and the items after it stay uninstalled.
     */
    private static class InstallMarketItemJob extends AbstractCoderJob<Integer> {
        private final Queue<MarketItem> pending;
        private final Map<MarketItem, InstallConfig> itemsToInstall;
        private final MarketplaceApi api;

        private InstallMarketItemJob(final MarketplaceApi api, final Map<MarketItem, InstallConfig> itemsToInstall) {
            // The queue gets exactly the map's key set, so it keeps the map's iteration order.
            this.pending = new ArrayBlockingQueue<>(itemsToInstall.keySet().size());
            this.pending.addAll(itemsToInstall.keySet());
            // The rule is built from the items of this job, so the job manager will not run two
            // install jobs that share an item at the same time.
            setSchedulingRule(new Rule(pending));
            this.itemsToInstall = itemsToInstall;
            this.api = api;
        }

        @Override
        public Integer executeJob(IProgressMonitor monitor) throws Exception {
            final int size = pending.size();
            String message = new StringBuilder().append("Installing ")
                    .append(size).append(" more items...").toString();

            // The monitor's total is the item count, and each install reports one unit of work.
            final SubMonitor subMonitor = SubMonitor.convert(monitor, message, size);
            int installed = 0;

            while (pending.peek() != null) {
                // Cancellation is checked before each item, so an install already running is
                // finished and counted.
                if (monitor.isCanceled()) {
                    return installed;
                }
                final MarketItem marketItem = pending.poll();
                message = String.format("Installing %s '%s' (%s)",
                        marketItem.type().getFriendlyName(),
                        marketItem.name(),
                        marketItem.version());
                subMonitor.setTaskName(message);
                final InstallConfig installConfig = itemsToInstall.get(marketItem);
                if (installConfig == null) {
                    api.installItem(marketItem);
                } else {
                    api.installItem(marketItem, installConfig);
                }
                subMonitor.worked(1);
                installed++;
            }

            return installed;
        }

        /**
         * Clearing the queue makes the next peek return null, so the loop ends after the current
         * item.
         */
        @Override
        public void jobCancelled(IProgressMonitor monitor) {
            super.jobCancelled(monitor);
            pending.clear();
        }

        /**
         * Copies the items at creation, so the job polling its queue does not shrink the rule.
         * Rules of any other type never contain or conflict with it.
         */
        private static class Rule implements ISchedulingRule {
            private final List<MarketItem> pending;

            private Rule(final Queue<MarketItem> pending) {
                this.pending = new LinkedList<>(pending);
            }

            @Override
            public boolean contains(ISchedulingRule rule) {
                if (!(rule instanceof Rule)) {
                    return false;
                }
                final Rule r = (Rule)rule;
                return pending.containsAll(r.pending);
            }

            @Override
            public boolean isConflicting(ISchedulingRule rule) {
                if (!(rule instanceof Rule)) {
                    return false;
                }
                final Rule r = (Rule)rule;
                return r.pending.stream().anyMatch(m -> pending.contains(m));
            }
        }
    }

    /**
     * Runs on a pool thread and returns the cached image when the URI already has one; the resizer
     * then passes it through unchanged. It returns null for a null URI, a URI OkHttp cannot turn
     * into an HTTP URL, a non-2xx response or any exception.
     */
    private class ImageDownloader implements Function<URI, Image> {
        @Override
        public Image apply(final URI uri) {
            if (uri == null) {
                return null;
            }
            final Image image = marketItemIconsCache.getIfPresent(uri);
            if (image != null) {
                return image;
            }
            final HttpUrl httpUrl = HttpUrl.get(uri);
            if (httpUrl == null) {
                return null;
            }
            final Call call = httpClient.newCall(new Request.Builder().url(httpUrl).build());
            // Both the response and its body stream are closed by try-with-resources after the
            // image is decoded.
            try (Response response = call.execute()) {
                if (response.isSuccessful()) {
                    try (InputStream is = response.body().byteStream()) {
                        return new Image(null, is);
                    }
                }
            } catch (Exception e) {
                /// ignored
            }
            return null;
        }
    }
    /**
     * Scales any icon not yet cached to exactly 30x30 without keeping its aspect ratio; a 120x60
     * icon is drawn stretched to 30x30.
     */
    private class ImageResizer implements Function<Image, Image> {
        /**
         * Fixed target size; no scaling rule uses the source dimensions.
         */
        private final int MAX_WIDTH = 30;
        private final int MAX_HEIGHT = 30;

        @Override
        public Image apply(final Image img) {
            // A cached icon was resized when it was cached, and the cache still holds it.
            if (img == null || marketItemIconsCache.asMap().containsValue(img)) {
                return img;
            }
            // Draws the whole source image into a new 30x30 image with antialiasing and
            // high-quality interpolation.
            final Image res = new Image(Display.getDefault(), MAX_WIDTH, MAX_HEIGHT);
            final GC gc = new GC(res);
            gc.setAntialias(SWT.ON);
            gc.setInterpolation(SWT.HIGH);
            gc.drawImage(img,
                    0, 0, img.getBounds().width, img.getBounds().height,
                    0, 0, MAX_WIDTH, MAX_HEIGHT);
            // The GC and the full-size source image are freed, since only the resized copy is
            // returned and cached.
            gc.dispose();
            img.dispose();
            return res;
        }
    }
}
