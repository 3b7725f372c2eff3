-- Stand-in for the Openfire server's own group membership table, read by Group.getMembers.
CREATE TABLE IF NOT EXISTS ofGroupUser (
	groupName VARCHAR(50) NOT NULL,
	username VARCHAR(100) NOT NULL,
	administrator TINYINT NOT NULL,
	PRIMARY KEY (groupName, username, administrator)
);
