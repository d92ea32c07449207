/*
 * Looks up play counts for videos, playlists and albums by id from two memcached pools: "pts"
 * first, then "ptstt" for ids that "pts" lacks. Each public batch method passes its ids and a
 * PtType to getPlayTimes. That method builds one prefixed key per id, does a single multi-get, and
 * hands misses to getPlayTimesViaTT. The single-id methods wrap one id in a list and unwrap the
 * batch result. Cached values are strings, parsed to long and clamped so negatives become zero.
 */
package com.eltevel.digservicenew.client;

import com.eltevel.utils.client.BaseClient;
import com.eltevel.utils.client.MemcachedClientAdapter;
import com.eltevel.utils.db.EnumIntType;
import com.eltevel.utils.lang.StrUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PtsClient extends BaseClient {

    private static final Logger logger = Logger.getLogger(PtsClient.class);

    private static final String PTS_MEM_NAME = "pts";
    private static final String PTS_TT_NAME = "ptstt";

    private static final String MEMCACHED_KEY_ITEM_HIS_PT_ = "item_his_pt_";//视频播放次数
    private static final String MEMCACHED_KEY_PL_HIS_PT_ = "pl_his_pt_";//豆单播放次数
    private static final String MEMCACHED_KEY_ALBUM_HIS_PT_ = "album_his_pt_";//剧集播放次数

    public PtsClient(String addr) {
        super(addr);
    }

    /**
     * Returns true only when adapters for both pools are obtained; a null adapter or any
     * exception, which is logged, yields false.
     */
    public boolean safeCheck() {
        try {
            MemcachedClientAdapter ptsMc = getMemCacheClientAdapter(PTS_MEM_NAME);
            if (null == ptsMc) {
                return false;
            }
            MemcachedClientAdapter ptsttMc = getMemCacheClientAdapter(PTS_TT_NAME);
            if (null != ptsttMc) {
                return true;
            }
            return false;
        } catch (Exception e) {
            logger.error(StrUtils.ex2Str(e));
            return false;
        }
    }

    public long getItemPlayTimes(int itemId) {
        Map<Integer, Long> resultMap = getMultiItemPlayTimes(Arrays.asList(itemId));
        // An empty batch map gives 0; otherwise the value stored under this id is returned.
        return resultMap == null || resultMap.isEmpty() ? 0 : resultMap.get(itemId);
    }

    public Map<Integer, Long> getMultiItemPlayTimes(List<Integer> itemIds) {
        return getPlayTimes(itemIds, PtType._1单视频);
    }

    public long getPlayListPlayTimes(int playListId) {
        Map<Integer, Long> resultMap = getMultiPlayListPlayTimes(Arrays.asList(playListId));
        return resultMap == null || resultMap.isEmpty() ? 0 : resultMap.get(playListId);
    }

    public Map<Integer, Long> getMultiPlayListPlayTimes(List<Integer> playListIds) {
        return getPlayTimes(playListIds, PtType._2豆单);
    }

    public long getAlbumPlayTimes(int albumId) {
        Map<Integer, Long> resultMap = getMultiAlbumPlayTimes(Arrays.asList(albumId));
        return resultMap == null || resultMap.isEmpty() ? 0 : resultMap.get(albumId);
    }

    public Map<Integer, Long> getMultiAlbumPlayTimes(List<Integer> albumIds) {
        return getPlayTimes(albumIds, PtType._3剧集);
    }

    /**
     * A null or empty collection returns an empty map without touching the cache. Ids found in
     * "pts" are inserted in input order, and fallback results are appended after them. Duplicate
     * ids collapse into one map entry.
     */
    private LinkedHashMap<Integer, Long> getPlayTimes(Collection<Integer> IdCollection, PtType ptType) {
        LinkedHashMap<Integer, Long> retMap = new LinkedHashMap<>();
        if (null == IdCollection || IdCollection.size() == 0) {
            return retMap;
        }

        // Copied into a list so that index i lines up with keys[i] in both loops below.
        List<Integer> targetIds = new LinkedList<>(IdCollection);
        String[] keys = new String[targetIds.size()];

        for (int i = 0; i < targetIds.size(); ++i) {
            keys[i] = getHisPtKey(targetIds.get(i), ptType);
        }
        MemcachedClientAdapter mc = getMemCacheClientAdapter(PTS_MEM_NAME);

        List<Integer> notHitList = new LinkedList<>();

        // The keys array holds the type prefix plus the id, for example item 7 becomes
        // "item_his_pt_7".
        Map<String, Object> plays = mc.getMulti(keys);
        for (int i = 0; i < IdCollection.size(); i++) {
            // A key missing from the multi-get result reads as null and is treated as a miss.
            String pt = (String) plays.get(keys[i]);
            Integer targetId = targetIds.get(i);
            if (null == pt) {
                notHitList.add(targetId);
            } else {
                try {
                    // A value like " 42 " parses to 42 and "-5" becomes 0. An unparseable value is
                    // only logged, so that id is left out of the result and is not retried in
                    // "ptstt".
                    long pnum = Long.valueOf(pt.trim());
                    pnum = pnum < 0 ? 0 : pnum;
                    retMap.put(targetId, pnum);
                } catch (Exception e) {
                    logger.error(StrUtils.ex2Str(e));
                }
            }
        }

        //pts中未命中的再从ptstt中取
        if (notHitList.size() > 0) {
            retMap.putAll(getPlayTimesViaTT(notHitList, ptType));
        }

        return retMap;
    }

    /**
     * Ids absent from "ptstt" are mapped to 0, so an id missing from both pools still appears with
     * 0. Any Throwable is logged and the entries gathered so far are returned.
     */
    private Map<Integer, Long> getPlayTimesViaTT(List<Integer> targetIds, PtType ptType) {
        LinkedHashMap<Integer, Long> retMap = new LinkedHashMap<>();
        try {
            String[] keys = new String[targetIds.size()];
            for (int i = 0; i < targetIds.size(); ++i) {
                keys[i] = getHisPtKey(targetIds.get(i), ptType);
            }
            MemcachedClientAdapter ptsttMc = getMemCacheClientAdapter(PTS_TT_NAME);
            Map<String, Object> plays = ptsttMc.getMulti(keys);
            for (int i = 0; i < targetIds.size(); i++) {
                String pt = (String) plays.get(keys[i]);
                Integer targetId = targetIds.get(i);
                if (null == pt) {
                    retMap.put(targetId, 0L);
                } else {
                    try {
                        long pnum = Long.valueOf(pt.trim());
                        pnum = pnum < 0 ? 0 : pnum;
                        retMap.put(targetId, pnum);
                    } catch (Exception e) {
                        logger.error(StrUtils.ex2Str(e));
                    }
                }
            }
        } catch (Throwable e1) {
            logger.error("", e1);
        }
        return retMap;
    }

    /**
     * Maps each type to its key prefix; the default branch falls back to the video prefix.
     */
    private static String getHisPtKey(int targetId, PtType ptType) {
        switch (ptType) {
            case _1单视频:
                return getItemHisPtKey(targetId);
            case _2豆单:
                return getPlayListHisPtKey(targetId);
            case _3剧集:
                return getAlbumHisPtKey(targetId);
            default:
                return getItemHisPtKey(targetId);
        }
    }

    private static String getItemHisPtKey(int iid) {
        return MEMCACHED_KEY_ITEM_HIS_PT_ + iid;
    }

    private static String getPlayListHisPtKey(int lid) {
        return MEMCACHED_KEY_PL_HIS_PT_ + lid;
    }

    private static String getAlbumHisPtKey(int aid) {
        return MEMCACHED_KEY_ALBUM_HIS_PT_ + aid;
    }

    /**
     * Pairs each type with a name and an integer id, exposed through getName and toInt; getNull
     * returns null.
     */
    public enum PtType implements EnumIntType<PtType> {
        _1单视频("item", 1),
        _2豆单("playlist", 2),
        _3剧集("album", 3);

        private final String name;
        private final int id;

        PtType(String name, int id) {
            this.name = name;
            this.id = id;
        }

        public int toInt() {
            return id;
        }

        public boolean is单视频() {
            return this == _1单视频;
        }

        public boolean is豆单() {
            return this == _2豆单;
        }

        public boolean is剧集() {
            return this == _3剧集;
        }

        public String getName() {
            return name;
        }

        @Override
        public PtType getNull() {
            return null;
        }
    }
}
