#!/usr/bin/env bash
# Installs (when missing) and starts a real Kerberos KDC (Debian's krb5-kdc, krb5-admin-server) on this machine
# for the driver's SSO connection: realm ASTER.LOCAL, a user principal that maps to the PostgreSQL role of
# stubs/postgres.sh, the queen stand-in's service principal and its keytab, and the JAAS login file.
# Safe to run twice. Settings: KDC_DIR (default /var/lib/aster-kdc), KDC_PORT (default 88),
# SSO_USER / SSO_PASSWORD (default aster / aster).
set -euo pipefail
DIR=${KDC_DIR:-/var/lib/aster-kdc}
PORT=${KDC_PORT:-88}
REALM=ASTER.LOCAL
USER_NAME=${SSO_USER:-aster}
USER_PASS=${SSO_PASSWORD:-aster}
SERVICE=queen/localhost

if ! command -v krb5kdc >/dev/null || ! command -v kadmin.local >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y krb5-kdc krb5-admin-server
fi
mkdir -p "$DIR"
export KRB5_CONFIG=$DIR/krb5.conf KRB5_KDC_PROFILE=$DIR/kdc.conf
cat > "$KRB5_CONFIG" <<CONF
[libdefaults]
    default_realm = $REALM
    dns_lookup_kdc = false
[realms]
    $REALM = {
        kdc = localhost:$PORT
    }
CONF
cat > "$KRB5_KDC_PROFILE" <<CONF
[kdcdefaults]
    kdc_ports = $PORT
    kdc_tcp_ports = $PORT
[realms]
    $REALM = {
        database_name = $DIR/principal
        key_stash_file = $DIR/stash
        acl_file = $DIR/kadm5.acl
    }
CONF
touch "$DIR/kadm5.acl"
[ -f "$DIR/principal" ] || kdb5_util create -s -r "$REALM" -P "$(head -c 24 /dev/urandom | base64)" >/dev/null
kadmin.local -q "getprinc $USER_NAME" 2>/dev/null | grep -q "^Principal:" ||
    kadmin.local -q "addprinc -pw $USER_PASS $USER_NAME" >/dev/null
if ! kadmin.local -q "getprinc $SERVICE" 2>/dev/null | grep -q "^Principal:"; then
    kadmin.local -q "addprinc -randkey $SERVICE" >/dev/null
    rm -f "$DIR/queen.keytab"
fi
[ -f "$DIR/queen.keytab" ] || kadmin.local -q "ktadd -k $DIR/queen.keytab $SERVICE" >/dev/null
cat > "$DIR/jaas.conf" <<CONF
Client {
    com.sun.security.auth.module.Krb5LoginModule required;
};
Queen {
    com.sun.security.auth.module.Krb5LoginModule required
    useKeyTab=true storeKey=true isInitiator=false
    keyTab="$DIR/queen.keytab" principal="$SERVICE@$REALM";
};
CONF
if ! pgrep -x krb5kdc >/dev/null; then
    krb5kdc -P "$DIR/krb5kdc.pid"
fi
echo "KDC for $REALM on localhost:$PORT: user $USER_NAME@$REALM, service $SERVICE@$REALM, keytab $DIR/queen.keytab, JAAS $DIR/jaas.conf"
