/*
 * Integration tests of SeeHistoryMsgUtil.seeHistoryMsg against a running database and Redis. Each
 * test caches a source user's messages in Redis and may store historyMsg and
 * Social_historyMsgRight rows, then shares group g1's history and checks the copied sorted-set
 * entries and rights rows. A message id is its epoch milliseconds, so one number serves as id,
 * Redis score, timestamp, sendTime and dateTime.
 */
package org.jivesoftware.openfire.plugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.database.DbConnectionManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Tuple;

/**
 * Runs seeHistoryMsg against the MariaDB and Redis that setup.sh starts.
 */
class SeeHistoryMsgUtilTest {

	private static final String G = "g1";
	/**
	 * November 15 and December 10, 2026 at local noon fall in different months, so they land in
	 * different shards; offsets of a few milliseconds keep DEC in December.
	 */
	private static final long NOV = time(11, 15), DEC = time(12, 10);

	/**
	 * The no-argument Jedis connects to localhost:6379, the same address RedisPoolMgr uses by
	 * default.
	 */
	private final Jedis jedis = new Jedis();

	private static long time(int month, int day) {
		return LocalDateTime.of(2026, month, day, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	@BeforeEach
	void reset() throws Exception {
		// JiveGlobals reads system properties here, so clearing them turns sharding and the search
		// service off for each test.
		System.clearProperty("subtable.historyMsg");
		System.clearProperty("weisou.enable");
		for (String key : jedis.keys("history:*")) {
			jedis.del(key);
		}
		// Dropping the shards matters because HistoryMsgShardUtil finds shards by listing tables,
		// and leftover ones would be read by later tests.
		sql("DROP TABLE IF EXISTS historyMsg_202611, historyMsg_202612, Social_historyMsgRight_202611, Social_historyMsgRight_202612");
		for (String table : List.of("historyMsg", "Social_historyMsgRight", "msgIndexUpdate", "ofGroupUser")) {
			sql("DELETE FROM " + table);
		}
	}

	@Test
	void mainPrintsTheUserIdOfItsSample() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			// System.out is restored in finally, so a throw cannot leave later output captured.
			SeeHistoryMsgUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("7651", printed.toString().trim());
	}

	@Test
	void sharesTheLastCountCachedMessages() throws Exception {
		cache("1", DEC, DEC + 1, DEC + 2);
		// Three cached messages with count 2 must yield only DEC+1 and DEC+2; "1|a" and "5|b"
		// resolve to the Redis keys of users 1 and 5.
		share(2, "1|a", "", Map.of("5|b", true));
		assertEquals(Map.of("history:msg:" + (DEC + 1), (double) (DEC + 1), "history:msg:" + (DEC + 2), (double) (DEC + 2)), conv("5"));
		assertEquals(2, count("SELECT count(*) FROM Social_historyMsgRight WHERE userId = '5' AND msgId IN (?, ?)", DEC + 1, DEC + 2));
		assertEquals(2, count("SELECT count(*) FROM Social_historyMsgRight"));
	}

	@Test
	void topsUpWithOlderDatabaseMessagesWithoutRedisEntries() throws Exception {
		cache("1", DEC, DEC + 1);
		store("", NOV, "1");
		store("", NOV + 1, "1");
		store("", NOV + 2, "2");
		store("", DEC, "1");
		store("", DEC + 1, "1");
		// Two cached messages with count 4 must be topped up by NOV and NOV+1; NOV+2 is skipped
		// because its right belongs to user 2, and topped-up messages get rights rows but no Redis
		// entry.
		share(4, "1", "", Map.of("5", false));
		assertEquals(Set.of("history:msg:" + DEC, "history:msg:" + (DEC + 1)), conv("5").keySet());
		assertEquals(4, count("SELECT count(*) FROM Social_historyMsgRight WHERE userId = '5' AND msgId IN (?, ?, ?, ?)", DEC, DEC + 1, NOV, NOV + 1));
	}

	@Test
	void anUnreadableOldestSendTimeSkipsTheTopUp() throws Exception {
		cache("1", DEC);
		// This oldest cached hash has a timestamp but no sendTime, and with it the share must
		// write a single rights row for user 5 in all.
		jedis.zadd("history:conv:" + G + ":1", DEC - 1, "history:msg:" + (DEC - 1));
		jedis.hset("history:msg:" + (DEC - 1), "timestamp", String.valueOf(DEC - 1));
		store("", NOV, "1");
		share(5, "1", "", Map.of("5", false));
		assertEquals(1, count("SELECT count(*) FROM Social_historyMsgRight WHERE userId = '5'"));
	}

	@Test
	void onlyFlaggedUsersHaveTheirOldRowsDeleted() throws Exception {
		cache("1", DEC);
		// Run twice: user 5, flagged true, keeps one row; user 6, flagged false, collects a second
		// copy.
		share(5, "1", "", Map.of("5", true, "6", false));
		share(5, "1", "", Map.of("5", true, "6", false));
		assertEquals(1, count("SELECT count(*) FROM Social_historyMsgRight WHERE userId = '5'"));
		assertEquals(2, count("SELECT count(*) FROM Social_historyMsgRight WHERE userId = '6'"));
	}

	@Test
	void theSourceFallsBackFromAdminToOperatorToLastMember() throws Exception {
		cache("2", DEC);
		cache("9", DEC + 1);
		sql("INSERT INTO ofGroupUser VALUES (?, '3|c', 0), (?, '9|d', 0)", G, G);
		// An empty admin falls through to operator 2; the next call, with both null, uses member
		// 9, the last ofGroupUser row.
		share(5, "", "2", Map.of("5", false));
		share(5, null, null, Map.of("6", false));
		assertEquals(Set.of("history:msg:" + DEC), conv("5").keySet());
		assertEquals(Set.of("history:msg:" + (DEC + 1)), conv("6").keySet());

		// A group with no members and no admin or operator must leave no entries and no rights,
		// without throwing.
		SeeHistoryMsgUtil.seeHistoryMsg(5, "noMembers", null, null, Map.of("7", false));
		assertTrue(conv("7").isEmpty());
		assertEquals(0, count("SELECT count(*) FROM Social_historyMsgRight WHERE userId = '7'"));
	}

	@Test
	void shardedRightsLandInTheMonthsTableAndTheTopUpReadsEveryShard() throws Exception {
		System.setProperty("subtable.historyMsg", "true");
		makeShards();
		cache("1", DEC);
		store("_202612", DEC - 1, "1");
		store("_202611", NOV, "1");
		share(5, "1", "", Map.of("5", false));
		assertEquals(2, count("SELECT count(*) FROM Social_historyMsgRight_202612 WHERE userId = '5' AND msgId IN (?, ?)", DEC, DEC - 1));
		assertEquals(1, count("SELECT count(*) FROM Social_historyMsgRight_202611 WHERE userId = '5' AND msgId = ?", NOV));
		assertEquals(0, count("SELECT count(*) FROM Social_historyMsgRight"));
	}

	@Test
	void theSearchServiceTopsUpAndUpdatesHistoryMsg() throws Exception {
		System.setProperty("weisou.enable", "true");
		cache("1", DEC);
		store("", DEC, "1");
		store("", NOV, "1");
		store("", NOV + 1, "1");
		// With count 2 the top-up must pick NOV+1, the newest older message, over NOV, and mark
		// updatetime on exactly the two shared historyMsg rows.
		share(2, "1", "", Map.of("5", false));
		assertEquals(2, count("SELECT count(*) FROM Social_historyMsgRight WHERE userId = '5' AND msgId IN (?, ?)", DEC, NOV + 1));
		assertEquals(2, count("SELECT count(*) FROM historyMsg WHERE updatetime IS NOT NULL AND msgid IN (?, ?)", DEC, NOV + 1));
		assertEquals(1, count("SELECT count(*) FROM historyMsg WHERE updatetime IS NULL"));
	}

	@Test
	void theSearchServiceWithShardingWritesOneIndexRowPerMessage() throws Exception {
		System.setProperty("weisou.enable", "true");
		System.setProperty("subtable.historyMsg", "true");
		makeShards();
		cache("1", DEC);
		store("_202611", NOV, "1");
		share(5, "1", "", Map.of("5", false));
		// The data text is compared exactly, so its key order matters; two rows in all means one
		// per shared message, DEC and NOV.
		assertEquals(1, count("SELECT count(*) FROM msgIndexUpdate WHERE type = '6' AND data = ?", "{\"msgId\":\"" + NOV + "\",\"userId\":\"5\"}"));
		assertEquals(2, count("SELECT count(*) FROM msgIndexUpdate"));
		assertEquals(0, count("SELECT count(*) FROM historyMsg_202611 WHERE updatetime IS NOT NULL"));
	}

	private void share(int count, String admin, String operator, Map<String, Boolean> users) {
		// The Map.of argument is passed as a mutable LinkedHashMap copy rather than as the
		// immutable map.
		SeeHistoryMsgUtil.seeHistoryMsg(count, G, admin, operator, new LinkedHashMap<>(users));
	}

	private void cache(String userId, long... msgIds) {
		for (long msgId : msgIds) {
			jedis.hset("history:msg:" + msgId, Map.of("timestamp", String.valueOf(msgId), "sendTime", String.valueOf(msgId)));
			// Sorting by score equal to msgId keeps each conversation in time order.
			jedis.zadd("history:conv:" + G + ":" + userId, msgId, "history:msg:" + msgId);
		}
	}

	private Map<String, Double> conv(String userId) {
		Map<String, Double> scores = new LinkedHashMap<>();
		for (Tuple tuple : jedis.zrangeWithScores("history:conv:" + G + ":" + userId, 0, -1)) {
			scores.put(tuple.getElement(), tuple.getScore());
		}
		return scores;
	}

	/** Stores a message of the group in historyMsg + suffix, with a rights row of userId. */
	private void store(String suffix, long msgId, String userId) throws Exception {
		// dateTime is built from msgId so the database date matches the id's month and time; the
		// userId of the rights row may differ from the source user.
		sql("INSERT INTO historyMsg" + suffix + " (GroupId, msgid, dateTime) VALUES (?, ?, ?)", G, msgId, new Timestamp(msgId));
		sql("INSERT INTO Social_historyMsgRight" + suffix + " (userId, msgId) VALUES (?, ?)", userId, msgId);
	}

	private void makeShards() throws Exception {
		for (String month : List.of("_202611", "_202612")) {
			// LIKE gives each month the base table's columns, named as base_yyyyMM for
			// HistoryMsgShardUtil to find.
			sql("CREATE TABLE historyMsg" + month + " LIKE historyMsg");
			sql("CREATE TABLE Social_historyMsgRight" + month + " LIKE Social_historyMsgRight");
		}
	}

	private static int count(String query, Object... values) throws Exception {
		try (Connection con = DbConnectionManager.getConnection(); PreparedStatement pstmt = prepare(con, query, values);
				ResultSet rs = pstmt.executeQuery()) {
			rs.next();
			return rs.getInt(1);
		}
	}

	private static void sql(String statement, Object... values) throws Exception {
		try (Connection con = DbConnectionManager.getConnection(); PreparedStatement pstmt = prepare(con, statement, values)) {
			pstmt.executeUpdate();
		}
	}

	private static PreparedStatement prepare(Connection con, String statement, Object... values) throws Exception {
		PreparedStatement pstmt = con.prepareStatement(statement);
		for (int i = 0; i < values.length; i++) {
			// Long values are bound as their decimal text; other values go through setObject
			// unchanged.
			pstmt.setObject(i + 1, values[i] instanceof Long ? values[i].toString() : values[i]);
		}
		return pstmt;
	}
}
