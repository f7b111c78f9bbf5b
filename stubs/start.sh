#!/bin/bash
# Stand-in for the SDK's servers (tests only): starts the XMPP stand-in (Prosody with
# stubs/prosody/prosody.cfg.lua) and, when present, the HTTP stand-in (stubs/http/server.py),
# in the background, with a fresh data folder ${SUPPORT_DESK_DATA:-/tmp/support-desk}.
# The agent accounts of stubs/prosody/support-desk-data.lua are created first.
# Returns once port 5222 accepts connections (or fails after 30 s). Stop with stubs/stop.sh.
set -e -o pipefail
cd "$(dirname "$0")/.."
export SUPPORT_DESK_DATA="${SUPPORT_DESK_DATA:-/tmp/support-desk}"
D="$SUPPORT_DESK_DATA"
CFG="$PWD/stubs/prosody/prosody.cfg.lua"
DOMAIN=xmpp.support-desk.example

case "$D" in /|/tmp|/tmp/|/root|"$HOME"|"$PWD"|"") echo "refusing data folder '$D'" >&2; exit 1;; esac
bash stubs/stop.sh >/dev/null 2>&1 || true
rm -rf "$D"
mkdir -p "$D/prosody-data"

# Agent accounts (username password per line, from the data file)
lua5.4 -e 'local d = dofile("stubs/prosody/support-desk-data.lua")
	for name, a in pairs(d.agents) do print(name, a.password) end' |
while read -r name password; do
	prosodyctl --config "$CFG" register "$name" "$DOMAIN" "$password" >>"$D/prosodyctl.log" 2>&1
done

prosody --config "$CFG" >"$D/prosody.out" 2>&1 &
echo $! >"$D/prosody.pid"

# HTTP stand-in, written separately as stubs/http/server.py
if [ -f stubs/http/server.py ]; then
	python3 stubs/http/server.py >"$D/http.log" 2>&1 &
	echo $! >"$D/http.pid"
fi

for _ in $(seq 1 60); do
	if (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null &&
		{ [ ! -f "$D/http.pid" ] || (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; }; then
		echo "XMPP stand-in up on 127.0.0.1:5222 (data and logs in $D)"
		exit 0
	fi
	kill -0 "$(cat "$D/prosody.pid")" 2>/dev/null || break
	sleep 0.5
done
echo "XMPP stand-in did not start; see $D/prosody.log and $D/prosody.out" >&2
cat "$D/prosody.out" >&2 || true
exit 1
