/*
 * Property tester for "isReference", true when any registered ReferenceAdapter recognises the
 * receiver; every other property tests false.
 */
package io.toro.coder.integrate.ui.search.reference;

import io.toro.coder.core.inject.CoderServiceUtil;

import org.eclipse.core.expressions.PropertyTester;

public class ReferenceTester extends PropertyTester {

    public static final String IS_REFERENCE = "isReference";

    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        // TODO inject interface
        ReferenceAdapterExtensionManager referenceManager = CoderServiceUtil
                .getBundleService(ReferenceAdapterExtensionManager.class);

        if (IS_REFERENCE.equals(property)) {
            // Stops at the first adapter that matches; with no adapters registered, the result is
            // false.
            return referenceManager.getAdapters().stream().anyMatch(adapter -> adapter.isReference(receiver));
        }

        return false;
    }
}
