/*
 * Runs integration tests that set or delete keys in the memcached servers named by
 * conf/digservice.properties, then check what the three clients read back. Clients built in setUp
 * use the shipped configuration unchanged. Tests that need other settings write a changed copy to
 * a temp file through config and build their own clients. API-backed tests pick a free port and
 * aim both API URLs at it through apis. They launch ApiStub as a child JVM only once they want
 * answers, so calls made before that meet a refused connection. Each test seeds every key it
 * reads, since the servers are shared between tests.
 */
package com.eltevel.digservicenew.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The lookups of the three clients against the real memcached pools of the shipped configuration,
 * seeded here with a plain memcached client, and against the API stand-in stubs/ApiStub.java with its
 * data stubs/counts.txt.
 */
public class ClientsTest {

	/**
	 * The path is relative, so the tests must run from the project root; the stub source and its
	 * data file are found the same way.
	 */
	private static final File SHIPPED = new File("conf/digservice.properties");
	/**
	 * Seeding clients are keyed by the servers string rather than by pool name, so pools listing
	 * the same servers share one connection.
	 */
	private static final Map<String, MemcachedClient> seeders = new HashMap<String, MemcachedClient>();

	/**
	 * These are shared by the tests that use the shipped configuration as it is.
	 */
	private static CommentClient comments;
	private static DigBuryClient digs;
	private static PtsClient pts;

	/**
	 * Runs once before all tests; toURI gives a file: URL, which BaseClient's constructor opens
	 * and loads.
	 */
	@BeforeClass
	public static void setUp() {
		comments = new CommentClient(SHIPPED.toURI().toString());
		digs = new DigBuryClient(SHIPPED.toURI().toString());
		pts = new PtsClient(SHIPPED.toURI().toString());
	}

	@Test
	public void playTimesOfOneComeFromPtsThenPtsttElseZero() throws Exception {
		seedItemPlayTimes();
		put("pts", "pl_his_pt_1001", "7");
		// With the pts copy deleted, the album lookup must come from ptstt, where " 9 " is
		// expected to parse as 9 despite its spaces.
		put("pts", "album_his_pt_1001", null);
		put("ptstt", "album_his_pt_1001", " 9 ");
		assertEquals(100, pts.getItemPlayTimes(1001));
		assertEquals(20, pts.getItemPlayTimes(1002));
		assertEquals(0, pts.getItemPlayTimes(1003));
		assertEquals(7, pts.getPlayListPlayTimes(1001));
		assertEquals(9, pts.getAlbumPlayTimes(1001));
	}

	@Test
	public void playTimesOfManyClampNegativesAndSkipUnparsable() throws Exception {
		seedItemPlayTimes();
		put("pts", "item_his_pt_1004", "-5");
		put("pts", "item_his_pt_1005", "many");
		put("pts", "item_his_pt_1006", null);
		put("ptstt", "item_his_pt_1006", "-3");
		// 1004 holds -5 and maps to 0, and 1006 misses pts and finds -3 in ptstt, also 0. 1005
		// holds "many" and is left out of the map, though the single lookup of it gives 0.
		assertEquals(map(1001, 100L, 1002, 20L, 1003, 0L, 1004, 0L, 1006, 0L),
				pts.getMultiItemPlayTimes(Arrays.asList(1001, 1002, 1003, 1004, 1005, 1006)));
		assertEquals(0, pts.getItemPlayTimes(1005));
	}

	@Test
	public void commentTimeIsZeroWhenAbsentAndMinusOneWhenUnparsable() throws Exception {
		// An absent key gives 0, a number gives itself and unparsable text gives -1, unlike play
		// times, where unparsable text gives 0.
		put("newcomment", "item_tm_1001", null);
		assertEquals(0, comments.getCommentTm(1001));
		put("newcomment", "item_tm_1001", "1700000000");
		assertEquals(1700000000, comments.getCommentTm(1001));
		put("newcomment", "item_tm_1001", "soon");
		assertEquals(-1, comments.getCommentTm(1001));
	}

	@Test
	public void digAndBuryMarksTryJuidBeforeUserId() throws Exception {
		put("dig", "dig_j1_1001", "1");
		assertTrue(digs.isDigItem(1001, "u1", "j1"));
		// The juid key holds "0", so the "1" under user id u2 must not win; the result is false.
		put("dig", "dig_j2_1001", "0");
		put("dig", "dig_u2_1001", "1");
		assertFalse(digs.isDigItem(1001, "u2", "j2"));
		// Once the juid key is deleted, the user id key decides; an empty juid, and a null one
		// below, also reach it.
		put("dig", "dig_j3_1001", null);
		put("dig", "dig_u3_1001", "1");
		assertTrue(digs.isDigItem(1001, "u3", "j3"));
		assertTrue(digs.isDigItem(1001, "u3", ""));
		put("dig", "dig_u4_1001", null);
		assertFalse(digs.isDigItem(1001, "u4", null));
		// " 1" counts as marked, so spaces are tolerated; "no" counts as not marked instead of
		// failing.
		put("dig", "bury_u5_1001", " 1");
		assertTrue(digs.isBuryItem(1001, "u5", null));
		put("dig", "bury_u6_1001", "no");
		assertFalse(digs.isBuryItem(1001, "u6", null));
	}

