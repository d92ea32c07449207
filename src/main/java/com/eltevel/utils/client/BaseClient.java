package com.eltevel.utils.client;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Superclass of the service clients. Reads the client's configuration, a properties document at
 * the URL {@code addr} ({@code file:} or {@code http:}), once at construction, and hands out one
 * memcached adapter per pool named there.
 */
public class BaseClient {

	private final Properties props = new Properties();
	private final Map<String, MemcachedClientAdapter> adapters = new HashMap<String, MemcachedClientAdapter>();

	public BaseClient(String addr) {
		// Both file: and http: addresses open through URL. Any exception while opening or reading
		// ends construction with IllegalArgumentException, so no client exists without its
		// configuration.
		try (InputStream in = new URL(addr).openStream()) {
			props.load(in);
		} catch (Exception e) {
			throw new IllegalArgumentException("cannot read configuration " + addr, e);
		}
	}

	/** 调用方的app名 
	 */
	protected String getApp() {
		return props.getProperty("app");
	}

	protected String getPropValue(String key) {
		return props.getProperty(key);
	}

	/**
	 * Gives the adapter of pool {@code name}, whose servers are the space-separated host:port list
	 * in the property "memcached.&lt;name&gt;", or null when the configuration does not name it.
	 */
	protected synchronized MemcachedClientAdapter getMemCacheClientAdapter(String name) {
		// The map is checked first, so each pool's adapter is built once and then reused;
		// synchronized stops two threads from building two adapters for one name.
		MemcachedClientAdapter adapter = adapters.get(name);
		String servers = props.getProperty("memcached." + name);
		if (null == adapter && null != servers) {
			adapter = new MemcachedClientAdapter(servers);
			adapters.put(name, adapter);
		}
		return adapter;
	}
}
