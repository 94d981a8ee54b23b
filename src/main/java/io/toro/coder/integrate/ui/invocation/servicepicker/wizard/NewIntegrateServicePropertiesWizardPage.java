/*
 * Builds a wizard page that shows the invocation event properties the registry offers for one
 * service group and lets the user tick which ones the new service receives. The ticked properties
 * live in an observable set that is bound two-way to the checkbox table, so the buttons, the Space
 * key and the checkboxes all edit the same state. A second observable holds the highlighted
 * property: table clicks and the arrow keys in the search box write it, and listeners push it back
 * to the table selection and render its description in a markdown preview. Text typed in the
 * search box filters the table by name or type. Callers read the result through
 * getServiceProperties once the page is done.
 */
package io.toro.coder.integrate.ui.invocation.servicepicker.wizard;

import com.google.common.collect.ImmutableSet;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.ui.invocation.servicepicker.ServiceGroupDescriptor;
import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.property.InvocationEventProperty;
import io.toro.coder.integrate.ui.invocation.servicepicker.wizard.property.InvocationEventPropertyRegistry;
import io.toro.coder.ui.markdown.MarkdownViewer;
import io.toro.coder.ui.markdown.MarkdownViewerToolBar;
import io.toro.coder.ui.util.CoderStyler;
import io.toro.coder.ui.util.SearchPatternFilter;
import io.toro.coder.ui.wizard.AbstractCoderWizardPage;
import io.toro.coder.xtend.common.ui.control.Controls;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.databinding.observable.IChangeListener;
import org.eclipse.core.databinding.observable.set.IObservableSet;
import org.eclipse.core.databinding.observable.set.WritableSet;
import org.eclipse.core.databinding.observable.sideeffect.ISideEffect;
import org.eclipse.core.databinding.observable.value.IObservableValue;
import org.eclipse.core.databinding.observable.value.WritableValue;
import org.eclipse.jface.databinding.viewers.ViewerProperties;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SearchPattern;
import org.eclipse.xtext.xbase.lib.Functions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.ListExtensions;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;

/**
 * Wizard page for selecting the input properties that are passed to a new service when it is triggered.
 *
 */
public class NewIntegrateServicePropertiesWizardPage extends AbstractCoderWizardPage {

  /**
   * The ticked properties, which are the page's result; the binding keeps this set and the table's
   * checkboxes equal in both directions.
   */
  private final IObservableSet<InvocationEventProperty> serviceProperties = new WritableSet<>();
  /**
   * The highlighted property, null until the user first selects or arrows to one; it drives both
   * the table selection and the description preview.
   */
  private final IObservableValue<InvocationEventProperty> selectedProperty = new WritableValue<>();
  private final DataBindingContext bindingContext = new DataBindingContext();

  /**
   * Fixed at construction and never filtered; the arrow keys step through this order, and Select
   * All adds all of it, including rows the search hides.
   */
  private final List<InvocationEventProperty> availableProperties;
  private Text searchText;

  public NewIntegrateServicePropertiesWizardPage(ServiceGroupDescriptor serviceGroupDescriptor) {
    super(
        "Select",
        "Select the service input properties",
        "The properties are passed the to service when triggered.");
    // A null descriptor fails here with a NullPointerException; the registry's properties for the
    // group are copied into a list so they can be indexed.
    this.availableProperties = IterableExtensions.toList(
        CoderServiceUtil.getBundleService(InvocationEventPropertyRegistry.class)
                        .getProperties(Objects.requireNonNull(serviceGroupDescriptor, "null serviceGroupDescriptor")));
  }

