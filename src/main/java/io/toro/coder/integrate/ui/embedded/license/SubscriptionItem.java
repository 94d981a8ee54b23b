/*
 * Immutable value that pairs a marketplace subscription with an organisation's name and code, plus
 * a flag for whether the subscription is newly offered. Equality and hashing both use all four
 * fields. Two items built from equal parts are therefore interchangeable as set members or map
 * keys.
 */
package io.toro.coder.integrate.ui.embedded.license;

import io.toro.marketplace.core.licensing.Subscription;

import java.util.Objects;

import org.eclipse.xtext.xbase.lib.Pure;

/**
 * A subscription offered on the subscriptions page, with the organisation it belongs to. A new
 * subscription is one the organisation does not hold yet (the free one offered to every
 * organisation).
 */
@SuppressWarnings("all")
public class SubscriptionItem {
  /**
   * True for a subscription the organisation does not hold yet; false for one it already has.
   */
  private final boolean newSubscription;

  private final String orgName;

  private final String orgCode;

  private final Subscription subscription;

  public SubscriptionItem(final boolean newSubscription, final String orgName, final String orgCode, final Subscription subscription) {
    this.newSubscription = newSubscription;
    this.orgName = orgName;
    this.orgCode = orgCode;
    this.subscription = subscription;
  }

  @Pure
  public boolean isNewSubscription() {
    return this.newSubscription;
  }

  @Pure
  public String getOrgName() {
    return this.orgName;
  }

  @Pure
  public String getOrgCode() {
    return this.orgCode;
  }

  @Pure
  public Subscription getSubscription() {
    return this.subscription;
  }

  @Override
  @Pure
  public boolean equals(final Object obj) {
    // A null argument fails instanceof too, so equals(null) is false without a separate check.
    if (!(obj instanceof SubscriptionItem)) {
      return false;
    }
    final SubscriptionItem other = (SubscriptionItem) obj;
    // Objects.equals lets any of the three reference fields be null: two nulls match, and a null
    // never matches a non-null.
    return this.newSubscription == other.newSubscription && Objects.equals(this.orgName, other.orgName)
      && Objects.equals(this.orgCode, other.orgCode) && Objects.equals(this.subscription, other.subscription);
  }

  @Override
  @Pure
  public int hashCode() {
    // The flag is boxed here, and null fields are accepted, so the hash stays consistent with the
    // null-tolerant equals above.
    return Objects.hash(this.newSubscription, this.orgName, this.orgCode, this.subscription);
  }
}
