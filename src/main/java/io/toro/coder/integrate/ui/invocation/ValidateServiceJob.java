/*
 * Builds and runs a background job that asks a running integrate instance to validate a list of
 * services in one package, producing a map of String keys to Boolean results. The three static
 * factories differ only in which validation flag or endpoint type they put into the
 * ServiceValidateParam, and each passes the same instance and package name to the constructor.
 * When the job runs, executeJob looks up the instance manager and gets the invocation API for the
 * instance by its name. It then starts the asynchronous validation, registers the future with the
 * base job and blocks until the result arrives.
 */
package io.toro.coder.integrate.ui.invocation;

import io.toro.coder.core.inject.CoderServiceUtil;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.IntegrateInstanceManager;
import io.toro.coder.job.FutureCoderJob;
import io.toro.martini.endpoint.Endpoint;
import io.toro.martini.invocation.InvocableServiceApi;
import io.toro.martini.invocation.ServiceValidateParam;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.xtend.lib.annotations.AccessorType;
import org.eclipse.xtend.lib.annotations.Accessors;

@Accessors(value=AccessorType.NONE)
public class ValidateServiceJob extends FutureCoderJob<Map<String, Boolean>> {
  public static ValidateServiceJob validatePackageLifecycleServices(final IntegrateInstance integrateInstance, final String packageName, final List<String> services) {
    final ServiceValidateParam validateParam = ServiceValidateParam.builder().services(services).forPackageLifecycle(true).build();
    return new ValidateServiceJob(integrateInstance, packageName, validateParam);
  }
  
  public static ValidateServiceJob validateMonitorRuleServices(final IntegrateInstance integrateInstance, final String packageName, final List<String> services) {
    final ServiceValidateParam validateParam = ServiceValidateParam.builder().services(services).forMonitorRules(true).build();
    return new ValidateServiceJob(integrateInstance, packageName, validateParam);
  }
  
  public static ValidateServiceJob validateEndpointServices(final IntegrateInstance integrateInstance, final String packageName, final Endpoint.Type type, final List<String> services) {
    final ServiceValidateParam validateParam = ServiceValidateParam.builder().services(services).forEndpointType(type).build();
    return new ValidateServiceJob(integrateInstance, packageName, validateParam);
  }
  
  private final IntegrateInstance integrateInstance;
  
  private final String packageName;
  
  private final ServiceValidateParam serviceValidateParam;
  
  @Override
  public Map<String, Boolean> executeJob(final IProgressMonitor monitor) throws Exception {
    final String _jobName = this.jobName;
    boolean _tripleNotEquals = (_jobName != null);
    if (_tripleNotEquals) {
      // The monitor gets a task name and a single unit of work only when a job name is set;
      // otherwise it is left as it was passed in.
      SubMonitor.convert(monitor, this.jobName, 1);
    }
    final IntegrateInstanceManager instanceManager = CoderServiceUtil.<IntegrateInstanceManager>getBundleService(IntegrateInstanceManager.class);
    final CompletableFuture<Map<String, Boolean>> future = instanceManager.<InvocableServiceApi>getApi(this.integrateInstance.getName(), InvocableServiceApi.class).validateAsync(this.packageName, this.serviceValidateParam);
    // The future is handed to the base job before get() blocks, so it is already registered while
    // the call is pending.
    this.setFuture(future);
    // Blocks this job's thread until the instance answers; a failed validation surfaces as the
    // exception thrown by get().
    return future.get();
  }
  
  public ValidateServiceJob(final IntegrateInstance integrateInstance, final String packageName, final ServiceValidateParam serviceValidateParam) {
    this.integrateInstance = integrateInstance;
    this.packageName = packageName;
    this.serviceValidateParam = serviceValidateParam;
  }
}
