/*
 * Supplies the references tree. A ReferencesSearchResult gives its instance entries, an entry
 * gives its ReferenceSearchResult's matches, and a match gives its entries. Entries whose begin
 * line is -1 are left out. hasChildren applies the same filter, so expand arrows match what
 * getChildren returns.
 */
package io.toro.coder.integrate.ui.search;

import io.toro.coder.integrate.ui.search.reference.Reference;
import io.toro.integrate.core.search.code.ReferenceSearchResult;
import io.toro.integrate.core.search.code.ReferenceSearchResult.Match;

import java.util.Map;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * A content provider for references tree viewer
 *
 * @(#) ReferencesSearchContentProvider.java
 *
 */
public class ReferencesSearchContentProvider implements ITreeContentProvider {

    @Override
    public Object[] getElements(Object inputElement) {
        // The root input is handled like any parent, so the top level is the result's instance
        // entries.
        return getChildren(inputElement);
    }

    @Override
    public Object[] getChildren(Object parentElement) {
        if (parentElement instanceof ReferencesSearchResult) {
            return ((ReferencesSearchResult) parentElement).getResults().entrySet().toArray();
        } else if (parentElement instanceof Map.Entry) {
            Object mapEntryValue = ((Map.Entry<?, ?>) parentElement).getValue();
            // A map entry is unwrapped to its value and resolved again, which yields that
            // ReferenceSearchResult's matches.
            return getChildren(mapEntryValue);
        } else if (parentElement instanceof ReferenceSearchResult) {
            return ((ReferenceSearchResult) parentElement).matches().toArray();
        } else if (parentElement instanceof Match) {
            return ((Match) parentElement).entries().stream()
                    .filter(entry -> entry.begin().line() != -1).toArray();
        }
        return null;
    }

    @Override
    public Object getParent(Object element) {
        return null;
    }

    @Override
    public boolean hasChildren(Object element) {
        if (element instanceof Match) {
            // A match has children only if at least one entry has a begin line other than -1.
            return ((Match) element).entries().stream()
                    .filter(entry -> entry.begin().line() != -1).findFirst().isPresent();
        } else if (element instanceof ReferenceSearchResult) {
            return !((ReferenceSearchResult) element).matches().isEmpty();
        } else if (element instanceof Map.Entry<?, ?>) {
            Object mapEntryValue = ((Map.Entry<?, ?>) element).getValue();
            return hasChildren(mapEntryValue);
        } else if ((element instanceof Reference) || (element instanceof Map.Entry)) {
            // Reference elements always report children.
            return true;
        }
        return false;
    }

}
