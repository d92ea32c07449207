/*
 * Reads dig, bury and favourite counts for items, and whether a user has dug or buried an item,
 * from the dig memcached pool. Counts that miss the cache fall back to the dig HTTP API. Single
 * and multi count lookups choose a key prefix and an API method from a dig/bury flag and then
 * share one cache-then-HTTP path. Failed HTTP calls increment reqFailNum. A background task
 * started in the constructor watches that counter every 500 ms. It marks the service unavailable
 * when the counter gets too high, and available again after enough successful probes. While
 * unavailable, HTTP fallbacks return 0 or an empty map.
 */
package com.eltevel.digservicenew.client;

import com.eltevel.utils.client.BaseClient;
import com.eltevel.utils.client.HTTPLongClient;
import com.eltevel.utils.client.MemcachedClientAdapter;
import com.eltevel.utils.lang.StrUtils;
import com.eltevel.utils.thread.MyThreadFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class DigBuryClient extends BaseClient {

	private static final Logger logger = Logger.getLogger(DigBuryClient.class);

	private static final String DIG_MEM_NAME = "dig";
	private static final String MEMCACHED_KEY_DIG_COUNT = "dig_count_";
	private static final String MEMCACHED_KEY_BURY_COUNT = "bury_count_";
	private static final String MEMCACHED_KEY_DIG = "dig_";
	private static final String MEMCACHED_KEY_BURY = "bury_";
	private static final String MEMCACHED_KEY_ITEM_FAV_COUNT = "item_fav_count_";

	private static final String DIGOP_URL_PROP = "api.url.digAndBuryApi";

	private static final String CHARSET = "GBK";
	
	/** http默认超时时间 
	 */
	private static final int DEFAULT_SOTIMEOUT = 1000;

	/**
	 * One client with a 1000 ms timeout serves both the liveness probes and the data requests.
	 */
	private HTTPLongClient httpLongClient;
	/**
	 * Written by the scheduler thread and read by request threads, hence volatile.
	 */
	private volatile boolean isAvailable = true;
	/**
	 * reqSuccNum counts consecutive successful probes while unavailable; reqFailNum counts failed
	 * data-path HTTP calls since the last tick.
	 */
	private AtomicInteger reqSuccNum = new AtomicInteger(0);
	private AtomicInteger reqFailNum = new AtomicInteger(0);
	/** 异常的阀值 
	 */
	private static final int Exception_THRESHOLD = 10;
	/** 连续正常的阀值 
	 */
	private static final int RECOVERY_THRESHOLD = 5;
	
	
	public DigBuryClient(String addr) {
		super(addr);
		httpLongClient = HTTPLongClient.newInstance(DEFAULT_SOTIMEOUT);
		init();
	}
	
	
	private void init(){
		ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new MyThreadFactory("DigBuryClient_init"));
		
		// First run after 1000 ms, then every 500 ms on a single dedicated thread.
		scheduledExecutorService.scheduleAtFixedRate(new Runnable(){
			@Override
			public void run() {
				// Failures are cleared every tick while available, so degrading takes at least 11
				// failed calls between two ticks; the same tick then sends the first probe.
				if(reqFailNum.get() > Exception_THRESHOLD){
					logger.info(">>>>>>>>>>>>>>>>>>>>Dig Service degraded.");
					isAvailable = false;
					reqFailNum.set(0);
					reqSuccNum.set(0);
				}
				if(!isAvailable){	//如果不可用状态
					if(isLive()){
						reqSuccNum.incrementAndGet();
					}else{
						reqSuccNum.set(0);
					}
					// Any failed probe resets the streak, so 6 successful probes in a row (about 3
					// s) are needed to restore the service.
					if(reqSuccNum.get() > RECOVERY_THRESHOLD){
						logger.info(">>>>>>>>>>>>>>>>>>>>Dig Service upgrade.");
						isAvailable = true;
						reqFailNum.set(0);
						reqSuccNum.set(0);	
					}
				}else{
					reqFailNum.set(0);
					reqSuccNum.set(0);
				}
			}
		}, 1000, 500, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * 检查Dig是否可用
	 * @return
	 */
	private boolean isLive(){
		try {
			logger.info(">>>>>>>>>>>>>>>>>>>>Check Dig Service isLive.");
			StringBuilder reqUrl = new StringBuilder(getPropValue(DIGOP_URL_PROP));
			reqUrl.append("?app=");
			reqUrl.append(super.getApp());
			reqUrl.append("&method=dc&itemId=");
			// The probe uses a random itemId up to 99,999,999 with method dc; only the absence of
			// an exception matters, and the body is ignored.
			reqUrl.append(new Random().nextInt(100000000));
			//echo 测试超时
			httpLongClient.getUrlContent(reqUrl.toString(), false, CHARSET);
			logger.info(">>>>>>>>>>>>>>>>>>>>Dig Service isLive:true");
			return true;
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
			return false;
		}
	}
	/**
	 *  安全检查 
	 * 
	 */
	public boolean safeCheck() {
		try {
			// Only the null check on the adapter from the base class decides the result; an
			// exception yields false.
			MemcachedClientAdapter digMc = this.getMemCacheClientAdapter(DIG_MEM_NAME);
			if(null != digMc)
				return true;
			else
				return false;
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
			return false;
		}
	}
	
	/** 是否推荐 
	 *  
	 * @param itemId
	 * @param userId
	 * @return
	 */
	public boolean isDigItem(int itemId, String userId, String juid){
		int isDig = 0;
		try {
			MemcachedClientAdapter digMc = this.getMemCacheClientAdapter(DIG_MEM_NAME);
			Object w = null;
			StringBuilder digKey = null;
			// The juid key is tried first; for example, juid u1 and item 42 give the key
			// dig_u1_42.
			if(!StringUtils.isEmpty(juid)){
				digKey = new StringBuilder();
				digKey.append(MEMCACHED_KEY_DIG).append(juid).append("_").append(itemId);
				w = digMc.get(digKey.toString());
			}
			// The userId key is read only when juid is empty or its key missed; a juid hit holding
			// 0 still ends the lookup as not dug.
			if(w != null){
				isDig = getMemValue(w);
			}else if(!StringUtils.isEmpty(userId)){
				digKey = new StringBuilder();
				digKey.append(MEMCACHED_KEY_DIG).append(userId).append("_").append(itemId);
				w = digMc.get(digKey.toString());
				if( null != w)
					isDig = getMemValue(w);
			}
		} catch (Exception e) {
			// Any exception leaves isDig at 0, so a failure reads as not dug.
			logger.error(StrUtils.ex2Str(e));
		}
		return 0 != isDig;
	}
	
	/** 是否踩过 
	 * 
	 * @param itemId
	 * @param userId
	 * @return
	 */
	public boolean isBuryItem(int itemId, String userId, String juid){
		int isBury = 0;
		try {
			MemcachedClientAdapter digMc = this.getMemCacheClientAdapter(DIG_MEM_NAME);
			Object m = null;
			StringBuilder buryKey = null;
			// Same lookup order as isDigItem, but with the bury_ prefix: the juid key first, then
			// the userId key.
			if(!StringUtils.isEmpty(juid)){
				buryKey = new StringBuilder();
				buryKey.append(MEMCACHED_KEY_BURY).append(juid).append("_").append(itemId);
				m = digMc.get(buryKey.toString());
			}
			if(m != null){
				isBury = getMemValue(m);
			}else if(!StringUtils.isEmpty(userId)) {
				buryKey = new StringBuilder();
				buryKey.append(MEMCACHED_KEY_BURY).append(userId).append("_").append(itemId);
				m = digMc.get(buryKey.toString());
				if( null != m)
					isBury = getMemValue(m);
			}
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
		}
		return 0 != isBury;
	}
	/**
	 * 根据 itemId 查询dig数量
	 * @param itemId
	 * @return dig数量,异常返回-1
	 */
	public int getDigCountByItemId(int itemId){
		return getCommonCountByItemId(itemId, true);
	}
	/**
	 * 根据 itemId 查询bury数量
	 * @param itemId
	 * @return bury数量,异常返回-1
	 */
	public int getBuryCountByItemId(int itemId){
		return getCommonCountByItemId(itemId, false);
	}
	
	private int getCommonCountByItemId(int itemId, boolean isDig){
		
		// Defaults to the bury prefix and method bc; isDig switches to dig_count_ and dc, so item
		// 42 reads dig_count_42.
		String keyPrefix = MEMCACHED_KEY_BURY_COUNT;
		String method = "bc";
		if (isDig) {
			keyPrefix = MEMCACHED_KEY_DIG_COUNT;
			method = "dc";
		}
		
		try {
			MemcachedClientAdapter digMc = this.getMemCacheClientAdapter(DIG_MEM_NAME);
			String countKey = keyPrefix	+ itemId;
			Object count = digMc.get(countKey);
			if (null == count) {
				return this.getCountViaHttp(itemId, method);
			} else {
				// A cached value that is not a numeric String throws and is returned as -1.
				return Integer.parseInt((String) count);
			}
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
			return -1;
		}
	}
	
	private int getCountViaHttp(int itemId, String method) {
		// Returns 0 while degraded, which differs from -1 for no HTTP body and -2 for a bad
		// response.
		if(!isAvailable){
			logger.error("Dig servers loss connection. please wait auto reconnection..... ");
			return 0;
		}
		String jsonVal = null;
		try {
			StringBuilder reqUrl = new StringBuilder(getPropValue(DIGOP_URL_PROP));
			reqUrl.append("?app=");
			reqUrl.append(super.getApp());
			reqUrl.append("&method=" + method + "&itemId=");
			reqUrl.append(itemId);
			if (logger.isDebugEnabled()) {
				logger.debug("send http request:" + reqUrl.toString());
			}
			try {
				jsonVal = httpLongClient.getUrlContent(reqUrl.toString(), true, CHARSET);
			} catch (Exception e) {
				logger.error(StrUtils.ex2Str(e));
				// Only exceptions from the HTTP call itself count toward degrading; parse errors
				// below do not.
				reqFailNum.incrementAndGet();
			}
			if (jsonVal == null) {
				return -1;
			}
			JSONObject jo = (JSONObject) JSONValue.parse(jsonVal);
			// For example, {"count":7} yields 7; a missing count key becomes the text null, and
			// the parse failure returns -2.
			return Integer.valueOf(String.valueOf(jo.get("count")));
		} catch (Throwable e) {
			logger.error(StrUtils.ex2Str(e));
		}
		return -2;
	}

	public Map<Integer, Integer> getMultiDigCount(List<Integer> itemIds) {
		return this.getMultiCount(itemIds, true);
	}
	
	public Map<Integer, Integer> getMultiBuryCount(List<Integer> itemIds) {
		return this.getMultiCount(itemIds, false);
	}
	
	private Map<Integer, Integer> getMultiCount(List<Integer> itemIds, boolean isDig) {
		Map<Integer, Integer> retMap = new HashMap<Integer, Integer>();
		// A null list throws here instead of returning an empty map; an empty list returns an
		// empty map without any lookup.
		if (itemIds == null) {
			throw new NullPointerException();
		}
		if (itemIds.size() == 0) {
			return retMap;
		}
		
		// Multi lookups use methods mbc and mdc with the same prefixes as the single lookups.
		String keyPrefix = MEMCACHED_KEY_BURY_COUNT;
		String method = "mbc";
		if (isDig) {
			keyPrefix = MEMCACHED_KEY_DIG_COUNT;
			method = "mdc";
		}
		
		try {
			MemcachedClientAdapter digMc = this.getMemCacheClientAdapter(DIG_MEM_NAME);
			String[] keys = new String[itemIds.size()];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = keyPrefix + itemIds.get(i);
			}
			// The position in keys matches the position in itemIds, so each hit maps back to its
			// id; duplicate ids collapse into one entry.
			Map<String, Object> result = digMc.getMulti(keys);
			List<Integer> notHitList = new LinkedList<Integer>();
			for (int i = 0; i < itemIds.size(); i++) {
				Object val = result.get(keys[i]);
				if (val == null) {
					notHitList.add(itemIds.get(i));
				} else {
					retMap.put(itemIds.get(i), Integer.valueOf(String.valueOf(val)));
				}
			}
			if (notHitList.size() > 0) {
				// Ids that HTTP cannot resolve are simply absent from the returned map.
				retMap.putAll(getMultiCountViaHttp(notHitList, method));
			}
		} catch (Throwable e) {
			logger.error(StrUtils.ex2Str(e));
		}
		return retMap;
	}

	private Map<Integer, Integer> getMultiCountViaHttp(List<Integer> itemIds, String method) {
		
		// The availability check sits here, after the cache pass, so cached counts are still
		// returned while degraded.
		if(!isAvailable){
			logger.error("Dig servers loss connection. please wait auto reconnection..... ");
			return new HashMap<Integer, Integer>();
		}
			
		Map<Integer, Integer> retMap = new HashMap<Integer, Integer>();
		String jsonVal = null;
		try {
			StringBuilder reqUrl = new StringBuilder(getPropValue(DIGOP_URL_PROP));
			reqUrl.append("?app=");
			reqUrl.append(super.getApp());
			reqUrl.append("&method=" + method);
			Map params = new HashMap();
			// The ids are joined with a pipe, e.g. [1, 2, 3] gives "1|2|3", and sent in the
			// parameter map instead of the URL.
			params.put("itemIds", listToStr(itemIds, "|"));

			if (logger.isDebugEnabled()) {
				logger.debug("send http request:" + reqUrl.toString());
			}
			try {
				jsonVal = httpLongClient.getUrlContent(reqUrl.toString(), false, params, CHARSET);
			} catch (Exception e) {
				logger.error(StrUtils.ex2Str(e));
				reqFailNum.incrementAndGet();
			}

			if (jsonVal != null) {
				JSONObject jo = (JSONObject) JSONValue.parse(jsonVal);
				int count;
				for (Integer itemId : itemIds) {
					// The response is keyed by the id as text; a missing or non-numeric value
					// throws, so ids after it are left out while earlier ones are kept.
					count = Integer.valueOf(String.valueOf(jo.get(itemId + "")));
					retMap.put(itemId, count);
				}
			}
		} catch (Throwable e) {
			logger.error(StrUtils.ex2Str(e));
		}
		return retMap;
	}

	private static String listToStr(List<?> list, String seperator) {
		if (list == null || list.size() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			sb.append(list.get(i));
			if (i < list.size() - 1) {
				sb.append(seperator);
			}
		}
		return sb.toString();
	}

	/**
	 * Converts a cached value to an int: a trimmed numeric String, an Integer or a Long; an
	 * unparseable String or any other type gives 0.
	 */
	private static int getMemValue(Object obj) {
		int iReturn = 0;
		if (obj instanceof String) {
			try {
				iReturn = Integer.parseInt(((String) obj).trim());
			} catch (Exception e) {
				iReturn = 0;
			}
		} else if (obj instanceof Integer) {
			iReturn = ((Integer) obj).intValue();
		} else if (obj instanceof Long) {
			// A Long is narrowed with intValue, so values beyond int range wrap around.
			iReturn = ((Long) obj).intValue();
		}
		return iReturn;
	}

	/**
	 * 据 itemId 查询item收藏数量
	 * @param itemId
	 * @return item收藏数量,异常返回-1
	 */
	public int getItemFavByItemId(int itemId) {
		try {
			MemcachedClientAdapter digMc = this.getMemCacheClientAdapter(DIG_MEM_NAME);
			// A miss uses method itemFav through getCountViaHttp, so it has the same 0, -1 and -2
			// results; a non-String hit gives -1.
			String countKey = MEMCACHED_KEY_ITEM_FAV_COUNT + itemId;
			Object count = digMc.get(countKey);
			if (null == count) {
				return this.getCountViaHttp(itemId, "itemFav");
			} else {
				return Integer.parseInt((String) count);
			}
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
			return -1;
		}
	}
	
}
