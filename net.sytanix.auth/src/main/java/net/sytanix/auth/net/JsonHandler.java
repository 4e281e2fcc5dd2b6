package net.sytanix.auth.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class JsonHandler {

	private JsonHandler() {

	}

	/**
	 * Returns the element at a dotted path such as "data.url", or null when a part is missing.
	 */
	public static JsonElement getByKey(String json, String key) {

		JsonElement element = JsonParser.parseString(json);
		for(String part : key.split("\\.")) {
			if(element == null || !element.isJsonObject()) {
				return null;
			}
			element = element.getAsJsonObject().get(part);
		}
		return element;
	}
}
