-- Tables of the history sharing, MySQL/MariaDB dialect. Monthly shards are made like their base
-- table, e.g. CREATE TABLE historyMsg_202612 LIKE historyMsg.
CREATE TABLE IF NOT EXISTS historyMsg (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	fromUserId VARCHAR(64),
	targetId VARCHAR(64),
	targetType VARCHAR(16),
	GroupId VARCHAR(64),
	classname VARCHAR(64),
	msgContentBak TEXT,
	extra TEXT,
	type VARCHAR(16),
	imageUri VARCHAR(255),
	dateTime DATETIME(3),
	msgid VARCHAR(64),
	msgContent TEXT,
	fullAmount INT,
	updatetime DATETIME(3),
	isdel INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS Social_historyMsgRight (
	userId VARCHAR(64),
	msgId VARCHAR(64),
	isdel INT DEFAULT 0,
	datetime DATETIME(3)
);

CREATE TABLE IF NOT EXISTS msgIndexUpdate (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	type VARCHAR(16),
	targetId VARCHAR(64),
	data TEXT,
	createTime DATETIME(3) DEFAULT CURRENT_TIMESTAMP(3)
);
