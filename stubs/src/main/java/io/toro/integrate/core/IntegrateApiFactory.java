// Stand-in for the server's client library: the typed APIs of one Integrate instance
// (implemented over the server's stand-in by standin.ApiFactory).
package io.toro.integrate.core;

import io.toro.integrate.core.access.AccessControlApi;
import io.toro.integrate.core.auth.SessionApi;
import io.toro.integrate.core.broker.BrokerApi;
import io.toro.integrate.core.deployment.RemoteServerApi;
import io.toro.integrate.core.fs.FileSystemApi;
import io.toro.integrate.core.invocation.InvocableServiceApi;
import io.toro.integrate.marketplace.MarketplaceApi;
import io.toro.integrate.core.monitor.MonitorApi;
import io.toro.integrate.core.search.CodeSearchApi;
import io.toro.integrate.core.system.SystemApi;

public interface IntegrateApiFactory {
	AccessControlApi getAccessControlApi();

	MonitorApi getMonitorApi();

	BrokerApi getBrokerApi();

	RemoteServerApi getRemoteServerApi();

	FileSystemApi getFileSystemApi();

	CodeSearchApi getCodeSearchApi();

	InvocableServiceApi getInvocableServiceApi();

	MarketplaceApi getMarketplaceApi();

	SessionApi getSessionApi();

	SystemApi getSystemApi();
}
