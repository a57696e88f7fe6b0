#!/usr/bin/env bash
# Starts the program with its stand-ins: creates the tables in the PostgreSQL database of
# conf/host.properties if missing, then starts the SOAP endpoint stand-in on port 8081 and the
# host's start, which runs PopJob every PROTOCOL_OBJECT_PUSHER_INTERVAL seconds.
set -euo pipefail
cd "$(dirname "$0")/.."
export PGHOST=localhost PGUSER=pop PGPASSWORD=pop PGDATABASE=pop
psql -q -v ON_ERROR_STOP=1 -f src/main/resources/de/melsabex/targetlastentrysent.sql
[ -n "$(psql -tAc "SELECT to_regclass('protentry')")" ] || psql -q -v ON_ERROR_STOP=1 -f stubs/protocol-tables.sql
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" standin.SoapEndpoint 8081 &
ENDPOINT=$!
trap 'kill $ENDPOINT' EXIT
java -cp "$CP" -Dhost.settings=conf/host.properties standin.HostStart
