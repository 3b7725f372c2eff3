/*
 * Monthly sharding of Social_historyMsgRight, on with the same setting as historyMsg. A msgId is
 * the message's time in epoch milliseconds, so it names the month of its shard.
 */
package com.weaver.util.subtable.historymsg;

import java.text.SimpleDateFormat;
import java.util.List;

public class SocialHistoryMsgRightShardUtil {

	private final static String TABLE_NAME = "Social_historyMsgRight";

	public static String getTableNameByMsgId(String msgId) {
		if (!HistoryMsgShardUtil.isShardingEnabled()) {
			return TABLE_NAME;
		}
		return TABLE_NAME + "_" + new SimpleDateFormat("yyyyMM").format(Long.parseLong(msgId));
	}

	public static List<String> getShardTableNamesForTimeRange(String startTime, String endTime) {
		return HistoryMsgShardUtil.getShardTableNames(TABLE_NAME, startTime, endTime);
	}
}
