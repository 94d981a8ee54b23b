// Part of the server's stand-in: the endpoints of a package, its package.xml's
// <endpoint name="..." type="..."/> elements (type: an Endpoint.Type key).
package standin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import io.toro.martini.endpoint.Endpoint;

public final class PackageEndpoints {
	private PackageEndpoints() {
	}

	public static Set<Endpoint> of(Path packageFolder) {
		Set<Endpoint> endpoints = new LinkedHashSet<>();
		Path descriptor = packageFolder.resolve("package.xml");
		if (!Files.isRegularFile(descriptor)) {
			return endpoints;
		}
		try {
			NodeList elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor.toFile())
					.getElementsByTagName("endpoint");
			for (int i = 0; i < elements.getLength(); i++) {
				Element element = (Element) elements.item(i);
				endpoints.add(new Endpoint(element.getAttribute("name"), Endpoint.Type.fromKey(element.getAttribute("type"))));
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot read " + descriptor, e);
		}
		return endpoints;
	}
}
