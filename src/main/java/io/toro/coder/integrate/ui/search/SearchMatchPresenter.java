package io.toro.coder.integrate.ui.search;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.integrate.core.search.code.Position;

import org.eclipse.jface.viewers.LabelProvider;

// TODO Add status showing which instance the match comes from and disable open if different from current
// TODO Refactor into interface and abstract class to avoid implementing label provider
public abstract class SearchMatchPresenter extends LabelProvider {
    /**
     * Opens a whole match. Return false to let the results page open the file instead.
     */
    public abstract boolean open(IntegrateInstance instance, String location);

    /**
     * Opens one entry of a match, selecting begin to end.
     */
    public abstract boolean open(IntegrateInstance instance, String location, Position begin, Position end);
}
