/*
 * Shows the details of a License in a read-only dialog: the product key with a copy button, the
 * plan, the type, the holder organization, the issue and expiry dates, and a link to a feature
 * comparison page. Every row lives in one three-column grid. The product key uses the third cell
 * for its copy toolbar, and every other value spans two cells so that each row fills the grid. As
 * a PersistedDialog, it keeps its settings under the class name within IntegrateUIPlugin, and its
 * button bar offers only a Close button.
 */
package io.toro.coder.integrate.ui.embedded.license;

import com.toro.licensing.License;

import io.toro.coder.core.util.StringUtil;
import io.toro.coder.integrate.ui.IntegrateMessages;
import io.toro.coder.integrate.ui.IntegrateUIPlugin;
import io.toro.coder.messages.Messages;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.browser.BrowserUtil;
import io.toro.coder.ui.dialog.PersistedDialog;
import io.toro.coder.ui.theme.CoderStyleUtil;
import io.toro.coder.ui.util.ClipboardUtil;
import io.toro.coder.xtend.common.ui.control.Controls;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.Extension;
import org.eclipse.xtext.xbase.lib.Procedures;

@Accessors(AccessorType.NONE)
@SuppressWarnings("all")
public class LicenseDetailsDialog extends PersistedDialog {
  /**
   * Used as the link's tooltip, in the link markup, and as the page opened on selection.
   */
  private static final String LICENSE_COMPARISON_CHAT = "https://www.acme.example/product/comparison-chart";
  
  /**
   * Read by every row of the dialog area, so it must be non-null before createDialogArea runs.
   */
  private final License license;
  
  @Extension
  private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
  
