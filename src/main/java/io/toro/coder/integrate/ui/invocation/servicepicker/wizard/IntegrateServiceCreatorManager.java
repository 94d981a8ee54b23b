/*
 * Collects every IntegrateServiceCreator registered as an OSGi service and hands them out as a
 * read-only list. The dynamic, multiple reference adds creators as they appear and removes them as
 * they go, so the list changes over time while callers may be iterating it.
 */
package io.toro.coder.integrate.ui.invocation.servicepicker.wizard;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;

@Component(service = IntegrateServiceCreatorManager.class)
public class IntegrateServiceCreatorManager {

  /**
   * A copy-on-write list, so callers iterating the view from getCreators are not disturbed when
   * OSGi binds or unbinds a creator concurrently.
   */
  private final List<IntegrateServiceCreator> integrateServiceCreators = new CopyOnWriteArrayList<>();

  @Reference(
    policy = ReferencePolicy.DYNAMIC,
    cardinality = ReferenceCardinality.MULTIPLE)
  public void addIntegrateEndpointServiceCreator(IntegrateServiceCreator creator) {
    integrateServiceCreators.add(creator);
  }

  /**
   * Declarative Services takes this as the unbind method because its name mirrors the add-prefixed
   * bind method; it drops one matching occurrence.
   */
  public void removeIntegrateEndpointServiceCreator(IntegrateServiceCreator creator) {
    integrateServiceCreators.remove(creator);
  }

  public List<IntegrateServiceCreator> getCreators() {
    // A read-only view rather than a copy, so it shows creators bound or unbound after the call.
    return Collections.unmodifiableList(integrateServiceCreators);
  }
}
