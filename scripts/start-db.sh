#!/usr/bin/env bash
# Starts PostgreSQL on localhost:5432 with a fresh database 'security' (role 'security', password
# 'security'), loaded with the schema and the stand-ins for the Oracle and SQL Server built-ins.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v pg_ctlcluster >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi

version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main
pg_ctlcluster "$version" main status >/dev/null || pg_ctlcluster "$version" main start

as_postgres() { (cd /tmp && runuser -u postgres -- psql -v ON_ERROR_STOP=1 -q "$@"); }
as_postgres -c "drop database if exists security"
as_postgres -c "drop role if exists security"
as_postgres -c "create role security login password 'security'"
as_postgres -c "create database security owner security"

PGPASSWORD=security psql -h localhost -U security -d security -v ON_ERROR_STOP=1 -q \
    -f src/main/sql/schema.sql -f stubs/standin.sql
echo "PostgreSQL is up on localhost:5432 with database security"
