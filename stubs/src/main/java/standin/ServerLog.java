// Part of the server's stand-in: the server's log, one file a day in its logs folder
// (integrate.log for today, integrate.log.<date> for earlier days), written as the server works.
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class ServerLog {
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private final Path folder;

	public ServerLog(Path folder) {
		this.folder = folder;
	}

	/** The file of a day's log. */
	Path file(LocalDate date) {
		return date.equals(LocalDate.now()) ? folder.resolve("integrate.log") : folder.resolve("integrate.log." + date);
	}

	public synchronized void write(String level, String logger, String message) {
		try {
			Files.createDirectories(folder);
			Path today = folder.resolve("integrate.log");
			if (Files.exists(today) && Files.size(today) > 0) {
				LocalDate written = LocalDate.ofInstant(Files.getLastModifiedTime(today).toInstant(), ZoneId.systemDefault());
				if (written.isBefore(LocalDate.now())) {
					Files.move(today, file(written));
				}
			}
			String line = String.format("%s %5s [%s] %s%n", LocalDateTime.now().format(TIME), level, logger, message);
			Files.write(today, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public synchronized List<String> lines(LocalDate date) throws IOException {
		Path file = file(date);
		return Files.exists(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : new ArrayList<>();
	}
}
