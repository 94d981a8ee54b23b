// Part of the host's stand-in: JSON values in the instance preferences node io.toro.coder.integrate,
// where the instance and user stores keep their records.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

public final class Preferences {
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE).setVisibility(PropertyAccessor.FIELD, Visibility.ANY);

	private Preferences() {
	}

	private static IEclipsePreferences node() {
		return InstanceScope.INSTANCE.getNode("io.toro.coder.integrate");
	}

	public static <T> List<T> readList(String key, Class<T> type) {
		try {
			return MAPPER.readValue(node().get(key, "[]"), TypeFactory.defaultInstance().constructCollectionType(List.class, type));
		} catch (Exception e) {
			return new ArrayList<>();
		}
	}

	public static Map<String, String> readMap(String key) {
		try {
			return MAPPER.readValue(node().get(key, "{}"),
					TypeFactory.defaultInstance().constructMapType(HashMap.class, String.class, String.class));
		} catch (Exception e) {
			return new HashMap<>();
		}
	}

	public static void writeList(String key, List<?> values) {
		write(key, values);
	}

	public static void writeMap(String key, Map<String, String> values) {
		write(key, values);
	}

	private static void write(String key, Object value) {
		try {
			IEclipsePreferences node = node();
			node.put(key, MAPPER.writeValueAsString(value));
			node.flush();
		} catch (BackingStoreException | java.io.IOException e) {
			throw new IllegalStateException("Cannot store " + key, e);
		}
	}
}
