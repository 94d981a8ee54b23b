/*
 * Lets the user pick a directory on a remote Integrate instance by walking a one-column list, and
 * returns the last directory that was listed successfully when OK is pressed. createDialogArea
 * splits the initial path into an ArrayDeque of segments, and the table's default-selection
 * listener pushes a segment to go down or pops one to go up. getDirectories then joins the deque
 * into a path, runs a FetchDirectoryJob, and either replaces the list and records directoryPath or
 * rolls the deque back. The first row is always the up-arrow marker, which the listener and label
 * provider recognise by the same literal.
 */
package io.toro.coder.integrate.ui.resource;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.FutureCoderJob;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.fs.FileSystemApi;
import io.toro.integrate.core.fs.PathListing;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.databinding.observable.list.WritableList;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.databinding.viewers.ObservableListContentProvider;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog with directory browsing capabilities
 */
public class DirectoryBrowserDialog extends TitleAreaDialog {
    /**
     * Key of the dialog-settings section that holds the persisted size, shared by every instance
     * of this dialog.
     */
    private static final String ID_DIRECTORY_BROWSER_DIALOG =
            DirectoryBrowserDialog.class.getName();
    /**
     * Rows shown in the table: the up-arrow marker followed by the children of the last successful
     * listing, changed in place so the ObservableListContentProvider updates the viewer.
     */
    private WritableList<String> directoryList;
    /**
     * Absolute path of the last directory listed successfully, e.g. "/a/b"; null until a fetch
     * succeeds and again after Cancel.
     */
    private String directoryPath;
    /**
     * Rewritten in createDialogArea to drop its first "/", so it must not be null by the time the
     * dialog area is created.
     */
    private String initialDirectory;
    private IntegrateInstance integrateInstance;
    /**
     * Most recent fetch job; each getDirectories call replaces it, so close only cancels the
     * latest one.
     */
    private FetchDirectoryJob fetchDirectoryJob;

    /**
     * Constructor. Allows to specify the parent shell, Integrate instance and initial directory path.
     * @param parentShell Parent shell
     * @param integrateInstance Integrate instance whose directories are browsed
     * @param initialDirectory Initial directory path
     */
    public DirectoryBrowserDialog(Shell parentShell, IntegrateInstance integrateInstance,
                                  String initialDirectory) {
        super(parentShell);
        this.initialDirectory = initialDirectory;
        this.integrateInstance = integrateInstance;
    }

    /**
     * Display a directory browsing dialog.
     * @param parent Parent component
     * @param instance Integrate instance whose directories are browsed
     * @param initialDirectory Initial directory path
     * @return Optional directory path (if one was selected)
     */
    public static Optional<String> selectDirectory(Shell parent, IntegrateInstance instance,
                                                   String initialDirectory) {
        DirectoryBrowserDialog dialog = new DirectoryBrowserDialog(parent, instance,
                initialDirectory);
        // Only OK selects; closing the window or pressing Escape selects nothing.
        return dialog.open() == Window.OK ? dialog.getDirectoryPath() : Optional.empty();
    }

