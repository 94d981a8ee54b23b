/*
 * Checks what an API explorer editor input persists. An anonymous-user input is its own
 * persistable and writes its user type and instance name. A named-user input has no persistable,
 * and the factory writes its username but never its password.
 */
package io.toro.coder.integrate.ui.apiexplorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.IOException;
import java.io.StringWriter;

import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.Test;

import io.toro.coder.integrate.api.IntegrateInstance;

/** What an API explorer editor keeps across workbench restarts, and the page it opens. */
class ApiExplorerEditorInputTest {
	private final IntegrateInstance dev = new IntegrateInstance("dev", "localhost:8080", false);

	@Test
	void anonymousPageIsRestoredByTypeAndInstanceName() {
		ApiExplorerEditorInput input = new ApiExplorerEditorInput(dev, ApiExplorerEditorInput.UserType.ANONYMOUS_USER);
		assertEquals("http://localhost:8080/api-explorer", input.getHomeUrl());
		assertSame(input, input.getPersistable());
		XMLMemento memento = XMLMemento.createWriteRoot("editor");
		input.getPersistable().saveState(memento);
		assertEquals("ANONYMOUS_USER", memento.getString("userType"));
		assertEquals("dev", memento.getString("instanceName"));
		// An anonymous input writes no username key, so reading it gives null.
		assertNull(memento.getString("username"));
	}

	@Test
	void namedUserIsNotRestoredAndItsPasswordIsNeverWritten() throws IOException {
		ApiExplorerEditorInput input = ApiExplorerEditorInput.withIntegrateUserBasic(dev, "ann", "s3cret");
		assertNull(input.getPersistable());
		XMLMemento memento = XMLMemento.createWriteRoot("editor");
		ApiExplorerEditorInputFactory.saveState(memento, input);
		assertEquals("ann", memento.getString("username"));
		StringWriter xml = new StringWriter();
		// The whole serialised XML is searched, so the password must be absent from every
		// attribute and text, not just from the username key.
		memento.save(xml);
		assertFalse(xml.toString().contains("s3cret"));
	}
}
