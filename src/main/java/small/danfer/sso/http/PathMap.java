package small.danfer.sso.http;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Maps servlet url-patterns to values: exact "/a/b", prefix "/a/*" (which also matches "/a"),
 * suffix "*.ext", and "/" or "/*" as the default. An exact match wins over the longest prefix,
 * which wins over a suffix, which wins over the default.
 */
public class PathMap {

	private Map<String,Object> exactMap = new HashMap<String,Object>();

	private Map<String,Object> prefixMap = new HashMap<String,Object>();

	private Map<String,Object> suffixMap = new HashMap<String,Object>();

	private Object defaultValue = null;

	/**
	 * The spec may list several patterns separated by commas. Putting a pattern again replaces its
	 * value.
	 */
	public void put(String pathSpec, Object value) {
		StringTokenizer tokens = new StringTokenizer(pathSpec, ",");
		while(tokens.hasMoreTokens()){
			String spec = tokens.nextToken().trim();
			if(spec.equals("/") || spec.equals("/*")){
				defaultValue = value;
			}else if(spec.endsWith("/*")){
				prefixMap.put(spec.substring(0, spec.length() - 2), value);
			}else if(spec.startsWith("*.")){
				suffixMap.put(spec.substring(2), value);
			}else if(!spec.equals("")){
				exactMap.put(spec, value);
			}
		}
	}

	/**
	 * @return the value of the best matching pattern, or null when none matches
	 */
	public Object match(String path) {
		if(exactMap.containsKey(path)){
			return exactMap.get(path);
		}
		// Cut the path back one segment at a time, so the longest prefix is found first.
		String prefix = path;
		while(prefix.length() > 0){
			if(prefixMap.containsKey(prefix)){
				return prefixMap.get(prefix);
			}
			prefix = prefix.substring(0, Math.max(prefix.lastIndexOf('/'), 0));
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if(dot >= 0 && suffixMap.containsKey(name.substring(dot + 1))){
			return suffixMap.get(name.substring(dot + 1));
		}
		return defaultValue;
	}

}