  @Override
  protected Composite createPage(Composite parent) {
    return Controls.newComposite(
        parent,
        page -> {

          Controls.fillGridLayout(page);
          Controls.grabBoth(Controls.fillGridData(page));

          Controls.newVSash(
              page,
              sash -> {
                Controls.grabBoth(Controls.fillGridData(sash));

                // Starts empty so every row shows; both the filter pattern and the table refresh
                // listen to it.
                WritableValue<String> searchString = new WritableValue<>("", String.class);
                // Name and type are lowercased to match the lowercased pattern, and a row passes
                // on either a plain substring hit or a SearchPattern match, so wildcard patterns
                // with * also work. For example, the pattern "str" keeps a property whose type
                // contains "String".
                BiFunction<SearchPattern, InvocationEventProperty, Boolean> matcher = (searchPattern, property) -> {
                  String name = property.getName().toLowerCase();
                  String type = property.getType().toLowerCase();
                  return (
                      name.contains(searchPattern.getPattern())
                      || searchPattern.matches(name)
                      || type.contains(searchPattern.getPattern())
                      || searchPattern.matches(type));
                };
                SearchPatternFilter searchFilter = SearchPatternFilter.filter(InvocationEventProperty.class, matcher);
                // Lowercases the search text so that, together with the lowercased name and type,
                // matching ignores case.
                IChangeListener searchListener = (change) -> searchFilter.setSearchPattern(searchString.getValue().toLowerCase());
                searchString.addChangeListener(searchListener);

                Controls.newComposite(
                    sash,
                    filterArea -> {
                      Controls.fillGridLayout(filterArea, 2);

                      Controls.newComposite(
                          filterArea,
                          buttons -> {

                            Controls.fillGridLayout(buttons, 2);
                            Controls.rightCenter(Controls.hGrab(Controls.fillGridData(buttons)));

                            // Adds every available property, hidden rows included; properties that
                            // are already checked are not added twice because the target is a set.
                            Controls.onSelection(
                                Controls.newPushButton(buttons, "Select All"),
                                event -> serviceProperties.addAll(this.availableProperties));

                            // Clears all checks, including those on rows the search currently
                            // hides.
                            Controls.onSelection(
                                Controls.newPushButton(buttons, "Deselect All"),
                                event -> serviceProperties.clear());
                          });

                      // Kept in a field so setFocus can give the search box focus when the page is
                      // shown.
                      this.searchText = Controls.newText(
                          filterArea,
                          SWT.BORDER | SWT.ICON_SEARCH | SWT.SEARCH | SWT.CANCEL, searchBox -> {

                            Controls.hSpan(Controls.hGrab(Controls.fillHGridData(searchBox)), 2);
                            searchBox.setMessage("Search properties name, type or pattern (*)...");

                            Controls.onModify(
                                searchBox,
                                (event, source) -> searchString.setValue(searchBox.getText()));

                            // Arrow keys in the search box move the selection through the properties, wrapping around
                            Controls.onKeyPressed(searchBox, 0, SWT.ARROW_DOWN, event -> {

                              // Cancels the key's own effect in the text box so the arrow only
                              // moves the table highlight.
                              event.doit = false;
                              // With nothing highlighted, indexOf returns -1, so Down goes to
                              // index 0; with three properties, Down from index 2 reaches 3 and
                              // wraps to 0.
                              final int currentIndex = this.availableProperties.indexOf(this.selectedProperty.getValue());
                              int index = currentIndex + 1;
                              int size = this.availableProperties.size();
                              boolean atEnd = index >= size;
                              if (atEnd) {
                                index = 0;
                              }
                              this.selectedProperty.setValue(this.availableProperties.get(index));
                            });

                            Controls.onKeyPressed(searchBox, 0, SWT.ARROW_UP, event -> {

                              event.doit = false;
                              // Going up from index 0, or from nothing highlighted (index -1),
                              // gives a negative index that wraps to the last entry; with three
                              // properties that is index 2.
                              final int currentIndex = this.availableProperties.indexOf(this.selectedProperty.getValue());
                              int index = currentIndex - 1;
                              if (index < 0) {
                                int size = this.availableProperties.size();
                                int lastIndex = size - 1;
                                index = lastIndex;
                              }
                              this.selectedProperty.setValue(this.availableProperties.get(index));
                            });
                          });

                      Controls.newComposite(
                          filterArea,
                          tableArea -> {

                            Controls.hSpan(Controls.grabBoth(Controls.fillGridData(tableArea)), 2);
                            Controls.tableColumnLayout(tableArea);
                            Controls.newCheckboxTable(
                                tableArea,
                                SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL, viewer -> {

                                  // The input is a plain List, which ArrayContentProvider turns
                                  // into one row per element.
                                  viewer.setContentProvider(ArrayContentProvider.getInstance());

                                  // A row's checkbox is shown as ticked exactly when its property
                                  // is in serviceProperties.
                                  Controls.checkStateProvider(viewer, InvocationEventProperty.class, provider -> {
                                    Functions.Function1<InvocationEventProperty, Boolean> checked = (property) ->
                                        this.serviceProperties.contains(property);
                                    provider.setChecked(checked);
                                  });

                                  Table table = viewer.getTable();
                                  table.setHeaderVisible(true);

                                  Controls.newTableViewerColumn(
                                      viewer,
                                      "Properties",
                                      column -> {

                                        Controls.styledLabelProvider(
                                            column,
                                            InvocationEventProperty.class,
                                            labels -> {
                                              labels.setStyledText(property -> {

                                                StyledString result = null;
                                                // '$' becomes '.' so a nested type reads as
                                                // Outer.Inner; each type parameter is shortened the
                                                // same way, but without the '$' replacement.
                                                String type = CoderResourceUtil
                                                    .getNameFromNamespace(property.getType())
                                                    .replace("$", ".");
                                                List<String> typeParams = ListExtensions.map(
                                                    property.getTypeParameters(),
                                                    it -> CoderResourceUtil.getNameFromNamespace(it));
                                                String name = property.getName();
                                                // The join adds the angle brackets only when type
                                                // parameters exist, so a property x of type Map with
                                                // parameters K and V that is an array reads "x -
                                                // Map<K, V>[]", with everything after the name in
                                                // gray.
                                                result = new StyledString(name)
                                                  .append(
                                                    " - " + type + IterableExtensions.join(
                                                      typeParams,
                                                      "<",
                                                      ", ",
                                                      ">",
                                                      it -> it) +
                                                      (property.isArray() ? "[]" : ""),
                                                    CoderStyler.getGrayStyler());
                                                return result;
                                              });
                                            });

                                        // The single column takes the full weight, so it fills the
                                        // table's width.
                                        Controls.weight(column, 100, true);
                                      });

                                  // The table always gets the full list; the search filter only
                                  // hides rows.
                                  viewer.setInput(this.availableProperties);

                                  Controls.onSelection(
                                      viewer,
                                      onSelection ->
                                          {
                                              // An empty selection is ignored, so the highlighted
                                              // property keeps its last value instead of becoming
                                              // null.
                                              boolean _isEmpty = onSelection.getSelection().isEmpty();
                                              boolean _notEmpty = !_isEmpty;
                                              if (_notEmpty) {
                                                Object _firstElement = onSelection.getStructuredSelection().getFirstElement();
                                                this.selectedProperty.setValue(((InvocationEventProperty) _firstElement));
                                              }
                                          });

                                  CheckboxTableViewer checkboxViewer = viewer;

                                  // Two-way binding: ticking a box adds the property to
                                  // serviceProperties, and changes from the buttons or the Space
                                  // key tick or untick the matching boxes.
                                  this.bindingContext.bindSet(
                                      this.serviceProperties,
                                      ViewerProperties.checkedElements(
                                          InvocationEventProperty.class).observe(viewer));

                                  // Keeps the table selection in sync with the selected property
                                  IChangeListener selectionSync = (change) -> {
                                      // Selecting only when the value differs stops a loop, since
                                      // setting the selection fires the selection listener, which
                                      // writes selectedProperty again.
                                      Object _firstElement = checkboxViewer.getStructuredSelection().getFirstElement();
                                      boolean _notEquals = !com.google.common.base.Objects.equal(
                                          _firstElement,
                                          this.selectedProperty.getValue());
                                      if (_notEquals) {
                                        checkboxViewer.setSelection(new StructuredSelection(
                                            this.selectedProperty.getValue()));
                                      }
                                  };
                                  // Fires on every highlight change, including those from the
                                  // arrow keys, so the table follows the keyboard.
                                  this.selectedProperty.addChangeListener(selectionSync);

                                  viewer.addFilter(searchFilter);
                                  // Refreshing re-runs the filter against the updated pattern each
                                  // time the search text changes.
                                  IChangeListener refresh = (change) -> checkboxViewer.refresh();
                                  searchString.addChangeListener(refresh);

                                  // Space toggles the check state of the selected property
                                  Controls.onKeyReleased(
                                      viewer.getTable(),
                                      0,
                                      SWT.SPACE,
                                      event -> {

                                          // Space is handled on release and toggles the
                                          // highlighted property in the checked set. The binding
                                          // then updates its checkbox. With no property
                                          // highlighted yet there is nothing to toggle.
                                          if (this.selectedProperty.getValue() == null) {
                                            return;
                                          }
                                          // Toggles membership; the binding then updates the
                                          // checkbox of that row.
                                          boolean _contains = this.serviceProperties.contains(this.selectedProperty.getValue());
                                          if (_contains) {
                                            this.serviceProperties.remove(this.selectedProperty.getValue());
                                          } else {
                                            this.serviceProperties.add(this.selectedProperty.getValue());
                                          }
                                      });
                                });
                          });
                    });

                Controls.newComposite(
                    sash,
                    previewArea -> {
                      Controls.fillGridLayout(previewArea);
                      // Preview-only layout, so the description is rendered, not edited.
                      MarkdownViewer markdownViewer = new MarkdownViewer(previewArea, MarkdownViewer.Layout.PREVIEW_ONLY, true, SWT.BORDER);
                      ObjectExtensions.operator_doubleArrow(
                          markdownViewer,
                          viewer -> {

                            Controls.grabBoth(Controls.fillGridData(viewer));
                            // The side effect reads selectedProperty inside its body, so it
                            // re-runs and redraws the preview each time the highlighted property
                            // changes.
                            ISideEffect.create(() -> {

                                String markdown = null;
                                boolean hasSelection = this.selectedProperty.getValue() != null;
                                if (hasSelection) {
                                  markdown = this.selectedProperty.getValue().getDescription();
                                } else {
                                  markdown = "Select a property to see its description";
                                }
                                viewer.setMarkdown(markdown);
                            });

                            // Created in the viewer's parent, the preview area, so the toolbar
                            // sits next to the preview.
                            MarkdownViewerToolBar toolBar = new MarkdownViewerToolBar(viewer.getParent(), SWT.FLAT);
                            toolBar.setMarkdownViewer(viewer);
                          });
                    });
                // The filter and table side gets 70 parts of the sash and the preview 30.
                int sashWeightLeft = 70;
                int sashWeightRight = 30;
                sash.setWeights(new int[] { sashWeightLeft, sashWeightRight });
              });
        });
  }

  /**
   * Moves the focus to the search text if it exists and is not disposed.
   *
   * @see #searchText
   */
  @Override
  protected void setFocus() {
    // The field is null before createPage has run and disposed after the page's controls are gone;
    // both cases are skipped.
    if (this.searchText != null && !this.searchText.isDisposed()) {
      this.searchText.setFocus();
    }
  }

  /**
   * @return true if there are available properties, false otherwise
   *
   * @see #availableProperties
   */
  public boolean hasAvailableProperties() {
    // True when the registry gave at least one property for the service group.
    boolean _isEmpty = this.availableProperties.isEmpty();
    return !_isEmpty;
  }

  /**
   * @return an immutable copy of the selected properties
   */
  public Set<InvocationEventProperty> getServiceProperties() {
    // A snapshot taken at the time of the call: later ticks on the page do not change the returned
    // set.
    return ImmutableSet.copyOf(this.serviceProperties);
  }
}
