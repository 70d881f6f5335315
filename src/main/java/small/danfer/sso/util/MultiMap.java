package small.danfer.sso.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps several values under one name, in the order the names were first put.
 */
public class MultiMap< K > extends LinkedHashMap< K, String[] > {

	private static final long serialVersionUID = 1L;

	/**
	 * Returns null when the name or the index is absent.
	 */
	public String getValue(K name, int index) {
		String[] values = get(name);

		if(values == null || index < 0 || index >= values.length) {
			return null;
		}

		return values[index];
	}

	public Map< K, String[] > toStringArrayMap() {
		return new LinkedHashMap< K, String[] >(this);
	}

}
