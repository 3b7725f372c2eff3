/*
 * Small working replacement for the client of the outside WeiSou full-text search server, which
 * cannot be had here: it serves the MSGSEARCH schema and answers from the message tables.
 */
package weaver.fullsearch.interfaces.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.database.DbConnectionManager;

import com.weaver.util.subtable.historymsg.HistoryMsgShardUtil;
import com.weaver.util.subtable.historymsg.SocialHistoryMsgRightShardUtil;

public class MegSearch {

	public static boolean searchValidate(String schemaType) {
		return "MSGSEARCH".equals(schemaType);
	}

	/**
	 * Gives the msgIds in groupId that userid has rights to, dated before endTime, ordered by the
	 * Datetime sort entry ("false" is newest first), as page pageNumber of pageSize, in
	 * {"result": [{"msgId": ...}, ...]}.
	 */
	public static Map<String, Object> search(Map<String, Object> params, Map<String, Object> sort, Map<String, Object> agg) {
		String endTime = (String) params.get("endTime");
		String msgFrom = "historyMsg";
		String rightFrom = "Social_historyMsgRight";
		if (HistoryMsgShardUtil.isShardingEnabled()) {
			msgFrom = union(HistoryMsgShardUtil.getShardTableNamesForTimeRange(null, endTime), "msgId, groupId, dateTime");
			rightFrom = union(SocialHistoryMsgRightShardUtil.getShardTableNamesForTimeRange(null, endTime), "userId, msgId");
		}
		int pageSize = (Integer) params.get("pageSize");
		List<Map<String, Object>> result = new ArrayList<>();
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("SELECT DISTINCT a.msgId, a.dateTime FROM " + msgFrom + " a, " + rightFrom + " b"
					+ " WHERE a.msgId = b.msgId AND a.groupId = ? AND b.userId = ? AND a.dateTime < ?"
					+ " ORDER BY a.dateTime " + ("false".equals(sort.get("Datetime")) ? "DESC" : "ASC") + " LIMIT ?, ?");
			pstmt.setString(1, (String) params.get("groupId"));
			pstmt.setString(2, (String) params.get("userid"));
			pstmt.setString(3, endTime);
			pstmt.setInt(4, ((Integer) params.get("pageNumber") - 1) * pageSize);
			pstmt.setInt(5, pageSize);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				Map<String, Object> hit = new HashMap<>();
				hit.put("msgId", rs.getString(1));
				result.add(hit);
			}
		} catch (SQLException e) {
			throw new IllegalStateException("search failed", e);
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		Map<String, Object> answer = new HashMap<>();
		answer.put("result", result);
		return answer;
	}

	private static String union(List<String> tables, String columns) {
		List<String> selects = new ArrayList<>();
		for (String table : tables) {
			selects.add("SELECT " + columns + " FROM " + table);
		}
		return "(" + String.join(" UNION ALL ", selects) + ")";
	}
}
