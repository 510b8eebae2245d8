#!/usr/bin/env bash
# Installs Debian's mariadb-server when it is missing, starts it when it is not running, and
# creates the database and its user (DB_NAME, DB_USER, DB_PASSWORD, as in application.yml).
set -euo pipefail
DB_NAME=${DB_NAME:-quameria}
DB_USER=${DB_USER:-quameria}
DB_PASSWORD=${DB_PASSWORD:-quameria}

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld
    chown mysql:mysql /run/mysqld
    (/usr/sbin/mariadbd --user=mysql >/tmp/mariadbd.log 2>&1 &)
    for _ in $(seq 1 60); do
        mariadb-admin ping >/dev/null 2>&1 && break
        sleep 1
    done
    mariadb-admin ping >/dev/null
fi

mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB_NAME\` CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON \`$DB_NAME\`.* TO '$DB_USER'@'127.0.0.1';
SQL
echo "MariaDB is up with database $DB_NAME"
