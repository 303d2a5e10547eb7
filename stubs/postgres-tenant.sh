#!/usr/bin/env bash
# Not a stand-in: makes, in Debian's PostgreSQL (the real server, run locally), the database,
# the server's login (planaDBUser/planaDBPassword) and a tenant's schema, user and password
# (the tenant's settings dk.jalrolix.dispatch.database.schema/.user/.password). Idempotent.
#
# usage: bash stubs/postgres-tenant.sh DATABASE DBUSER DBPASSWORD SCHEMA TENANTUSER TENANTPASSWORD
#   e.g. bash stubs/postgres-tenant.sh plana plana plana-secret tenant1 tenant1 tenant1-secret
# then: -DplanaDBType=POSTGRES -DplanaDBUrl=jdbc:postgresql://127.0.0.1:5432/plana
#       -DplanaDBUser=plana -DplanaDBPassword=plana-secret
#       -Dt1.dk.jalrolix.dispatch.database.schema=tenant1
#       -Dt1.dk.jalrolix.dispatch.database.user=tenant1
#       -Dt1.dk.jalrolix.dispatch.database.password=tenant1-secret
# Runs psql as the postgres superuser (runuser as root, else sudo), or as $PGUSER when that is set.
set -euo pipefail
[ $# -eq 6 ] || { sed -n 6,8p "$0"; exit 2; }
db=$1 dbuser=$2 dbpass=$3 schema=$4 tuser=$5 tpass=$6
if [ -n "${PGUSER:-}" ]; then psql=(psql); elif [ "$(id -u)" = 0 ]; then psql=(runuser -u postgres -- psql); else psql=(sudo -u postgres psql); fi
run() { "${psql[@]}" -X -q -v ON_ERROR_STOP=1 "$@"; }
run -d postgres -v db="$db" -v dbuser="$dbuser" -v dbpass="$dbpass" -v tuser="$tuser" -v tpass="$tpass" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN', :'dbuser') WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'dbuser') \gexec
SELECT format('ALTER ROLE %I LOGIN PASSWORD %L', :'dbuser', :'dbpass') \gexec
SELECT format('CREATE ROLE %I LOGIN', :'tuser') WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'tuser') \gexec
SELECT format('ALTER ROLE %I LOGIN PASSWORD %L', :'tuser', :'tpass') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'dbuser') WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL
run -d "$db" -v dbuser="$dbuser" -v schema="$schema" -v tuser="$tuser" <<'SQL'
SET client_min_messages = warning;
SELECT format('CREATE SCHEMA IF NOT EXISTS %I AUTHORIZATION %I', :'schema', :'tuser') \gexec
SELECT format('GRANT USAGE ON SCHEMA %I TO %I', :'schema', :'dbuser') \gexec
-- the tenant user creates the tables and sequences (SQLTableConfigurator), the server's login uses them
SELECT format('GRANT SELECT, INSERT, UPDATE, DELETE ON ALL TABLES IN SCHEMA %I TO %I', :'schema', :'dbuser') \gexec
SELECT format('ALTER DEFAULT PRIVILEGES FOR ROLE %I IN SCHEMA %I GRANT SELECT, INSERT, UPDATE, DELETE ON TABLES TO %I', :'tuser', :'schema', :'dbuser') \gexec
SELECT format('GRANT USAGE, SELECT, UPDATE ON ALL SEQUENCES IN SCHEMA %I TO %I', :'schema', :'dbuser') \gexec
SELECT format('ALTER DEFAULT PRIVILEGES FOR ROLE %I IN SCHEMA %I GRANT USAGE, SELECT, UPDATE ON SEQUENCES TO %I', :'tuser', :'schema', :'dbuser') \gexec
SELECT format('ALTER ROLE %I IN DATABASE %I SET search_path TO %I', :'tuser', current_database(), :'schema') \gexec
SQL
echo "PostgreSQL: database $db, login $dbuser, schema $schema owned by $tuser"
