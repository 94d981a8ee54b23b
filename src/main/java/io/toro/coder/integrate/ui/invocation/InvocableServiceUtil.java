/*
 * Static helpers that classify Integrate services by type, render them for the UI and open their
 * source. The type checks separate Gloop and Flux services from code services (Java, Groovy,
 * class, bean). makeServiceLabel parses a service's method-like signature into a styled label. The
 * description builders write the package, name and documentation as Markdown-style text.
 * getServiceImage and openServiceEditor both parse a qualified name of the form
 * type:namespace/service, one to pick an icon and the other to locate and open the defining file.
 */
package io.toro.coder.integrate.ui.invocation;

import io.toro.coder.filesystem.resources.CoderResourceUtil;
import io.toro.coder.integrate.ui.search.declaration.DeclarationUtil;
import io.toro.coder.integrate.ui.search.reference.Reference;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;
import io.toro.coder.ui.contentassist.InfoUtil;
import io.toro.coder.ui.util.CoderStyler;
import io.toro.coder.ui.util.WorkbenchUtil;
import io.toro.integrate.core.documentation.Documentation;
import io.toro.integrate.core.invocation.Service;
import io.toro.integrate.core.invocation.ServiceGroup;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.part.FileEditorInput;

public abstract class InvocableServiceUtil
{

	/**
	 * Together with abstract, the private constructor means no instance of this class can be made.
	 */
	private InvocableServiceUtil()
	{

	}

	public static boolean isGloopOrFlux(ServiceGroup.Type serviceType)
	{
		return (serviceType == ServiceGroup.Type.GLOOP || serviceType == ServiceGroup.Type.FLUX);
	}

	public static boolean isGloopOrFlux(Service service)
	{
		return isGloopOrFlux(service.type());
	}

	public static boolean isGloopOrFlux(ServiceGroup serviceGroup)
	{
		return isGloopOrFlux(serviceGroup.type());
	}

	public static boolean isCodeService(ServiceGroup.Type serviceType)
	{
		return (serviceType == ServiceGroup.Type.JAVA
					|| serviceType == ServiceGroup.Type.GROOVY
					|| serviceType == ServiceGroup.Type.CLASS
					|| serviceType == ServiceGroup.Type.BEAN
		);
	}

	public static boolean isCodeService(Service service)
	{
		return isCodeService(service.type());
	}

	public static boolean isCodeService(ServiceGroup serviceGroup)
	{
		return isCodeService(serviceGroup.type());
	}

	/**
	 * Expects a name with at least a return type and a qualified method with parentheses. For
	 * example, "java.lang.String com.foo.Bar.greet(java.lang.String, int) throws X" becomes the
	 * bold "greet", then "( " plus the two parameters shortened by getNameFromNamespace and joined
	 * by ", ", then " ) : " and the shortened return type.
	 */
	public static void makeServiceLabel(Service service, StyledString str)
	{
		// Remove excess whitespace
		String serviceName = service.name().replace(", ", ",");

		// Remove generics in names
		serviceName = serviceName.replaceAll("<(.*?)>", "");

		// Remove any trailing parts
		serviceName = serviceName.substring(0, (serviceName.lastIndexOf(')') + 1));

		// The substring cut above leaves the return type and the qualified method as the last two
		// tokens; any modifiers before them are ignored.
		String[] tokens = serviceName.split("\\s+");

		String returnType = CoderResourceUtil.getNameFromNamespace(tokens[tokens.length - 2]);

		// serviceName now holds only the qualified method with its parameter list, e.g.
		// "com.foo.Bar.greet(java.lang.String,int)".
		String remainder = serviceName = tokens[tokens.length - 1];
		int leftParen = remainder.indexOf('(');
		int rightParen = remainder.indexOf(')');
		String allParamString = (leftParen >= 0 && rightParen >= 0) ? remainder.substring((leftParen + 1), rightParen) : "";

		String[] parameterTokens = allParamString.split(",");
		// Cuts at '(' to leave the qualified method name, or keeps all of it when there is no '(';
		// its last dot-separated segment becomes the label.
		String serviceNameWithParams = serviceName.substring(0, (leftParen < 0 ? serviceName.length() : leftParen));
		String[] nameTokens = serviceNameWithParams.split("\\.");

		if(nameTokens.length != 0)
			str.append(nameTokens[nameTokens.length - 1], CoderStyler.getBoldStyler());

		str.append("(");

		// Splitting an empty string on ',' gives one empty token, so this test renders a
		// no-argument service as "()" rather than with padding spaces.
		if(parameterTokens.length > 0 && !parameterTokens[0].isEmpty())
		{

			str.append(' ');
			int last = parameterTokens.length;
			for(int i = 0; i < last; i++)
			{
				String parameter = parameterTokens[i];
				parameter = CoderResourceUtil.getNameFromNamespace(parameter);
				str.append(parameter);

				if(i != (last - 1))
					str.append(", " );
			}

			str.append(' ');
		}

		str.append(") : ");
		str.append(returnType, CoderStyler.getReturnTypeStyler(returnType));
	}

