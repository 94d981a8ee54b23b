/*
 * Property tester that answers whether the embedded runtime is currently starting, started or
 * stopped, for use in declarative expressions. Each test reads the live status from the service,
 * so results follow state changes without caching. The receiver, args and expected value are
 * ignored; a null or unrecognised property name yields false.
 */
package io.toro.coder.integrate.ui.embedded;

import com.google.common.base.Objects;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.embedded.EmbeddedIntegrate;
import io.toro.coder.xtend.common.annotations.Lazy;

import org.eclipse.core.expressions.PropertyTester;

@SuppressWarnings("all")
public class EmbeddedIntegrateTester extends PropertyTester {
  /**
   * Resolved on the first getEmbeddedIntegrate call rather than at construction.
   */
  @Lazy
  private EmbeddedIntegrate embeddedIntegrate;

  @Override
  public boolean test(final Object receiver, final String property, final Object[] args, final Object expectedValue) {
    boolean _switchResult = false;
    // A string switch on null would throw NullPointerException, hence this guard.
    if (property != null) {
      switch (property) {
        case "starting":
          EmbeddedIntegrate.Status _status = this.getEmbeddedIntegrate().getStatus();
          _switchResult = Objects.equal(_status, EmbeddedIntegrate.Status.STARTING);
          break;
        case "started":
          EmbeddedIntegrate.Status _status_1 = this.getEmbeddedIntegrate().getStatus();
          _switchResult = Objects.equal(_status_1, EmbeddedIntegrate.Status.STARTED);
          break;
        case "stopped":
          EmbeddedIntegrate.Status _status_2 = this.getEmbeddedIntegrate().getStatus();
          _switchResult = Objects.equal(_status_2, EmbeddedIntegrate.Status.STOPPED);
          break;
        default:
          _switchResult = false;
          break;
      }
    } else {
      _switchResult = false;
    }
    return _switchResult;
  }

  private EmbeddedIntegrate initEmbeddedIntegrate() {
    EmbeddedIntegrate _bundleService = CoderServiceUtil.<EmbeddedIntegrate>getBundleService(EmbeddedIntegrate.class);
    return _bundleService;
  }

  /**
   * Looks the service up only while the field is null, so a lookup that returns null is simply
   * retried on the next call.
   */
  public EmbeddedIntegrate getEmbeddedIntegrate() {
    if (this.embeddedIntegrate==null) {
        this.embeddedIntegrate = initEmbeddedIntegrate();
    }
    return this.embeddedIntegrate;
  }
}
