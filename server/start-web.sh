#!/usr/bin/env bash
# Start (or restart) the project's stand-in web server for uploads, downloads and the web page
# tab (stubs/webserver/UploadServer.java), like server/start-prosody.sh does for Prosody.
#
#   server/start-web.sh          (works from any directory; port 80 needs root)
#
# - stops a previous instance (found through server/run/web.pid);
# - starts `java stubs/webserver/UploadServer.java server/run/web` in the background, listening
#   on 127.0.0.1:80 (the code's urls name hosts without a port; server/hosts maps them here);
# - waits until it answers GET /music.html (at most WEB_START_TIMEOUT seconds, default 60); on
#   failure prints its output and exits non-zero.
#
# Runtime files: server/run/web.pid, server/run/web.out (output), server/run/web/ (what was
# uploaded; the document root of the upload/ urls).
# To stop it: kill "$(cat server/run/web.pid)"

set -euo pipefail

SERVER_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd -P)"
PROJECT_DIR="$(dirname "$SERVER_DIR")"
SOURCE="$PROJECT_DIR/stubs/webserver/UploadServer.java"
RUN_DIR="$SERVER_DIR/run"
STORE_DIR="$RUN_DIR/web"
PID_FILE="$RUN_DIR/web.pid"
OUT_FILE="$RUN_DIR/web.out"
HOST=127.0.0.1
PORT=80
TIMEOUT="${WEB_START_TIMEOUT:-60}"
JAVA_BIN="${JAVA_BIN:-java}"

log() { echo "start-web: $*" >&2; }

is_alive() {
	[ -n "${1:-}" ] && kill -0 "$1" 2>/dev/null || return 1
	if [ -r "/proc/$1/stat" ]; then
		local state
		state="$(sed -e 's/^.*) //' "/proc/$1/stat" 2>/dev/null | cut -d' ' -f1)"
		[ "$state" != "Z" ] && [ "$state" != "X" ]
	fi
}

is_ours() {
	# Guard against killing an unrelated process that reused an old pid.
	[ -r "/proc/$1/cmdline" ] || return 0
	tr '\0' ' ' <"/proc/$1/cmdline" | grep -q "UploadServer"
}

answers() {
	# Succeeds if GET /music.html on $HOST:$PORT gets a 200 within 2 s.
	timeout 2 bash -c 'exec 3<>"/dev/tcp/$0/$1" && printf "GET /music.html HTTP/1.0\r\nHost: chat.example\r\n\r\n" >&3 && head -n 1 <&3 | grep -q " 200"' "$HOST" "$PORT" 2>/dev/null
}

port_free() {
	local rc=0
	timeout 2 bash -c 'exec 3<>"/dev/tcp/$0/$1"' "$HOST" "$PORT" 2>/dev/null || rc=$?
	[ "$rc" -ne 0 ] && [ "$rc" -ne 124 ]
}

command -v "$JAVA_BIN" >/dev/null 2>&1 || { log "java not found ('$JAVA_BIN')"; exit 1; }
[ -r "$SOURCE" ] || { log "source not found: $SOURCE"; exit 1; }

# --- stop a previous instance of ours --------------------------------------------
if [ -r "$PID_FILE" ]; then
	old="$(cat "$PID_FILE" 2>/dev/null || true)"
	if is_alive "$old" && is_ours "$old"; then
		log "stopping previous web server (pid $old)"
		kill -TERM "$old" 2>/dev/null || true
		for _ in $(seq 1 50); do is_alive "$old" || break; sleep 0.1; done
		is_alive "$old" && kill -KILL "$old" 2>/dev/null || true
	fi
	rm -f "$PID_FILE"
fi
deadline=$(( $(date +%s) + 10 ))
until port_free; do
	if [ "$(date +%s)" -ge "$deadline" ]; then
		log "port $HOST:$PORT is in use by another process:"
		(ss -ltnp "sport = :$PORT" 2>/dev/null || true) >&2
		exit 1
	fi
	sleep 0.2
done

# --- start in the background -----------------------------------------------------
mkdir -p "$STORE_DIR"
: >"$OUT_FILE"
launch=( "$JAVA_BIN" "$SOURCE" "$STORE_DIR" )
if command -v setsid >/dev/null 2>&1; then
	launch=( setsid "${launch[@]}" )
fi
(
	cd "$RUN_DIR"
	exec nohup "${launch[@]}" </dev/null >>"$OUT_FILE" 2>&1
) &
pid=$!
echo "$pid" >"$PID_FILE"

# --- wait until it answers -------------------------------------------------------
deadline=$(( $(date +%s) + TIMEOUT ))
until answers; do
	if ! is_alive "$pid"; then
		log "web server exited during startup:"
		cat "$OUT_FILE" >&2
		rm -f "$PID_FILE"
		exit 1
	fi
	if [ "$(date +%s)" -ge "$deadline" ]; then
		log "web server did not answer on $HOST:$PORT within ${TIMEOUT}s:"
		cat "$OUT_FILE" >&2
		kill -TERM "$pid" 2>/dev/null || true
		rm -f "$PID_FILE"
		exit 1
	fi
	sleep 0.3
done

log "web server running (pid $pid), listening on $HOST:$PORT; storage in $STORE_DIR"