    /**
     * Builds the table and runs the first fetch before the table receives its input, so the
     * initial directory's children are in the list from the start.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        getShell().setText("Directory Browser");
        setTitle("Choose a Path");
        setMessage("Select a directory ");
        final Composite component = new Composite((Composite) super.createDialogArea(parent),
                SWT.NONE);
        // The same GridData is set on both the composite and the table, so both fill and grab
        // space in each direction.
        GridData gridDataFillBoth = new GridData(SWT.FILL, SWT.FILL, true, true);
        component.setLayoutData(gridDataFillBoth);
        GridLayoutFactory.fillDefaults()
                .margins(convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN),
                        convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN))
                .spacing(convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING),
                        convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_SPACING)).numColumns(2)
                .applyTo(component);
        final TableViewer tableViewer = new TableViewer(component, SWT.H_SCROLL
                | SWT.V_SCROLL);
        tableViewer.setContentProvider(new ObservableListContentProvider());
        tableViewer.setLabelProvider(new DialogPickerLabelProvider());
        tableViewer.getTable().setLayoutData(gridDataFillBoth);
        directoryList = new WritableList<>();
        // The marker row; choosing it moves to the parent directory.
        directoryList.add("\u2191");

        ArrayDeque<String> directoryPaths = new ArrayDeque<>();

        // The leading slash is dropped so split yields no empty first segment: "/a/b" becomes
        // "a/b" and splits to [a, b]. The root "/" is kept and splits to an empty array, leaving
        // the deque empty, which buildDirectoryPath turns back into "/".
        if (!"/".equals(initialDirectory)) {
            initialDirectory = initialDirectory.replaceFirst("/", "");
        }

        directoryPaths.addAll(Arrays.asList(initialDirectory.split("/")));
        // goToPrevious is false, so a failed first fetch drops the last segment of the initial
        // path from the deque.
        getDirectories(directoryPaths, false, initialDirectory);

        // Shows the deque's path after any rollback made by the first fetch; on success it repeats
        // the message getDirectories already set.
        setMessage("Path: " + buildDirectoryPath(directoryPaths));

        tableViewer.setInput(directoryList);

        tableViewer.getTable().addSelectionListener(new SelectionAdapter() {
            // Fires on double-click or Enter in the table, not on a plain single selection.
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                if (tableViewer.getStructuredSelection().getFirstElement() != null) {
                    String selectedDirectory = tableViewer.getStructuredSelection().getFirstElement()
                            .toString();

                    // Slashes are removed so the marker check and the pushed segment match the
                    // text the label provider displays, e.g. an entry "docs/" becomes the segment
                    // "docs".
                    selectedDirectory = selectedDirectory.replaceAll("/", "");

                    if ("\u2191".equals(selectedDirectory)) {
                        if (directoryPaths.size() != 0) {
                            // removeLast runs before getDirectories, so the parent is listed: with
                            // [a, b], b is removed, "/a" is listed, and b is passed along to be
                            // pushed back if that fetch fails. At the root the deque is empty and
                            // going up does nothing.
                            getDirectories(directoryPaths, true, directoryPaths.removeLast());
                        }
                    } else {
                        // Pushed before the fetch; on failure getDirectories pops it again, e.g.
                        // [a] plus docs lists "/a/docs" and returns to [a].
                        directoryPaths.add(selectedDirectory);

                        getDirectories(directoryPaths, false, selectedDirectory);
                    }
                }
            }
        });

        return component;
    }

    /**
     * Lists the path currently held in directoryPaths, which the caller has already moved to the
     * target. On success the list is replaced and directoryPath is recorded. Without a result the
     * deque is rolled back: currentDirectory is re-added when going up, otherwise the last segment
     * (if any) is removed.
     */
    private void getDirectories(ArrayDeque<String> directoryPaths, boolean goToPrevious,
                                String currentDirectory) {
        // Built from the deque as it stands after the caller's push or pop.
        String directory = buildDirectoryPath(directoryPaths);
        fetchDirectoryJob = new FetchDirectoryJob(integrateInstance, directory);

        CoderUIJobRunner.getInstance().runUIJob("Fetching Directories", getShell(),
                fetchDirectoryJob);

        // The result is read as soon as runUIJob returns; a null result leaves the list, message
        // and directoryPath from the previous listing untouched.
        if (fetchDirectoryJob.getResult() != null) {
            directoryList.clear();
            // Re-added after clear so the marker stays the first row.
            directoryList.add("\u2191");
            directoryList.addAll((fetchDirectoryJob.getResult()).children());
            directoryPath = directory;
            setMessage("Path: " + directory);
        } else if (goToPrevious) {
            directoryPaths.add(currentDirectory);
        } else {
            // At the root no segment was pushed, so there is none to drop.
            directoryPaths.pollLast();
        }
    }