	@Test
	public void countsComeFromTheCacheWhenHit() throws Exception {
		put("newcomment", "tudou_real_item_cnt_1001", "15");
		put("newcomment", "tudou_real_item_cnt_1002", "16");
		put("newcomment", "tudou_real_item_cnt_1003", "lots");
		put("dig", "dig_count_1001", "21");
		put("dig", "dig_count_1002", "22");
		put("dig", "bury_count_1001", "3");
		put("dig", "bury_count_1002", "4");
		put("dig", "item_fav_count_1001", "6");
		assertEquals(15, comments.getCommentCountByItemId(1001));
		// "lots" gives -1 for the single lookup; the multi calls below ask only for the parsable
		// 1001 and 1002.
		assertEquals(-1, comments.getCommentCountByItemId(1003));
		assertEquals(map(1001, 15, 1002, 16), comments.getMultiCommentCount(Arrays.asList(1001, 1002)));
		assertEquals(21, digs.getDigCountByItemId(1001));
		assertEquals(3, digs.getBuryCountByItemId(1001));
		assertEquals(map(1001, 21, 1002, 22), digs.getMultiDigCount(Arrays.asList(1001, 1002)));
		assertEquals(map(1001, 3, 1002, 4), digs.getMultiBuryCount(Arrays.asList(1001, 1002)));
		assertEquals(6, digs.getItemFavByItemId(1001));
	}

	@Test
	public void safeCheckTellsWhetherThePoolsAreConfigured() throws Exception {
		assertTrue(comments.safeCheck());
		assertTrue(digs.safeCheck());
		assertTrue(pts.safeCheck());
		// Removing these three entries leaves only memcached.pts, so every client reports false,
		// PtsClient too, since it also needs ptstt.
		String onlyPts = config("memcached.newcomment", null, "memcached.dig", null, "memcached.ptstt", null);
		assertFalse(new CommentClient(onlyPts).safeCheck());
		assertFalse(new DigBuryClient(onlyPts).safeCheck());
		assertFalse(new PtsClient(onlyPts).safeCheck());
	}

	@Test
	public void missesComeFromTheApis() throws Exception {
		int port = freePort();
		CommentClient comments = new CommentClient(apis(port));
		DigBuryClient digs = new DigBuryClient(apis(port));
		// 7 and 11 are deleted so their lookups miss the cache, while 9 is seeded; the expected
		// maps show the cached 99, 50 and 51 kept over whatever the API holds.
		put("newcomment", "tudou_real_item_cnt_7", null);
		put("newcomment", "tudou_real_item_cnt_9", "99");
		put("newcomment", "tudou_real_item_cnt_11", null);
		put("dig", "dig_count_7", null);
		put("dig", "dig_count_9", "50");
		put("dig", "bury_count_7", null);
		put("dig", "bury_count_9", "51");
		put("dig", "item_fav_count_11", null);
		// The stub starts only after seeding; misses then get the data file's counts, e.g. item 7
		// gives comment 12, dig 30 and bury 4.
		Process stub = startStub(port);
		try {
			assertEquals(12, comments.getCommentCountByItemId(7));
			assertEquals(map(7, 12, 9, 99, 11, 40), comments.getMultiCommentCount(Arrays.asList(7, 9, 11)));
			assertEquals(30, digs.getDigCountByItemId(7));
			assertEquals(4, digs.getBuryCountByItemId(7));
			assertEquals(map(7, 30, 9, 50), digs.getMultiDigCount(Arrays.asList(7, 9)));
			assertEquals(map(7, 4, 9, 51), digs.getMultiBuryCount(Arrays.asList(7, 9)));
			assertEquals(25, digs.getItemFavByItemId(11));
		} finally {
			// Runs in finally so a failed assertion still ends the child JVM.
			stub.destroy();
		}
	}

	@Test
	public void commentApiIsSwitchedOffAfterFailuresAndOnAfterGoodProbes() throws Exception {
		int port = freePort();
		final CommentClient client = new CommentClient(apis(port));
		put("newcomment", "tudou_real_item_cnt_7", null);
		// Only tudou_real_item_cnt_7 is cleared, so both calls for 7 need the API, which stays
		// down until switchesOffAndOn starts it.
		switchesOffAndOn(port, () -> client.getCommentCountByItemId(7), () -> client.getMultiCommentCount(Arrays.asList(7)), 12);
	}

	@Test
	public void digApiIsSwitchedOffAfterFailuresAndOnAfterGoodProbes() throws Exception {
		int port = freePort();
		final DigBuryClient client = new DigBuryClient(apis(port));
		put("dig", "dig_count_7", null);
		switchesOffAndOn(port, () -> client.getDigCountByItemId(7), () -> client.getMultiDigCount(Arrays.asList(7)), 30);
	}

