/*
 * Stand-in for an Openfire group: its members are the non-administrator usernames that the
 * ofGroupUser table holds for it, as JIDs of the xmpp.domain setting.
 */
package org.jivesoftware.openfire.group;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.database.DbConnectionManager;
import org.jivesoftware.util.JiveGlobals;
import org.xmpp.packet.JID;

public class Group {

	private final String name;

	Group(String name) {
		this.name = name;
	}

	public Collection<JID> getMembers() throws SQLException {
		List<JID> members = new ArrayList<>();
		String domain = JiveGlobals.getProperty("xmpp.domain", "localhost");
		Connection con = null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			con = DbConnectionManager.getConnection();
			pstmt = con.prepareStatement("SELECT username FROM ofGroupUser WHERE groupName = ? AND administrator = 0");
			pstmt.setString(1, name);
			rs = pstmt.executeQuery();
			while (rs.next()) {
				members.add(new JID(rs.getString(1), domain, null));
			}
		} finally {
			DbConnectionManager.closeConnection(rs, pstmt, con);
		}
		return members;
	}
}
