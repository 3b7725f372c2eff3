/*
 * Monthly sharding of historyMsg, on when the setting subtable.historyMsg is true. A shard is the
 * base table name, "_" and the month as yyyyMM (historyMsg_202612), made like the base table by
 * whoever runs the database.
 */
package com.weaver.util.subtable.historymsg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.JiveGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryMsgShardUtil {

	private final static Logger Log = LoggerFactory.getLogger(HistoryMsgShardUtil.class);

	public static boolean isShardingEnabled() {
		return JiveGlobals.getBooleanProperty("subtable.historyMsg", false);
	}

	/**
	 * Gives the existing historyMsg shards for the months from startTime to endTime, oldest first;
	 * the times are "yyyy-MM-dd HH:mm:ss.SSS", and null leaves that end open.
	 */
	public static List<String> getShardTableNamesForTimeRange(String startTime, String endTime) {
		return getShardTableNames("historyMsg", startTime, endTime);
	}

	/**
	 * Only tables that exist are given, since the range may reach far past the last month made.
	 */
	static List<String> getShardTableNames(String baseName, String startTime, String endTime) {
		String startMonth = startTime == null ? "000000" : startTime.substring(0, 7).replace("-", "");
		String endMonth = endTime == null ? "999999" : endTime.substring(0, 7).replace("-", "");
		Pattern shardName = Pattern.compile(Pattern.quote(baseName) + "_(\\d{6})", Pattern.CASE_INSENSITIVE);
		TreeMap<String, String> shards = new TreeMap<>();
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("select table_name from information_schema.tables where table_schema = database() and table_name like ?");
			pstmt.setString(1, baseName + "%");
			rs = pstmt.executeQuery();
			while (rs.next()) {
				String tableName = rs.getString(1);
				Matcher m = shardName.matcher(tableName);
				if (m.matches() && m.group(1).compareTo(startMonth) >= 0 && m.group(1).compareTo(endMonth) <= 0) {
					shards.put(m.group(1), tableName);
				}
			}
		} catch (SQLException e) {
			Log.error("getShardTableNames ,error :{} ,e :{} ,baseName :{} ,startTime :{} ,endTime :{} ",e.getMessage(),e,baseName,startTime,endTime);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return new ArrayList<>(shards.values());
	}
}
