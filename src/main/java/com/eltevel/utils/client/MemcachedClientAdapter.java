package com.eltevel.utils.client;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Map;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.ConnectionFactoryBuilder;
import net.spy.memcached.MemcachedClient;

/**
 * Adapts a spymemcached client to the reads that the service clients make. Text values come back
 * as String. The client's I/O thread is a daemon thread.
 */
public class MemcachedClientAdapter {

	private final MemcachedClient client;

	MemcachedClientAdapter(String servers) {
		try {
			// A daemon I/O thread lets the JVM exit while the client is still open.
			client = new MemcachedClient(new ConnectionFactoryBuilder().setDaemon(true).build(),
					AddrUtil.getAddresses(servers));
		} catch (IOException e) {
			// The exception is unchecked, so getMemCacheClientAdapter needs no throws clause.
			throw new UncheckedIOException(e);
		}
	}

	/** 未命中返回null 
	 */
	public Object get(String key) {
		return client.get(key);
	}

	/** 只返回命中的key 
	 */
	public Map<String, Object> getMulti(String[] keys) {
		return client.getBulk(Arrays.asList(keys));
	}
}