	/**
	 * The package and name header is written only for a non-blank package. Documentation is added
	 * only for Gloop or Flux groups, taken from their first service.
	 */
	public static StringBuilder makeServiceGroupDescription(ServiceGroup serviceGroup, StringBuilder str)
	{
		if(! StringUtils.isBlank(serviceGroup.packageName()))
		{
			str.append("Integrate Package:\t").append(serviceGroup.packageName()).append("\n\n");
			str.append("Name:\t").append(serviceGroup.name());

			str.append("\n\n");
		}

		if(isGloopOrFlux(serviceGroup) && ! serviceGroup.services().isEmpty())
		{
			makeServiceDescription(serviceGroup.services().get(0), str);
		}

		return str;
	}

	/**
	 * Writes nothing when there is no documentation. The parameter section is skipped for a null
	 * or empty list; each entry otherwise reads like "- __input__ - its text".
	 */
	public static StringBuilder makeServiceDescription(Service service, StringBuilder str)
	{
		if(service.documentation() == null) return str;

		Documentation doc = service.documentation();

		str.append(InfoUtil.javadocToHtml(doc.description())).append("\n\n");

		if(doc.parameters() == null || doc.parameters().isEmpty()) return str;

		str.append("\n\n__Parameters:__").append("\n\n");

		for(Documentation.Parameter param : doc.parameters())
			str.append("- __").append(param.name()).append("__ - ").append(param.text()).append("\n");

		return str;
	}

	/** The icon of a service by its qualified name ("type:namespace/service"): Gloop, Flux, else a method's. */
	public static Image getServiceImage(String serviceQualifiedName)
	{
		// substringBefore returns the whole string when there is no ':', so such a name matches
		// neither prefix and gets the method icon.
		String type = StringUtils.substringBefore(serviceQualifiedName, ":");
		if(ServiceGroup.Type.GLOOP.getPrefix().equals(type)) return CoderUIPlugin.getImage(Images.GLOOP);
		if(ServiceGroup.Type.FLUX.getPrefix().equals(type)) return CoderUIPlugin.getImage(Images.FLUX);
		return CoderUIPlugin.getImage(Images.GROOVY_METHOD);
	}

	/**
	 * Returns silently unless both arguments are non-blank and the name splits into exactly two
	 * parts on ':' and then exactly two on '/'. Otherwise the namespace and type become a
	 * Reference for DeclarationUtil.
	 */
	public static void openServiceEditor(String instanceName, String serviceQualifiedName)
	{
		if(StringUtils.isBlank(instanceName) || StringUtils.isBlank(serviceQualifiedName)) return;

		String[] tokens = serviceQualifiedName.split(":");
		if(tokens.length != 2) return;

		String type = tokens[0];
		String[] moreTokens = tokens[1].split("/");

		if(moreTokens.length != 2) return;

		String namespace;
		// A bean is looked up as a Groovy file. For example, "java.lang.String
		// com.foo.Bean.run(int)" is cut at the last '(', then after the last space, then before
		// the last '.', which leaves the namespace "com.foo.Bean". Any missing delimiter ends the
		// method.
		if(ServiceGroup.Type.BEAN.getPrefix().equals(type))
		{
			// For beans, we need to get the file that the bean is in
			type = ServiceGroup.Type.GROOVY.getPrefix();
			String serviceName = moreTokens[1];
			int index = serviceName.lastIndexOf('(');
			if (index == -1) return;
			serviceName = serviceName.substring(0, index);
			index = serviceName.lastIndexOf(' ');
			if (index == -1) return;
			serviceName = serviceName.substring(index + 1);
			index = serviceName.lastIndexOf('.');
			if (index == -1) return;
			namespace = serviceName.substring(0, index);
		}
		else
			namespace = moreTokens[0];

		// The editor opens only when a matching file is found; otherwise nothing happens.
		Reference reference = new Reference(namespace, type);
		DeclarationUtil.findFile(instanceName, reference).ifPresent(file -> {
			WorkbenchUtil.openEditor(new FileEditorInput(file));
		});
	}
}
