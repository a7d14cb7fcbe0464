#!/usr/bin/env bash
# Installs (when missing) and starts Debian's PostgreSQL, the real database behind the queen stand-in,
# and creates the role and database that the runs and tests use. Safe to run twice.
# Settings: PGUSER_ASTER / PGPASSWORD_ASTER / PGDATABASE_ASTER (default aster / aster / aster).
set -euo pipefail
ROLE=${PGUSER_ASTER:-aster}
PASS=${PGPASSWORD_ASTER:-aster}
DB=${PGDATABASE_ASTER:-aster}

if ! command -v pg_ctlcluster >/dev/null || [ -z "$(ls /usr/lib/postgresql 2>/dev/null)" ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
VERSION=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
if ! pg_lsclusters -h | awk '{print $1" "$2}' | grep -q "^$VERSION main$"; then
    pg_createcluster "$VERSION" main
fi
if ! pg_lsclusters -h | awk '$1=="'"$VERSION"'" && $2=="main" {print $4}' | grep -q online; then
    pg_ctlcluster "$VERSION" main start
fi
for i in $(seq 1 30); do
    su postgres -c "psql -qAt -c 'select 1'" >/dev/null 2>&1 && break
    sleep 1
done
su postgres -c "psql -qAt -c \"select 1 from pg_roles where rolname='$ROLE'\"" | grep -q 1 ||
    su postgres -c "psql -q -c \"create role $ROLE login superuser password '$PASS'\""
su postgres -c "psql -qAt -c \"select 1 from pg_database where datname='$DB'\"" | grep -q 1 ||
    su postgres -c "createdb -O $ROLE $DB"
echo "PostgreSQL $VERSION on port $(pg_lsclusters -h | awk '$2=="main" {print $3}'): role $ROLE, database $DB"
