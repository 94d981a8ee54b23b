/*
 * Maps content types to SearchMatchPresenter objects contributed to the searchMatchPresenter
 * extension point, all created once when the manager is constructed. getInstance creates one
 * shared manager on first use, and getPresenter looks a presenter up by content type.
 */
package io.toro.coder.integrate.ui.search;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.statushandlers.StatusManager;

public class SearchMatchPresenterExtensionManager {

    private static SearchMatchPresenterExtensionManager instance;
    /**
     * Keyed by each contribution's contentType attribute; when two contributions declare the same
     * type, the one read later replaces the earlier.
     */
    private Map<String, SearchMatchPresenter> contentTypeToPresenter = new HashMap<>();

    public SearchMatchPresenterExtensionManager() {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        for (IConfigurationElement config : registry
                .getConfigurationElementsFor("io.toro.coder.integrate.ui.search.searchMatchPresenter")) {
            try {
                SearchMatchPresenter presenter = (SearchMatchPresenter) config.createExecutableExtension("class");
                contentTypeToPresenter.put(config.getAttribute("contentType"), presenter);
            } catch (CoreException e) {
                StatusManager.getManager().handle(e, "io.toro.coder.ui");
            }
        }
    }

    public static SearchMatchPresenterExtensionManager getInstance() {
        // Created on the first call and reused by all later calls, so extensions are read only
        // once.
        if (instance == null) {
            instance = new SearchMatchPresenterExtensionManager();
        }
        return instance;
    }

    public Optional<SearchMatchPresenter> getPresenter(String contentType) {
        // Empty when no presenter is registered for the content type.
        return Optional.ofNullable(contentTypeToPresenter.get(contentType));
    }
}
