/*
 * Stand-in for the Openfire server's group manager: a group is only its name, and its members are
 * read from Openfire's ofGroupUser table (see ofGroupUser.sql in this folder).
 */
package org.jivesoftware.openfire.group;

public class GroupManager {

	private static final GroupManager instance = new GroupManager();

	public static GroupManager getInstance() {
		return instance;
	}

	public Group getGroup(String name) {
		return new Group(name);
	}
}
