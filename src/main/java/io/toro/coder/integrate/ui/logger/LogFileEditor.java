/*
 * Shows the latest log lines of one Integrate instance in a read-only, colour-highlighted text
 * viewer, and lets the user download logs up to a chosen date into a file. The workbench calls
 * init first, which keeps the input and the instance manager; createPartControl then builds a
 * toolbar above the viewer and starts the first load. Each load runs as a background job that
 * fetches text through the instance's system API and passes it back to the UI thread. Starting a
 * new load flags the previous job as cancelled, so a slower older result cannot replace newer
 * content. The line limit and sort order are stored in and read from the editor memento.
 */
package io.toro.coder.integrate.ui.logger;

import static org.eclipse.swt.events.KeyListener.keyPressedAdapter;
import static org.eclipse.swt.events.SelectionListener.widgetSelectedAdapter;

import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.ui.IntegrateUIPlugin;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.CoderJob;
import io.toro.coder.job.CoderJobRunner;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.control.FileBrowseComposite;
import io.toro.coder.ui.control.SourceViewerFactory;
import io.toro.coder.ui.control.builder.ButtonBuilder;
import io.toro.coder.ui.control.builder.LabelBuilder;
import io.toro.coder.ui.dialog.PersistedDialog;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.integrate.core.IntegrateApiFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.PatternRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordPatternRule;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableEditor;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.ui.texteditor.AbstractTextEditor;

public class LogFileEditor extends EditorPart implements IPersistableEditor {

    /**
     * Memento keys for the line limit and the ascending flag, written by saveState and read by
     * restoreState.
     */
    private static final String KEY_LINE_LIMIT = "KEY_LINE_LIMIT";
    private static final String KEY_ASC = "KEY_ASC";

    private SourceViewer logViewer;
    private LogFileEditorInput logFileInput;
    private IntegrateInstanceManager instanceManager;

    /**
     * Number of log lines requested per load. The spinner keeps it between 1 and 16000, and
     * restoreState may replace the default of 500.
     */
    private int lineLimit = 500;
    /**
     * Top visible line recorded just before a reload, so the viewer can scroll back to the same
     * place once the new text is set.
     */
    private int oldTopIndex;
    /**
     * False fetches the newest lines through tailLogs; true fetches the oldest through headLogs.
     */
    private boolean ascending;

    /**
     * The most recent load job. It is kept so that the next load or dispose can flag it as
     * cancelled.
     */
    private CoderJob<Void> loadLogsJob;

