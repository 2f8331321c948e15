/*
 * A HashMap whose get returns a fixed default instead of null for absent keys.
 */
import java.util.HashMap;

public class DefaultHashMap<K, V> extends HashMap<K, V> {

	private V defaultValue;

	public DefaultHashMap(V defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public V get(Object key) {
		// containsKey is checked rather than testing get for null, so a key explicitly mapped to
		// null still returns null.
		return containsKey(key) ? super.get(key) : defaultValue;
	}
}
