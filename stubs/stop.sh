#!/bin/bash
# Stand-in for the SDK's servers (tests only): stops what stubs/start.sh started (the pids it
# saved in ${SUPPORT_DESK_DATA:-/tmp/support-desk}). The data folder stays for inspection.
D="${SUPPORT_DESK_DATA:-/tmp/support-desk}"
for name in http prosody; do
	f="$D/$name.pid"
	[ -f "$f" ] || continue
	pid="$(cat "$f")"
	if [ -n "$pid" ] && kill "$pid" 2>/dev/null; then
		for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
		kill -9 "$pid" 2>/dev/null || true
	fi
	rm -f "$f"
done
exit 0
