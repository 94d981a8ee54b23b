// Stand-in for the IDE's io.toro.coder.ui editable table of strings: Add puts a new default string in,
// edited in place.
package io.toro.coder.ui.control;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

import io.toro.coder.core.util.StringUtil;

public class StringTableViewer extends GenericTableViewer<String> {
	private String defaultElement = "value";

	public StringTableViewer(Composite parent, int style) {
		super(parent, style);
	}

	public static StringTableViewer newStringTableViewer(Composite parent, int style, Procedure1<? super StringTableViewer> builder) {
		StringTableViewer viewer = new StringTableViewer(parent, style);
		builder.apply(viewer);
		return viewer;
	}

	public void setDefaultElement(String defaultElement) {
		this.defaultElement = defaultElement;
	}

	/** The default element, numbered when the table has it already. */
	@Override
	public String makeNewElement() {
		return StringUtil.generateUnique(elements, defaultElement);
	}

	@Override
	public String convert(Object value) {
		return value == null ? null : value.toString();
	}

	@Override
	public EditingSupport createEditingSupport(TableViewer viewer) {
		return new EditingSupport(viewer) {
			private final TextCellEditor editor = new TextCellEditor(viewer.getTable());

			@Override
			protected CellEditor getCellEditor(Object element) {
				return editor;
			}

			@Override
			protected boolean canEdit(Object element) {
				return true;
			}

			@Override
			protected Object getValue(Object element) {
				return element;
			}

			@Override
			protected void setValue(Object element, Object value) {
				String converted = convert(value);
				int index = elements.indexOf(element);
				if (converted != null && !converted.isBlank() && index >= 0 && !converted.equals(element)) {
					elements.set(index, converted);
				}
			}
		};
	}
}