    /**
     * Joins the segments with "/" and prefixes one: [] gives "/", [a, b] gives "/a/b".
     */
    private String buildDirectoryPath(ArrayDeque<String> directoryPaths) {
        String path = String.join("/", directoryPaths);

        if (!"/".equals(path)) {
            path = "/" + path;
        }

        return path;
    }

    /**
     * On first use the section is created and seeded with 500 x 555 under the DIALOG_WIDTH and
     * DIALOG_HEIGHT keys that JFace reads as the stored dialog size.
     */
    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        IDialogSettings settings =
                CoderUIPlugin.getInstance().getDialogSettings().getSection(ID_DIRECTORY_BROWSER_DIALOG);
        if (settings == null) {
            settings =
                    CoderUIPlugin.getInstance().getDialogSettings()
                            .addNewSection(ID_DIRECTORY_BROWSER_DIALOG);

            settings.put("DIALOG_WIDTH", 500);
            settings.put("DIALOG_HEIGHT", 555);
        }
        return settings;
    }

    @Override
    public boolean close() {
        // Null only when the dialog closes before createDialogArea has started a fetch.
        if (fetchDirectoryJob != null && !fetchDirectoryJob.isCanceled()) {
            fetchDirectoryJob.setCanceled(true);
        }

        return super.close();
    }

    @Override
    protected void cancelPressed() {
        // Cleared so that getDirectoryPath is empty on cancel; other ways of closing keep the last
        // listed path, which selectDirectory still ignores unless OK was pressed.
        directoryPath = null;

        super.cancelPressed();
    }

    /**
     * Retrieve the user selected directory (if any).
     * @return Optional directory path
     */
    public Optional<String> getDirectoryPath() {
        return Optional.ofNullable(directoryPath);
    }

    /**
     * Gives the marker row its own icon by matching the same up-arrow literal the listener uses.
     */
    private class DialogPickerLabelProvider extends LabelProvider {
        @Override
        public Image getImage(Object element) {
            if ("\u2191".equals(element.toString())) {
                return CoderUIPlugin.getImage(Images.FOLDER_ADD);
            } else {
                return CoderUIPlugin.getImage(Images.FOLDER);
            }
        }

        @Override
        public String getText(Object element) {
            // Strips every "/" so entries display as bare names.
            return super.getText(element).replaceAll("/", "");
        }
    }

    /**
     * Lists one remote directory through the instance's file system API; the listing's children
     * fill the table.
     */
    private class FetchDirectoryJob extends FutureCoderJob<PathListing> {
        private IntegrateInstance integrateInstance;
        private String directory;

        private FetchDirectoryJob(IntegrateInstance integrateInstance, String directory) {
            this.integrateInstance = integrateInstance;
            this.directory = directory;
        }

        @Override
        public PathListing executeJob(IProgressMonitor monitor) throws Exception {
            IntegrateInstanceManager instanceManager =
                    CoderServiceUtil.getBundleService(IntegrateInstanceManager.class);
            Optional<IntegrateApiFactory> integrateApiFactory =
                    instanceManager.getApiFactory(integrateInstance);

            if (integrateApiFactory.isPresent()) {
                FileSystemApi fileSystemApi = integrateApiFactory.get().getFileSystemApi();

                CompletableFuture<PathListing> future = fileSystemApi.listAsync(directory, true,
                        true);

                // The future is handed to the job before blocking on it; get() then waits for the
                // listing, and its failures propagate out of executeJob.
                setFuture(future);

                return future.get();
            } else {
                // Thrown when the instance manager has no API factory for the instance, naming the
                // instance in the message.
                throw new IllegalStateException(
                        String.format("Could not create API factory from the Integrate instance '%s'",
                                integrateInstance.getName()));
            }
        }
    }
}