  protected Control createDialogArea(final Composite parent) {
    Control _xblockexpression = null;
    {
      final Control dialogArea = super.createDialogArea(parent);
      final Procedures.Procedure1<Composite> _function = (Composite it) -> {
        // Three columns: label, value, and a third cell that holds either the copy toolbar or the
        // value's span.
        Controls.fillGridLayout(it, 3);
        Controls.<GridData>grabBoth(Controls.fillGridData(it));
        Controls.newLabel(it, "Product Key:");
        final Procedures.Procedure1<Text> _function_2 = (Text text) -> {
          Controls.<GridData>hGrab(Controls.fillHGridData(text));
          text.setText(this.license.getProductKey());
        };
        // READ_ONLY still lets the user select and copy the key, but not edit it.
        Controls.newText(it, (SWT.READ_ONLY | SWT.BORDER), _function_2);
        final Procedures.Procedure1<ToolBar> _function_3 = (ToolBar toolBar) -> {
          CoderStyleUtil.styleFlatButton(toolBar);
          final Procedures.Procedure1<ToolItem> _function_4 = (ToolItem item) -> {
            item.setToolTipText(Messages.copy());
            item.setImage(CoderUIPlugin.toImage("copy"));
            final Procedures.Procedure1<SelectionEvent> _function_5 = (SelectionEvent it_1) -> {
              // Copies the key straight from the license, not from the text widget.
              ClipboardUtil.copyText(this.license.getProductKey());
            };
            Controls.onSelection(item, _function_5);
          };
          Controls.newPushToolItem(toolBar, _function_4);
        };
        Controls.newFlatToolBar(it, _function_3);
        Controls.newLabel(it, "License Plan:");
        final Procedures.Procedure1<Text> _function_5 = (Text text) -> {
          // hSpan of 2 covers the value cell and the unused third column, which keeps the grid
          // aligned.
          Controls.<GridData>hSpan(Controls.<GridData>hGrab(Controls.fillHGridData(text)), 2);
          text.setText(this.license.getLicensePlanName());
        };
        Controls.newText(it, (SWT.READ_ONLY | SWT.BORDER), _function_5);
        Controls.newLabel(it, "License Type:");
        final Procedures.Procedure1<Text> _function_7 = (Text text) -> {
          Controls.<GridData>hSpan(Controls.<GridData>hGrab(Controls.fillHGridData(text)), 2);
          text.setText(StringUtil.prettifyName(this.license.getLicenseType()));
        };
        Controls.newText(it, (SWT.READ_ONLY | SWT.BORDER), _function_7);
        Controls.newLabel(it, "Organization:");
        final Procedures.Procedure1<Text> _function_9 = (Text text) -> {
          Controls.<GridData>hSpan(Controls.<GridData>hGrab(Controls.fillHGridData(text)), 2);
          text.setText(this.license.getHolder());
        };
        Controls.newText(it, (SWT.READ_ONLY | SWT.BORDER), _function_9);
        Controls.newLabel(it, "Issued Date:");
        final Procedures.Procedure1<Text> _function_11 = (Text text) -> {
          Controls.<GridData>hSpan(Controls.<GridData>hGrab(Controls.fillHGridData(text)), 2);
          String issueText = null;
          try {
            String _xblockexpression_1 = null;
            {
              // Date(long) treats the value as milliseconds since the epoch.
              final long issueDate = this.license.getIssueDate();
              _xblockexpression_1 = this.dateFormat.format(new Date(issueDate));
            }
            issueText = _xblockexpression_1;
          } catch (final Throwable _t) {
            if (_t instanceof Exception) {
              // Any Exception from reading or formatting the date shows "Unknown" instead of
              // failing the whole dialog; Errors are rethrown unchecked.
              issueText = "Unknown";
            } else {
              throw Exceptions.sneakyThrow(_t);
            }
          }
          text.setText(issueText);
        };
        Controls.newText(it, (SWT.READ_ONLY | SWT.BORDER), _function_11);
        Controls.newLabel(it, "Expiration Date:");
        final Procedures.Procedure1<Text> _function_13 = (Text text) -> {
          Controls.<GridData>hSpan(Controls.<GridData>hGrab(Controls.fillHGridData(text)), 2);
          String expiryText = null;
          try {
            String _xblockexpression_1 = null;
            {
              // Same handling as the issue date: a failure to read or format the expiry gives
              // "Unknown".
              final long goodBeforeDate = this.license.getGoodBeforeDate();
              _xblockexpression_1 = this.dateFormat.format(new Date(goodBeforeDate));
            }
            expiryText = _xblockexpression_1;
          } catch (final Throwable _t) {
            if (_t instanceof Exception) {
              expiryText = "Unknown";
            } else {
              throw Exceptions.sneakyThrow(_t);
            }
          }
          text.setText(expiryText);
        };
        Controls.newText(it, (SWT.READ_ONLY | SWT.BORDER), _function_13);
        final Procedures.Procedure1<Link> _function_14 = (Link link) -> {
          link.setToolTipText(LicenseDetailsDialog.LICENSE_COMPARISON_CHAT);
          final Procedures.Procedure1<SelectionEvent> _function_15 = (SelectionEvent event) -> {
            // The second argument is true only when MOD1 is held during the click, which is Ctrl
            // on Windows and Linux and Command on macOS.
            BrowserUtil.openUrl(LicenseDetailsDialog.LICENSE_COMPARISON_CHAT, ((event.stateMask & SWT.MOD1) != 0));
          };
          Controls.onSelection(link, _function_15);
        };
        // Occupies a single cell at the start of a new row, after the expiration row has filled
        // all three columns.
        Controls.newLink(it, new StringConcatenation() {
          {
            append("<a href=\"");
            append(LicenseDetailsDialog.LICENSE_COMPARISON_CHAT);
            append("\">View all features</a>");
            append("");
          }
        }.toString(), _function_14);
      };
      // The content goes into a new composite inside the area built by the superclass, which keeps
      // its margins and button bar as they are.
      _xblockexpression = Controls.newComposite(((Composite)dialogArea), _function);
    }
    return _xblockexpression;
  }
  
  protected void configureShell(final Shell newShell) {
    super.configureShell(newShell);
    newShell.setText(IntegrateMessages.licenseDetails());
  }
  
  protected void createButtonsForButtonBar(final Composite parent) {
    // The only button has OK_ID but is labelled Close, so dismissing the dialog with it returns
    // OK.
    this.createButton(parent, IDialogConstants.OK_ID, Messages.close(), true);
  }
  
  /**
   * The 400 by 300 size is the default setting handed to PersistedDialog.
   */
  protected Point getDefaultDialogSizeSetting() {
    return new Point(400, 300);
  }
  
  protected AbstractUIPlugin getPlugin() {
    return IntegrateUIPlugin.getInstance();
  }
  
  /**
   * The fully qualified class name is used as the settings key, so a subclass gets its own
   * persisted settings.
   */
  protected String getSettingsId() {
    return this.getClass().getName();
  }
  
  public LicenseDetailsDialog(final Shell shell, final License license) {
    super(shell);
    this.license = license;
  }
}
