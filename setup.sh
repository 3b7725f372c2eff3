#!/usr/bin/env bash
# Run as root: installs and starts MariaDB and Redis where they are missing or not running, then
# makes the database, its JDBC user and the tables.
set -e
cd "$(dirname "$0")"
if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server redis-server >/dev/null
fi
printf '[mysqld]\nlower_case_table_names=1\n' > /etc/mysql/mariadb.conf.d/99-back-end.cnf
if [ "$(mariadb -NBe 'select @@lower_case_table_names' 2>/dev/null)" != 1 ]; then
	service mariadb restart
fi
redis-cli ping >/dev/null 2>&1 || redis-server --daemonize yes >/dev/null
mariadb -e "CREATE DATABASE IF NOT EXISTS openfire;
	CREATE USER IF NOT EXISTS 'openfire'@'localhost' IDENTIFIED BY 'openfire';
	GRANT ALL ON openfire.* TO 'openfire'@'localhost';"
cat src/main/resources/historymsg.sql stubs/ofGroupUser.sql | mariadb openfire
