/*
 * Queues an update of the search service's message index as one row of msgIndexUpdate.
 */
package com.weaver.util.subtable.historymsg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.jivesoftware.database.DbConnectionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each call opens its own connection and inserts a single row, with the given values unchanged.
 */
public class MsgIndexUpdateUtil {

	private final static Logger Log = LoggerFactory.getLogger(MsgIndexUpdateUtil.class);

	/**
	 * A SQLException is only logged, never rethrown, so a caller cannot tell whether the index
	 * update was queued.
	 */
	public void updateMsgIndex(String type, String targetId, String data) {
		Connection con = null;
		PreparedStatement pstmt = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("INSERT INTO msgIndexUpdate (type, targetId, data) VALUES (?,?,?)");
			pstmt.setString(1, type);
			pstmt.setString(2, targetId);
			pstmt.setString(3, data);
			pstmt.executeUpdate();
		} catch (SQLException e) {
			Log.error("updateMsgIndex ,type :{} ,targetId :{} ,data :{} ,errMsg:{} ,e :{} ",type,targetId,data,e.getMessage(),e);
		} finally {
			// A null statement or connection is accepted here, so this also runs when
			// getConnection or prepareStatement failed.
			DbConnectionManager.closeConnection(pstmt, con);
		}
	}
}
