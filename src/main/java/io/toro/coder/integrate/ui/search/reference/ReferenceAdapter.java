package io.toro.coder.integrate.ui.search.reference;

/**
 * Extension point for identifying references in objects of other ui widgets
 */
public interface ReferenceAdapter {

    /**
     * May return null for an object that is not a reference; callers then try the next adapter.
     */
    Reference getReference(Object object);

    boolean isReference(Object object);

    void openReference(Reference reference);
}
