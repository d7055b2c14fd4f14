/*
 * Parses text like {1=a,2=b} into a Trove int-to-String hash map. It strips one leading and one
 * trailing brace if present, then splits entries on commas and each entry on =.
 */
package melvavik.configurations.transformers;

import melvavik.configurations.PropertyTransformer;
import melvavik.configurations.TransformationException;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.lang.reflect.Field;

public class TIntStringMapTransformer implements
		PropertyTransformer<TIntObjectMap<String>> {

	@Override
	public TIntObjectMap<String> transform(String value, Field field,
			Object fieldOwner) throws TransformationException {
		if(value.startsWith("{")) {
			value = value.substring(1);
		}
		if(value.endsWith("}")) {
			value = value.substring(0, value.length()-1);
		}
		System.out.println("Transform "+value);
		TIntObjectHashMap<String> result = new TIntObjectHashMap<String>();
		String[] v = value.split(",");
		for(String s : v) {
			// An empty map, "{}" or "", splits into one empty entry.
			if(s.isEmpty())
				continue;
			// An entry without = makes kv[1] throw ArrayIndexOutOfBoundsException. A repeated key
			// keeps its last value, and values cannot contain commas.
			String[] kv = s.split("=");
			result.put(Integer.parseInt(kv[0]), kv[1]);
		}
		System.out.println(result.size());
		return result;
	}

}
