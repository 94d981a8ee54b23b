// Stand-in for the server's client library: operations on the server itself, its loggers and its logs.
package io.toro.integrate.core.system;

import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.concurrent.CompletableFuture;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;
import io.toro.integrate.logging.Logger;

public interface SystemApi {
	CompletableFuture<Void> shutdownAsync();

	CompletableFuture<Void> restartAsync();

	Page<Logger> getLogger(Pageable pageable);

	/** Adds the logger, or sets the level of the one of that name. */
	CompletableFuture<Logger> saveLoggerAsync(Logger logger);

	CompletableFuture<Boolean> deleteLoggerAsync(String name);

	/** The last lines of that day's log, newest first. */
	void tailLogs(OutputStream out, LocalDate date, int lines) throws IOException;

	/** The first lines of that day's log, oldest first. */
	void headLogs(OutputStream out, LocalDate date, int lines) throws IOException;

	/** The logs from that day until today, oldest first. */
	void downloadLogs(OutputStream out, LocalDate until) throws IOException;
}
