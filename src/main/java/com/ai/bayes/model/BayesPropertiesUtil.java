package com.ai.bayes.model;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads and writes a node's properties, a Vector of "key = value" strings.
 */
public class BayesPropertiesUtil {
	private static final Log m_log = LogFactory.getLog(BayesPropertiesUtil.class.getName());

	/**
	 * The text after the first "=" of the key's entry, trimmed; null when the key is absent.
	 */
	public static String getStringValue(Vector properties, String key) {
		for (Object property : properties) {
			if (key.equals(getKey(property))) {
				return property.toString().substring(property.toString().indexOf('=') + 1).trim();
			}
		}
		return null;
	}

	public static double getDouble(Vector properties, String key, double defaultValue) {
		String value = getStringValue(properties, key);
		return value == null ? defaultValue : Double.parseDouble(value);
	}

	public static int getInt(Vector properties, String key, int defaultValue) {
		String value = getStringValue(properties, key);
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	/**
	 * The value split at separator, each part trimmed; empty when the key is absent.
	 */
	public static List<String> getStringValues(Vector properties, String key, String separator) {
		List<String> values = new ArrayList<String>();
		String value = getStringValue(properties, key);
		if (value != null) {
			for (String part : value.split(separator)) {
				values.add(part.trim());
			}
		}
		return values;
	}

	/**
	 * Null when the key is absent or its value is no URL.
	 */
	public static URL getURL(Vector properties, String key) {
		String value = getStringValue(properties, key);
		try {
			return value == null ? null : new URL(value);
		} catch (MalformedURLException e) {
			m_log.error("getURL(" + key + ") " + e.getLocalizedMessage());
			return null;
		}
	}

	public static void addProperty(Vector properties, String property) {
		properties.add(property);
	}

	public static void removeProperty(Vector properties, String key) {
		properties.removeIf(property -> key.equals(getKey(property)));
	}

	private static String getKey(Object property) {
		int i = property.toString().indexOf('=');
		return i < 0 ? null : property.toString().substring(0, i).trim();
	}
}
