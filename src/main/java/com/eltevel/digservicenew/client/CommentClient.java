/*
 * Reads comment counts and comment tm values for items from the newcomment memcached pool, and
 * falls back to the comment HTTP API for counts that miss the cache. Failed HTTP calls on the data
 * path increment reqFailNum. A background task started in the constructor checks that counter
 * every 500 ms and marks the client unavailable when it gets too high. It then probes the API
 * until enough probes in a row succeed. While the client is unavailable, the HTTP fallback is
 * skipped and callers get 0 or an empty map.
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

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class CommentClient extends BaseClient {
	
	private static final Logger logger = Logger.getLogger(CommentClient.class);
	
	private static final String COMMENT_CNT_MEM_NAME = "newcomment";
	
	private static final String MEMCACHED_KEY_TOTAL_CMT_COUNT = "tudou_real_item_cnt_";
	private static final String MEMCACHED_KEY_ITEM_TM = "item_tm_";
	
	private static final String GET_MU_CMT = "getMuCmt";
	private static final String GET_CMT_CNT = "getCmtCnt";
	private static final String COUNT_KEY = "count";
	
	private static final String COMMENTOP_URL_PROP = "api.url.commentApi";
	
	private static final String CHARSET = "GBK";
	
	/** http默认超时时间 
	 */
	private static final int DEFAULT_SOTIMEOUT = 1000;
	
	/** comment http默认超时时间 
	 */
	private static final int DEFAULT_CMT_CNT_SOTIMEOUT = 200;
	
	/**
	 * Used only by isLive with a 1000 ms timeout; data requests go through httpCmtLongClient,
	 * which is built with 200 ms for both timeout arguments.
	 */
	private HTTPLongClient httpLiveLongClient;
	private HTTPLongClient httpCmtLongClient;
	/**
	 * Written by the scheduler thread and read by request threads, hence volatile; it starts true,
	 * so the HTTP fallback is open before the first check runs.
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
	
	
	public CommentClient(String addr) {
		super(addr);
		httpLiveLongClient = HTTPLongClient.newInstance(DEFAULT_SOTIMEOUT);
		httpCmtLongClient = HTTPLongClient.newInstance(DEFAULT_CMT_CNT_SOTIMEOUT, DEFAULT_CMT_CNT_SOTIMEOUT);
		init();
	}
	
	private void init(){
		// The task runs on its own single thread, first after 1000 ms and then every 500 ms, for
		// the life of the process.
		ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new MyThreadFactory("CommentClient_init"));
		scheduledExecutorService.scheduleAtFixedRate(new Runnable(){
			@Override
			public void run() {
				// While available, both counters are reset at the end of every tick, so degrading
				// takes at least 11 failed HTTP calls between two ticks; the same tick then falls
				// through and sends the first probe.
				if(reqFailNum.get() > Exception_THRESHOLD){
					logger.info(">>>>>>>>>>>>>>>>>>>>Comment Service degraded.");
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
					// A failed probe resets the streak, so recovery takes 6 successes in a row,
					// about 3 s at 500 ms spacing.
					if(reqSuccNum.get() > RECOVERY_THRESHOLD){
						logger.info(">>>>>>>>>>>>>>>>>>>>Comment Service upgrade.");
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
	 * 检查comment是否可用
	 * @return
	 */
	private boolean isLive(){
		try {
			logger.info(">>>>>>>>>>>>>>>>>>>>Check Comment Service isLive.");
			StringBuilder getCmtCntUrl = new StringBuilder(getPropValue(COMMENTOP_URL_PROP));
			getCmtCntUrl.append("?app=");
			getCmtCntUrl.append(super.getApp());
			getCmtCntUrl.append("&islive=true&method=");
			getCmtCntUrl.append(GET_CMT_CNT);
			getCmtCntUrl.append("&iid=");
			// The item id is random, from 0 to 99,999,999; any response that does not throw counts
			// as live, and the body is ignored.
			getCmtCntUrl.append(new Random().nextInt(100000000));
			//echo 测试超时
			httpLiveLongClient.getUrlContent(getCmtCntUrl.toString(), false, CHARSET);
			logger.info(">>>>>>>>>>>>>>>>>>>>Comment Service isLive:true");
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
			// Reports only whether the base class returns a non-null adapter for the pool; an
			// exception also yields false.
			MemcachedClientAdapter cmtCntMc = this.getMemCacheClientAdapter(COMMENT_CNT_MEM_NAME);
			if(null != cmtCntMc)
				return true;
			else
				return false;
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
			return false;
		}
	}
	
	/**
	 * Cache-only lookup with no HTTP fallback: returns 0 on a miss, and -1 if the lookup throws or
	 * the cached value is not a numeric String.
	 */
	public int getCommentTm(int itemId){
		try {
			MemcachedClientAdapter cmtTmMc = this.getMemCacheClientAdapter(COMMENT_CNT_MEM_NAME);
			Object tm = cmtTmMc.get(getItemCommentTmKey(itemId));
			if (null == tm) {
				return 0;
			}
			return Integer.parseInt((String) tm);
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
			return -1;
		}
	}
	
	/**
	 * 根据 itemId 查询评论数量
	 * @param itemId
	 * @return 评论数量,异常返回-1
	 */
	public int getCommentCountByItemId(int itemId){
		
		try {
			MemcachedClientAdapter cmtCntMc = this.getMemCacheClientAdapter(COMMENT_CNT_MEM_NAME);
			// A cache hit must be a numeric String, or the cast or parse throws and -1 is
			// returned; a miss takes its value from getCountViaHttp.
			Object count = cmtCntMc.get(getItemCmtCountKey(itemId));
			if (null == count) {
				return this.getCountViaHttp(itemId);
			} else {
				return Integer.parseInt((String) count);
			}
		} catch (Exception e) {
			logger.error(StrUtils.ex2Str(e));
			return -1;
		}
	}
	
	private int getCountViaHttp(int itemId) {
		// Returns 0 while degraded, which differs from -1 for no HTTP body and -2 for a parse
		// failure.
		if(!isAvailable){
			logger.error("Comment servers loss connection. please wait auto reconnection..... ");
			return 0;
		}
		return this.getValueViaHttp(itemId, GET_CMT_CNT, COUNT_KEY);
	}
	
	private int getValueViaHttp(int itemId, String method, String jsonKey) {
		String jsonVal = null;
		try {
			StringBuilder reqUrl = new StringBuilder(getPropValue(COMMENTOP_URL_PROP));
			reqUrl.append("?app=");
			reqUrl.append(super.getApp());
			reqUrl.append("&method=" + method + "&iid=");
			reqUrl.append(itemId);
			if (logger.isDebugEnabled()) {
				logger.debug("send http request:" + reqUrl.toString());
			}
			try {
				// Only transport failures feed reqFailNum; bad JSON falls to the outer catch and
				// returns -2 without being counted.
				jsonVal = httpCmtLongClient.getUrlContent(reqUrl.toString(), true, CHARSET);
			} catch (Exception e) {
				logger.error(StrUtils.ex2Str(e));
				reqFailNum.incrementAndGet();
			}
			if (null == jsonVal) {
				return -1;
			}
			JSONObject jo = (JSONObject) JSONValue.parse(jsonVal);
			// For example, {"count":12} with jsonKey count yields 12; a missing key becomes the
			// text null, which fails to parse and yields -2.
			return Integer.valueOf(String.valueOf(jo.get(jsonKey)));
		} catch (Throwable e) {
			 logger.error("", e);
		}
		return -2;
	}
	
	public Map<Integer, Integer> getMultiCommentCount(List<Integer> itemIds) {
		
		// Checked before the null check, so while degraded even a null list returns an empty map,
		// and the cache is not read.
		if(!isAvailable){
			logger.error("Comment servers loss connection. please wait auto reconnection..... ");
			return new HashMap<Integer, Integer>();
		}
		
		Map<Integer, Integer> retMap = new HashMap<Integer, Integer>();
		if (null == itemIds) {
			throw new NullPointerException();
		}
		if (itemIds.size() == 0) {
			return retMap;
		}
		try {
			MemcachedClientAdapter cmtCntMc = this.getMemCacheClientAdapter(COMMENT_CNT_MEM_NAME);
			String[] keys = new String[itemIds.size()];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = getItemCmtCountKey(itemIds.get(i));
			}
			Map<String, Object> result = cmtCntMc.getMulti(keys);
			List<Integer> notHitList = new LinkedList<Integer>();
			for (int i = 0; i < itemIds.size(); i++) {
				// keys[i] lines up with itemIds.get(i), so each id is matched to its own cache
				// entry; duplicate ids produce one map entry.
				Object val = result.get(keys[i]);
				if (null == val) {
					notHitList.add(itemIds.get(i));
				} else {
					retMap.put(itemIds.get(i), Integer.valueOf(String.valueOf(val)));
				}
			}
			if (notHitList.size() > 0) {
				// Ids the HTTP call could not resolve are left out of the result, not mapped to an
				// error code.
				retMap.putAll(getMultiCountViaHttp(notHitList, GET_MU_CMT));
			}
		} catch (Throwable e) {
			logger.error("", e);
		}
		return retMap;
	}

	private Map<Integer, Integer> getMultiCountViaHttp(List<Integer> itemIds, String method) {
		Map<Integer, Integer> retMap = new HashMap<Integer, Integer>();
		String jsonVal = null;
		try {
			StringBuilder reqUrl = new StringBuilder(getPropValue(COMMENTOP_URL_PROP));
			reqUrl.append("?app=");
			reqUrl.append(super.getApp());
			reqUrl.append("&method=" + method);
			Map params = new HashMap();
			// The ids go in the parameter map, not the URL, so the debug line below does not show
			// them.
			params.put("ids", listToStr(itemIds, ","));

			if (logger.isDebugEnabled()) {
				logger.debug("send http request:" + reqUrl.toString());
			}
			try {
				jsonVal = httpCmtLongClient.getUrlContent(reqUrl.toString(), false, params, CHARSET);
			} catch (Exception e) {
				logger.error(StrUtils.ex2Str(e));
				reqFailNum.incrementAndGet();
			}

			if (jsonVal != null) {
				JSONObject jo = (JSONObject) JSONValue.parse(jsonVal);
				int count;
				for (Integer itemId : itemIds) {
					// The response is keyed by the id as text; a missing or non-numeric entry
					// throws, so ids after it are dropped while earlier ones are kept.
					count = Integer.valueOf(String.valueOf(jo.get(itemId + "")));
					retMap.put(itemId, count);
				}
			}
		} catch (Throwable e) {
			 logger.error("", e);
		}
		return retMap;
	}
	 
	/**
	 * For example, [1, 2, 3] with "," gives "1,2,3"; a null or empty list gives an empty string.
	 */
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
	
	private static String getItemCmtCountKey(int itemId) {
		return MEMCACHED_KEY_TOTAL_CMT_COUNT + itemId;
	}
	
	private static String getItemCommentTmKey(int itemId) {
		return MEMCACHED_KEY_ITEM_TM + itemId;
	}
}