    @Override
    public void createPartControl(Composite parent) {
        // Zero spacing places the toolbar row directly above the viewer.
        GridLayoutFactory.fillDefaults().spacing(0,0).applyTo(parent);

        Composite toolbarComposite = new Composite(parent, SWT.NONE);
        GridLayoutFactory.fillDefaults().numColumns(6).applyTo(toolbarComposite);
        GridDataFactory.fillDefaults().grab(true,false).applyTo(toolbarComposite);

        LabelBuilder.newLabel(toolbarComposite, "View up to (lines):");
        Spinner lineLimitSp = new Spinner(toolbarComposite, SWT.BORDER);
        lineLimitSp.setMinimum(1);
        lineLimitSp.setMaximum(16000);
        lineLimitSp.setSelection(lineLimit);
        // Changing the spinner only records the value. The new limit takes effect on the next
        // reload, Ctrl/Cmd+R or a toggle of the ascending box.
        lineLimitSp.addSelectionListener(widgetSelectedAdapter(e -> {
            lineLimit = lineLimitSp.getSelection();
        }));

        LabelBuilder.newLabel(toolbarComposite, "Ascending:")
                .toolTipText("If ascending, logs are retieved from oldest to newest");

        ButtonBuilder.newButton(toolbarComposite, SWT.CHECK)
                .selected(ascending)
                .selectionListener(widgetSelectedAdapter(e -> {
                    // Toggling the order reloads at once, using the current limit.
                    ascending = ((Button) e.widget).getSelection();
                    loadLogs(lineLimit);
                }));

        ToolBar toolBar = new ToolBar(toolbarComposite, SWT.FLAT);
        CoderStyleUtil.styleFlatButton(toolBar);

        ToolItem reloadItem = new ToolItem(toolBar, SWT.PUSH);
        reloadItem.setImage(CoderUIPlugin.getImage(Images.REFRESH));
        // MOD1 is Ctrl on Windows and Linux and Command on macOS, and format() renders it in the
        // platform's style. The key listener below handles the shortcut itself.
        reloadItem.setToolTipText("Reload Logs " + KeyStroke.getInstance(SWT.MOD1, 'R').format());
        reloadItem.addSelectionListener(widgetSelectedAdapter(e -> {
            loadLogs(lineLimit);
        }));

        ToolItem downloadItem = new ToolItem(toolBar, SWT.PUSH);
        downloadItem.setImage(CoderUIPlugin.getImage(Images.SAVE));
        downloadItem.setToolTipText("Download Logs"
                                        + KeyStroke.getInstance(SWT.MOD1, 'S').format());
        downloadItem.addSelectionListener(widgetSelectedAdapter(e -> {
            saveLogs(parent.getShell());
        }));

        // The viewer fills the rest of the editor. READ_ONLY stops the user from editing the
        // fetched text.
        logViewer = SourceViewerFactory.makeSourceViewer(parent, true,
            SWT.V_SCROLL | SWT.H_SCROLL | SWT.READ_ONLY, SourceViewerFactory.DEFAULT_FONT_ID);
        SourceViewerFactory.addBasicReadOnlySourceViewerActions(logViewer);
        // An empty document is set before the first load because loadLogs writes through
        // getDocument().
        logViewer.setDocument(new Document());
        logViewer.configure(new LogSourceViewerConfiguration(EditorsUI.getPreferenceStore()));
        // The layout data goes on the text widget's parent composite, which is the child of the
        // editor area, so the viewer grabs all remaining space.
        GridDataFactory.fillDefaults().grab(true, true).applyTo(logViewer.getTextWidget().getParent());

        // Mirrors the reload and download toolbar buttons as keyboard shortcuts. SWT reports
        // letter keys as lowercase characters in keyCode, so 'r' and 's' match whether or not
        // Shift is held.
        KeyListener keyListener = keyPressedAdapter(e -> {

            if ((e.stateMask & SWT.MOD1) != 0 && e.keyCode == 'r') {
                loadLogs(lineLimit);
            }
            if ((e.stateMask & SWT.MOD1) != 0 && e.keyCode == 's') {
                saveLogs(parent.getShell());
            }
        });
        // The listener is attached only to the text widget and the spinner, so the shortcuts work
        // only while one of them has focus.
        logViewer.getTextWidget().addKeyListener(keyListener);
        lineLimitSp.addKeyListener(keyListener);

        loadLogs(lineLimit);

        // Exposes the viewer's text selection to the workbench, for example for copy commands.
        getSite().setSelectionProvider(logViewer);
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException {
        // The cast below depends on this check, and loadLogs and saveLogs need the instance name
        // that only this input type carries.
        if (!(input instanceof LogFileEditorInput)) {
            throw new PartInitException("input must be an instanceof LogFileEditorInput");
        }
        setSite(site);
        setInput(input);

        // Used by the load and download jobs to resolve the API factory for the instance.
        instanceManager = site.getService(IntegrateInstanceManager.class);

        logFileInput = (LogFileEditorInput) input;
        setPartName(input.getName());
        setTitleToolTip(input.getToolTipText());
    }


    /**
     * The log is only ever read. Because isDirty is always false and save-as is not allowed, the
     * workbench never asks to save this editor.
     */
    @Override
    public void doSave(IProgressMonitor monitor) {
    }

    @Override
    public void doSaveAs() {
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isSaveAsAllowed() {
        return false;
    }

    @Override
    public void setFocus() {
        // Guards against a focus request made before createPartControl has created the viewer.
        if (logViewer != null) {
            logViewer.getTextWidget().setFocus();
        }
    }

    @Override
    public void dispose() {
        // Flags the running load as cancelled, so that it does not try to write into the viewer
        // after the editor is gone.
        if (loadLogsJob != null) {
            loadLogsJob.setCanceled(true);
        }
        super.dispose();
    }

    @Override
    public void saveState(IMemento memento) {
        memento.putInteger(KEY_LINE_LIMIT, lineLimit);
        memento.putBoolean(KEY_ASC, ascending);
    }

    @Override
    public void restoreState(IMemento memento) {
        // A missing key leaves the field's current value, so a memento without these entries keeps
        // the defaults of 500 lines, newest first.
        Integer value = memento.getInteger(KEY_LINE_LIMIT);
        if (value != null) {
            lineLimit = value;
        }

        Boolean asc = memento.getBoolean(KEY_ASC);
        if (asc != null) {
            ascending = asc;
        }
    }

    private void loadLogs(int limit) {
        // The position must be read before the placeholder text replaces the document, because
        // afterwards the viewer has only one line.
        oldTopIndex = logViewer.getTopIndex();
        // The placeholder stays visible if the job fails, for example when no API factory is
        // found.
        logViewer.getDocument().set("Loading...");

        if (loadLogsJob != null) {
            loadLogsJob.setCanceled(true);
        }
        // The job body needs a reference to its own job object to check cancellation, but that
        // object exists only after createSimpleJob returns. It is stored in the reference before
        // runJob, so job.get() is set by the time the body runs.
        AtomicReference<CoderJob<Void>> job = new AtomicReference<>();
        loadLogsJob = AbstractCoderJob.createSimpleJob(monitor -> {
            // Resolves the instance's API factory from the instance name held by the editor input.
            Optional<IntegrateApiFactory> factory = instanceManager.getApiFactoryFromPath(logFileInput.getIntegrateInstanceName());
            if (factory.isPresent()) {
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                if (!ascending) {
                    // Both calls request today's logs, limited to limit lines, and write them into
                    // the in-memory buffer.
                    factory.get().getSystemApi().tailLogs(os, LocalDate.now(), limit);
                } else {
                    factory.get().getSystemApi().headLogs(os, LocalDate.now(), limit);
                }
                // The bytes are decoded with the platform default charset.
                setLogsContent(new String(os.toByteArray()), job.get());

            } else {
                // Failing here ends the job without touching the viewer.
                throw new IllegalStateException(String.format("Failed to load API factory for Integrate instance '%s'",
                                                              logFileInput.getIntegrateInstanceName()));
            }
        });
        job.set(loadLogsJob);
        CoderJobRunner.getInstance().runJob(String.format("Loading Integrate instance '%s' logs",
                                                   logFileInput.getIntegrateInstanceName()), loadLogsJob);
    }

    private void saveLogs(Shell shell) {
        SaveLogFileDialog dlg = new SaveLogFileDialog(shell, logFileInput.getIntegrateInstanceName());
        // Cancel or close does nothing.
        if (dlg.open() != Window.OK) {
            return;
        }
        if (dlg.file == null) {
            return;
        }

        // The dialog's choices are copied into locals before the job is created. The job then runs
        // after the dialog has closed.
        boolean open = dlg.openOnComplete;
        LocalDate untilDate = dlg.untilDate;

        CoderJob<Void> downloadJob = AbstractCoderJob.createSimpleJob(monitor -> {
            Optional<IntegrateApiFactory> factory = instanceManager.getApiFactoryFromPath(logFileInput.getIntegrateInstanceName());
            if (factory.isPresent()) {
                // Commons IO's openOutputStream creates any missing parent directories of the
                // destination.
                try (OutputStream os = FileUtils.openOutputStream(dlg.file)) {
                    factory.get().getSystemApi().downloadLogs(os, untilDate);
                    if (open) {
                        // Opens the downloaded file with the program the operating system
                        // associates with it.
                        Program.launch(dlg.file.getPath());
                    }
                }

            } else {
                throw new IllegalStateException(String.format("Failed to load API factory for Integrate instance '%s'",
                                                              logFileInput.getIntegrateInstanceName()));
            }
        });
        CoderJobRunner.getInstance().runJob(String.format("Downloading Integrate instance '%s' logs",
                                                   logFileInput.getIntegrateInstanceName()), downloadJob);
    }

    /**
     * Jobs run off the UI thread, and SWT widgets may only be touched on the UI thread, hence
     * syncExec. The disposed check skips the update when the editor was closed while the job was
     * still running, and a job flagged as cancelled by a newer load leaves that load's content.
     */
    private void setLogsContent(String content, CoderJob<Void> job) {
        if (logViewer != null && !logViewer.getTextWidget().isDisposed()) {
            logViewer.getTextWidget().getDisplay().syncExec(() -> {
                if (!job.isCanceled()) {
                    logViewer.getDocument().set(content);
                    // Restores the scroll position recorded in loadLogs. If the new text is
                    // shorter, the viewer scrolls as far as it can.
                    logViewer.setTopIndex(oldTopIndex);
                }
            });
        }
    }

    /**
     * Highlights logger names, quoted strings, numbers and level words in the log text. At each
     * position the scanner tries the rules in the order they were added, and the first match wins.
     */
    private static class LogSourceViewerConfiguration extends TextSourceViewerConfiguration {

        public LogSourceViewerConfiguration(IPreferenceStore preferenceStore) {
            super(preferenceStore);
        }

        @Override
        public IPresentationReconciler getPresentationReconciler(ISourceViewer sourceViewer) {
            //Use default editor's foreground color for scanner default fallback return value
            RGB defaultRgb = PreferenceConverter.getColor(fPreferenceStore, AbstractTextEditor.PREFERENCE_COLOR_FOREGROUND);
            // The colour comes from the shared text colour registry and is reused for the widget
            // foreground and for unmatched text.
            Color defaultColor = EditorsUI.getSharedTextColors().getColor(defaultRgb);
            sourceViewer.getTextWidget().setForeground(defaultColor);

            // The reconciler built by the base class is reused. Only its damager and repairer for
            // the default content type are replaced below.
            PresentationReconciler reconciler = (PresentationReconciler) super.getPresentationReconciler(sourceViewer);

            RuleBasedScanner scanner = new RuleBasedScanner();
            // Text that no rule matches gets the editor's normal foreground colour.
            scanner.setDefaultReturnToken(new Token(new TextAttribute(defaultColor)));

            List<IRule> rules = new ArrayList<>();

            Token loggerNameToken = new Token(new TextAttribute(CoderUIPlugin.getColor("CODER_COLOR_KEYWORD")));
            // '\0' means no escape character. The last argument lets a span opened by "[" also end
            // at the line end, so an unclosed bracket colours only the rest of that line.
            rules.add(new PatternRule("[", "]", loggerNameToken, '\0', true));

            Token stringToken = new Token(new TextAttribute(CoderUIPlugin.getColor("CODER_COLOR_STRING")));
            // A leading and a trailing space are both required. In " said "hi" ok" the quoted part
            // is coloured, but a quoted word at the very start or end of a line is not.
            rules.add(new SingleLineRule(" \"", "\" ", stringToken));
            rules.add(new SingleLineRule(" '", "' ", stringToken));

            Token numberToken = new Token(new TextAttribute(CoderUIPlugin.getColor("CODER_COLOR_NUMBER")));
            rules.add(new NumberRule(numberToken));

            // Each level rule starts at a space before the level name and takes the spaces after
            // it. For example, " INFO " is coloured including both spaces, but " INFO:" and
            // " INFORMATION" are not. Because of rule order, a level inside brackets such as
            // "[INFO]" gets the logger-name colour instead.
            IWordDetector spaces = new IWordDetector() {
                @Override
                public boolean isWordStart(char c) {
                    return c == ' ';
                }

                @Override
                public boolean isWordPart(char c) {
                    return c == ' ';
                }
            };
            rules.add(new WordPatternRule(spaces, " INFO", " ",
                                         new Token(new TextAttribute(CoderUIPlugin.getColor("CODER_COLOR_EXPRESSION")))));

            rules.add(new WordPatternRule(spaces, " WARN", " ",
                                         new Token(new TextAttribute(CoderUIPlugin.getColor("COLOR_TORO_LIGHT_MUSTARD")))));

            rules.add(new WordPatternRule(spaces, " DEBUG", " ",
                                         new Token(new TextAttribute(CoderUIPlugin.getColor("COLOR_TORO_LIGHT_GREEN")))));

            rules.add(new WordPatternRule(spaces, " TRACE", " ",
                                         new Token(new TextAttribute(CoderUIPlugin.getColor("COLOR_TORO_LIGHT_GREEN")))));

            rules.add(new WordPatternRule(spaces, " ERROR", " ",
                                         new Token(new TextAttribute(CoderUIPlugin.getColor("COLOR_TORO_LIGHT_RED")))));

            rules.add(new WordPatternRule(spaces, " FATAL", " ",
                                         new Token(new TextAttribute(CoderUIPlugin.getColor("COLOR_TORO_LIGHT_RED")))));

            // The array keeps the order in which the rules were added, and the scanner uses that
            // order.
            scanner.setRules(rules.toArray(new IRule[]{}));

            DefaultDamagerRepairer damagerRepairer = new DefaultDamagerRepairer(scanner);
            // One rule-based damager/repairer handles all of the log text, since the document has
            // only the default content type.
            reconciler.setRepairer(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);
            reconciler.setDamager(damagerRepairer, IDocument.DEFAULT_CONTENT_TYPE);

            return reconciler;
        }
    }

    /**
     * Collects the download destination, the until-date and the open-after-download choice.
     * saveLogs reads the file, untilDate and openOnComplete fields only after OK, and they are set
     * in okPressed.
     */
    private static class SaveLogFileDialog extends PersistedDialog {

        /**
         * Dialog settings key that keeps the Open checkbox state between uses of the dialog.
         */
        private static final String KEY_OPEN = "KEY_OPEN";

        private String instanceName;

        private FileBrowseComposite fileBrowse;
        private DateTime dateTime;

        private File file;
        private boolean openOnComplete;
        private LocalDate untilDate;

        public SaveLogFileDialog(Shell parentShell, String instanceName) {
            super(parentShell);
            // SWT.SHEET attaches the dialog to the editor's window as a sheet on platforms that
            // support it, such as macOS.
            setShellStyle(SWT.SHEET);

            this.instanceName = instanceName;
        }

        @Override
        protected Control createDialogArea(Composite parent) {
            Composite area = (Composite) super.createDialogArea(parent);
            ((GridLayout) area.getLayout()).numColumns = 2;

            LabelBuilder.newLabel(area, "Until:")
                    .toolTipText("Download logs until that date, starting from today's date");

            dateTime = new DateTime(area, SWT.DATE | SWT.BORDER);
            GridDataFactory.fillDefaults().grab(true, false).applyTo(dateTime);

            LabelBuilder.newLabel(area, "Destination:");
            fileBrowse = new FileBrowseComposite(area, SWT.NONE, SWT.SAVE | SWT.BORDER, getShell());
            GridDataFactory.fillDefaults().grab(true, false).applyTo(fileBrowse);

            String defaultFileName = instanceName + "-integrate-logs.txt";
            fileBrowse.setDefaultFileName(defaultFileName);
            // Pre-fills a path in the user's Downloads folder. For an instance named "dev" the
            // file name is "dev-integrate-logs.txt".
            fileBrowse.getTextControl().setText(Paths.get(FileUtils.getUserDirectoryPath(), "Downloads", defaultFileName).toString());

            ControlDecoration decoration = new ControlDecoration(fileBrowse.getTextControl(), SWT.TOP | SWT.LEFT);
            decoration.setImage(CoderUIPlugin.getImage(Images.ERROR_OVERLAY));
            decoration.setDescriptionText("Destination cannot be blank");
            decoration.hide();

            // A blank destination shows the error marker and disables Save, which keeps okPressed
            // from building a File out of empty text.
            fileBrowse.getTextControl().addModifyListener(e -> {
                if (StringUtils.isBlank(fileBrowse.getText())) {
                    decoration.show();
                    getButton(IDialogConstants.OK_ID).setEnabled(false);
                } else {
                    decoration.hide();
                    getButton(IDialogConstants.OK_ID).setEnabled(true);
                }
            });

            LabelBuilder.newLabel(area, "Open:");
            ButtonBuilder.newButton(area, SWT.CHECK)
                    .selected(openOnComplete)
                    .selectionListener(widgetSelectedAdapter(e -> {
                        openOnComplete = ((Button) e.widget).getSelection();
                    })).toolTipText("Open when download completed");

            dateTime.setFocus();
            return area;
        }

        @Override
        protected void okPressed() {
            file = new File(fileBrowse.getText());
            // SWT's DateTime counts months from 0, hence +1. A selected date of March 5 reports
            // month 2 and becomes LocalDate 3/5.
            untilDate = LocalDate.of(dateTime.getYear(), dateTime.getMonth() + 1, dateTime.getDay());
            super.okPressed();
        }

        @Override
        protected boolean isResizable() {
            return true;
        }

        @Override
        protected String getSettingsId() {
            // The class name keys this dialog's persisted settings, such as size and the Open
            // flag.
            return SaveLogFileDialog.class.getName();
        }

        @Override
        protected AbstractUIPlugin getPlugin() {
            return IntegrateUIPlugin.getInstance();
        }

        @Override
        protected Point getDefaultDialogSizeSetting() {
            // Size used when no stored size exists yet.
            return new Point(400, 220);
        }

        @Override
        protected void configureShell(Shell newShell) {
            super.configureShell(newShell);
            newShell.setText("Download Integrate Logs");
        }

        @Override
        protected void createButtonsForButtonBar(Composite parent) {
            createButton(parent, IDialogConstants.OK_ID, "Save", true);
            createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        }

        @Override
        protected void saveSettings(IDialogSettings settings) {
            super.saveSettings(settings);
            settings.put(KEY_OPEN, openOnComplete);
        }

        @Override
        protected void readSettings(IDialogSettings settings) {
            super.readSettings(settings);
            // IDialogSettings.getBoolean yields false when the key has never been saved, so the
            // box starts unchecked on first use.
            openOnComplete = settings.getBoolean(KEY_OPEN);
        }

    }

}
