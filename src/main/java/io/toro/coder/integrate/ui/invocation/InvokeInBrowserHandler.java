/*
 * Command handler that runs a selected Integrate service in the workbench's internal browser.
 * execute works from the first selected resource: it takes the package and namespace from the
 * resource's path, finds the owning instance by location, and maps the file extension to a service
 * type. Gloop and Flux files use the namespace as the service name. Groovy files first fetch their
 * service group and let the user pick a method. invokeInBrowser then gets the session API inside a
 * UI job, builds the invoker URL, and on the display thread opens a browser that carries the
 * session cookie.
 */
package io.toro.coder.integrate.ui.invocation;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.integrate.api.http.CoderURIBuilder;
import io.toro.coder.integrate.ui.invocation.servicepicker.ServiceListDialog;
import io.toro.coder.job.AbstractCoderJob;
import io.toro.coder.job.ui.CoderUIJobRunner;
import io.toro.common.data.Pageable;
import io.toro.integrate.core.IntegrateApiFactory;
import io.toro.integrate.core.auth.SessionApi;
import io.toro.integrate.core.invocation.Service;
import io.toro.integrate.core.invocation.ServiceGroup;
import io.toro.integrate.core.invocation.ServiceGroupSearchParam;

import java.net.URL;
import java.util.List;
import java.util.Optional;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.internal.browser.WorkbenchBrowserSupport;

public class InvokeInBrowserHandler extends AbstractHandler
{

	private static final String SESSION_NAME = "SESSION";
	/**
	 * Filled in order with package name, type prefix and service name, e.g.
	 * invoker/get/pkg/<prefix>/greet, then built into a URL for the instance by CoderURIBuilder.
	 */
	private static final String SERVICE_PATH = "invoker/get/%s/%s/%s";

	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		Shell shell = HandlerUtil.getActiveShell(event);
		IStructuredSelection selection = HandlerUtil.getCurrentStructuredSelection(event);
		IntegrateInstanceStore instanceStore = HandlerUtil.getActiveWorkbenchWindow(event).getService(IntegrateInstanceStore.class);

		// Only a resource as the first element does anything. Other selections, and resources
		// under no known instance, end the command with null.
		if(selection.getFirstElement() instanceof IResource)
		{
			IResource resource = (IResource) selection.getFirstElement();
			IPath path = resource.getFullPath();

			String packageName = CoderResourceUtil.getIntegratePackageName(path);
			String namespace = CoderResourceUtil.getNamespace(path);

			Optional<IntegrateInstance> integrateInstance = instanceStore.getInstanceByLocation(resource.getFullPath().toString());
			if(integrateInstance.isPresent())
			{
				IntegrateInstance instance = integrateInstance.get();

				String fileExtension = resource.getFileExtension();
				String serviceName = null;
				Optional<ServiceGroup.Type> match = ServiceGroup.Type.of(fileExtension);
				// Extensions that map to no service type end the command here. Known types other
				// than Flux, Gloop and Groovy fall through with serviceName still null, so nothing
				// opens.
				if(!match.isPresent()) return null;

				ServiceGroup.Type type = match.get();

				if(type == ServiceGroup.Type.FLUX || type == ServiceGroup.Type.GLOOP)
				{
					serviceName = namespace;
				}
				else if(type == ServiceGroup.Type.GROOVY)
				{
					Optional<Service> selectedService = getInvocableCodeService(shell, instance, packageName, namespace);

					// An empty result means the fetch found nothing, was cancelled or the user
					// picked no method; the command then stops.
					if(!selectedService.isPresent()) return null;

					Service service = selectedService.get();
					// Groovy services are addressed as group name, slash, service name.
					serviceName = service.groupName() + "/" + service.name();
				}

				if(serviceName != null)
					invokeInBrowser(shell, packageName, serviceName, type, instance);
			}
		}

		return null;
	}

	public static void invokeInBrowser(Shell shell, String packageName, String serviceName, ServiceGroup.Type type, IntegrateInstance instance)
	{
		CoderUIJobRunner.getInstance().runUIJob(String.format("Fetching session for Integrate instance '%s'",
				instance.getName()),
				shell,
				AbstractCoderJob.createSimpleJob(monitor ->
				{
					// The factory lookup and URL building run inside the job. Without a factory
					// the job ends without opening anything.
					Optional<IntegrateApiFactory> integrateApiFactory = CoderServiceUtil.getBundleService(IntegrateInstanceManager.class).getApiFactory(instance);

					if(integrateApiFactory.isPresent())
					{
						String servicePath = String.format(SERVICE_PATH, packageName, type.getPrefix(), serviceName);

						SessionApi sessionApi = integrateApiFactory.get().getSessionApi();
						// Built before the hop to the display thread, so a malformed URL fails the
						// job rather than the UI runnable.
						URL url = CoderURIBuilder.make()
								.instance(instance)
								.path(servicePath)
								.build()
								.toURL();
						// Browser style flags
						int style = IWorkbenchBrowserSupport.AS_EDITOR | IWorkbenchBrowserSupport.LOCATION_BAR | IWorkbenchBrowserSupport.NAVIGATION_BAR | IWorkbenchBrowserSupport.STATUS;

						// Widgets may only be touched on the SWT display thread, so browser
						// creation is posted there asynchronously. The job can finish before the
						// browser appears.
						shell.getDisplay().asyncExec(() ->
						{
							try
							{
								// The browser id joins instance, package and service names. It
								// opens as an editor with location bar, navigation bar and status
								// line.
								IWebBrowser browser = WorkbenchBrowserSupport
										.getInstance().createBrowser(
												style,
												String.format("%s:%s:%s", instance.getName(), packageName, serviceName),
												null,
												null);

								// The session is requested here, on the display thread, after the
								// browser exists. Its id becomes the SESSION cookie value.
								String sessionId = sessionApi.getSession().id();
								// The session cookie is set before the service's URL is opened so that
								// the first request already carries it. It is scoped to the service URL
								// with path "/". SWT sets cookies through a live browser widget, so the
								// workbench browser is opened on a blank page first.
								browser.openURL(null);
								Browser.setCookie(String.format("%s=%s; path=/", SESSION_NAME, sessionId), url.toString());

								browser.openURL(url);
							}
							catch(PartInitException e)
							{
								// Only PartInitException is caught, and it is printed to the
								// console rather than shown to the user.
								e.printStackTrace();
							}
						});
					}
				}),
				true);
	}

	/**
	 * Lists all services of one named group in one page. Returns empty when the fetch gave no
	 * result, found no group or was cancelled; otherwise returns the user's choice from the first
	 * group found.
	 */
	public static Optional<Service> getInvocableCodeService(Shell parent, IntegrateInstance integrateInstance, String packageName, String serviceGroup)
	{
		// Service groups should have one element
		FetchServiceGroupsJob job = new FetchServiceGroupsJob(integrateInstance,
				packageName,
				ServiceGroupSearchParam.builder()
						.name(serviceGroup)
						.includeAdvanced(true)
						.build(),
				Pageable.create(0, Integer.MAX_VALUE));

		// Runs with no parent shell. The job's result and cancel state are read right after this
		// call.
		CoderUIJobRunner.getInstance().runUIJob("Fetching '" + serviceGroup + "' Services", null, job);

		if (job.getResult() != null && !job.isCanceled() && job.getResult().hasContent()) {
			// The search is by group name, so only the first group's services are offered.
			List<Service> services = job.getResult().getContent().get(0).services();
			return ServiceListDialog.getService(parent, services);
		}

		return Optional.empty();
	}

}