	/**
	 * With nothing on port, a miss fails with -1 until the fallback is switched off, then gives 0 and
	 * the multi call nothing; once the stand-in is up, the miss gives its count again.
	 */
	private static void switchesOffAndOn(int port, IntSupplier miss, Supplier<Map<Integer, Integer>> multiMiss, int count)
			throws Exception {
		// The first miss meets the closed port and gives -1. Polling then waits for the result to
		// turn 0 without fixing how many failures that takes.
		assertEquals(-1, miss.getAsInt());
		assertTrue(poll(() -> miss.getAsInt() == 0));
		// While switched off, the multi call leaves the missing item out instead of mapping it to
		// 0 or -1.
		assertTrue(multiMiss.get().isEmpty());
		Process stub = startStub(port);
		try {
			// This polls instead of making one call, because the client is expected to turn the
			// API back on only after good probes, which can take several calls.
			assertTrue(poll(() -> miss.getAsInt() == count));
		} finally {
			stub.destroy();
		}
	}

	/** Video 1001 in pts (100), 1002 only in ptstt (20), 1003 in neither. */
	private static void seedItemPlayTimes() throws Exception {
		put("pts", "item_his_pt_1001", "100");
		// The pts copy is deleted so that 1002 can be found only through ptstt.
		put("pts", "item_his_pt_1002", null);
		put("ptstt", "item_his_pt_1002", "20");
		put("pts", "item_his_pt_1003", null);
		put("ptstt", "item_his_pt_1003", null);
	}

	/** Calls cond every 10 ms until it holds, for 20 s at most. */
	private static boolean poll(BooleanSupplier cond) throws InterruptedException {
		// The deadline is wall-clock time, and the condition runs at least once. A timeout gives
		// false rather than throwing, so callers wrap the result in assertTrue.
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			if (cond.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	private static int freePort() throws Exception {
		// Port 0 makes the OS pick a free port. The socket closes on return, so the port is
		// unbound and connections to it are refused until startStub runs.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts the API stand-in as the README does and waits until it answers. */
	private static Process startStub(int port) throws Exception {
		// Runs the single-file source launcher of the current JDK on the stub with the port and
		// data file. Output and errors go to target/stub.log, so the target directory must exist
		// or start throws.
		Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ApiStub.java",
				String.valueOf(port), "stubs/counts.txt").redirectErrorStream(true)
				.redirectOutput(new File("target/stub.log")).start();
		// A dig-count request is repeated until it gets a 200; connection errors count as not
		// ready, and after 20 s the test fails.
		assertTrue(poll(() -> {
			try {
				HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/?method=dc&itemId=7").openConnection();
				return c.getResponseCode() == 200;
			} catch (Exception e) {
				return false;
			}
		}));
		return stub;
	}

	/** The shipped configuration with both APIs on 127.0.0.1:port. */
	private static String apis(int port) throws Exception {
		// Both APIs share one port and differ only by path; ApiStub's single context on "/"
		// answers every path.
		return config("api.url.commentApi", "http://127.0.0.1:" + port + "/comment",
				"api.url.digAndBuryApi", "http://127.0.0.1:" + port + "/dig");
	}

	/** Sets key in the servers of the shipped pool, or deletes it when value is null. */
	private static void put(String pool, String key, String value) throws Exception {
		// This always seeds the pools of the shipped file, which also serve clients built from
		// config copies, since those keep its memcached entries unless a test removes them.
		String servers = shipped().getProperty("memcached." + pool);
		MemcachedClient mc = seeders.get(servers);
		if (null == mc) {
			mc = new MemcachedClient(AddrUtil.getAddresses(servers));
			seeders.put(servers, mc);
		}
		// Waiting on each future makes the write finish before the test reads. A set must report
		// success, while a delete's result is not checked, so deleting an absent key passes.
		if (null == value) {
			mc.delete(key).get();
		} else {
			assertTrue(mc.set(key, 0, value).get());
		}
	}

	private static Properties shipped() throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(SHIPPED)) {
			props.load(in);
		}
		return props;
	}

	/** Writes the shipped configuration with the given keys set, or removed where null, and gives its address. */
	private static String config(String... kv) throws Exception {
		Properties props = shipped();
		// kv alternates key and value, and an odd count throws ArrayIndexOutOfBoundsException. For
		// example, config("memcached.dig", null) gives the shipped settings without memcached.dig.
		for (int i = 0; i < kv.length; i += 2) {
			if (null == kv[i + 1]) {
				props.remove(kv[i]);
			} else {
				props.setProperty(kv[i], kv[i + 1]);
			}
		}
		// The temp file is deleted when the JVM exits, and its file: URI is the form BaseClient's
		// constructor opens.
		File f = File.createTempFile("digservice", ".properties");
		f.deleteOnExit();
		try (OutputStream out = new FileOutputStream(f)) {
			props.store(out, null);
		}
		return f.toURI().toString();
	}

	@SuppressWarnings("unchecked")
	private static <V> Map<Integer, V> map(Object... kv) {
		Map<Integer, V> m = new HashMap<Integer, V>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((Integer) kv[i], (V) kv[i + 1]);
		}
		return m;
	}
}
