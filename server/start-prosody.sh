#!/usr/bin/env bash
# Start (or restart) the project's Prosody XMPP server for runs and tests.
#
#   server/start-prosody.sh          (works from any directory, also as root)
#
# - stops the system Prosody started by the Debian package, if any, and a
#   previous instance of ours (found through server/run/prosody.pid);
# - starts Prosody in the background with server/prosody.cfg.lua;
# - waits until 127.0.0.1:5222 accepts connections (at most
#   PROSODY_START_TIMEOUT seconds, default 30); on failure prints the logs and
#   exits non-zero.
#
# All runtime files live in server/run/:
#   prosody.pid     pid of the running server
#   prosody.log     log, level info and above
#   prosody.err     errors only
#   prosody.out     stdout/stderr of the process (startup failures end up here)
#   data/           accounts, rosters, ... (plain files, internal storage)
#
# Environment:
#   PROSODY_BIN            prosody executable (default: prosody on PATH)
#   PROSODY_START_TIMEOUT  seconds to wait for the port (default 30)
#   PROSODY_CLEAN_DATA=1   wipe server/run/data before starting (fresh accounts)
#
# To stop it: kill "$(cat server/run/prosody.pid)"

set -euo pipefail

SERVER_DIR="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd -P)"
CONFIG="$SERVER_DIR/prosody.cfg.lua"
RUN_DIR="$SERVER_DIR/run"
PID_FILE="$RUN_DIR/prosody.pid"
OUT_FILE="$RUN_DIR/prosody.out"
LOG_FILE="$RUN_DIR/prosody.log"
ERR_FILE="$RUN_DIR/prosody.err"
HOST=127.0.0.1
PORT=5222
TIMEOUT="${PROSODY_START_TIMEOUT:-30}"
PROSODY_BIN="${PROSODY_BIN:-$(command -v prosody || echo /usr/bin/prosody)}"

log() { echo "start-prosody: $*" >&2; }

port_open() {
	# Succeeds if a TCP connection to $HOST:$PORT is accepted within 2 s.
	timeout 2 bash -c 'exec 3<>"/dev/tcp/$0/$1"' "$HOST" "$PORT" 2>/dev/null
}

port_free() {
	# Succeeds only if the connection is refused, i.e. nobody listens.
	# (A connection that hangs means something is there, e.g. a full backlog.)
	local rc=0
	timeout 2 bash -c 'exec 3<>"/dev/tcp/$0/$1"' "$HOST" "$PORT" 2>/dev/null || rc=$?
	[ "$rc" -ne 0 ] && [ "$rc" -ne 124 ]
}

is_alive() {
	# Running and not a zombie (an exited child nobody has reaped yet).
	[ -n "${1:-}" ] && kill -0 "$1" 2>/dev/null || return 1
	if [ -r "/proc/$1/stat" ]; then
		local state
		state="$(sed -e 's/^.*) //' "/proc/$1/stat" 2>/dev/null | cut -d' ' -f1)"
		[ "$state" != "Z" ] && [ "$state" != "X" ]
	fi
}

is_prosody() {
	# Guard against killing an unrelated process that reused an old pid.
	local pid="$1"
	[ -r "/proc/$pid/cmdline" ] || return 0   # no procfs: trust the pid file
	tr '\0' ' ' <"/proc/$pid/cmdline" | grep -q prosody
}

stop_pid() {
	# stop_pid PID DESCRIPTION: SIGTERM, wait up to 10 s, then SIGKILL.
	local pid="$1" what="$2" i
	is_alive "$pid" || return 0
	is_prosody "$pid" || { log "pid $pid ($what) is not prosody; leaving it alone"; return 0; }
	log "stopping $what (pid $pid)"
	kill -TERM "$pid" 2>/dev/null || true
	for i in $(seq 1 100); do
		is_alive "$pid" || return 0
		sleep 0.1
	done
	log "$what (pid $pid) did not exit after SIGTERM; sending SIGKILL"
	kill -KILL "$pid" 2>/dev/null || true
	sleep 0.2
}

print_logs() {
	local f
	for f in "$OUT_FILE" "$ERR_FILE" "$LOG_FILE"; do
		if [ -s "$f" ]; then
			echo "----- $f (last 100 lines) -----" >&2
			tail -n 100 "$f" >&2
		fi
	done
}

[ -x "$PROSODY_BIN" ] || { log "prosody not found (looked for '$PROSODY_BIN'); install the 'prosody' package"; exit 1; }
[ -r "$CONFIG" ] || { log "config not found: $CONFIG"; exit 1; }

# --- (a) stop whatever Prosody is running --------------------------------------

# The system instance started by the Debian package.
if command -v service >/dev/null 2>&1; then
	service prosody stop >/dev/null 2>&1 || true
fi
if [ -r /run/prosody/prosody.pid ]; then
	stop_pid "$(cat /run/prosody/prosody.pid 2>/dev/null || true)" "system prosody"
fi

# A previous instance of ours.
if [ -r "$PID_FILE" ]; then
	stop_pid "$(cat "$PID_FILE" 2>/dev/null || true)" "previous project prosody"
	rm -f "$PID_FILE"
fi

# Wait (bounded) for the port to be released.
free_deadline=$(( $(date +%s) + 10 ))
until port_free; do
	[ "$(date +%s)" -ge "$free_deadline" ] && break
	sleep 0.2
done
if ! port_free; then
	log "port $HOST:$PORT is still in use by another process:"
	(ss -ltnp "sport = :$PORT" 2>/dev/null || netstat -ltnp 2>/dev/null | grep ":$PORT ") >&2 || true
	exit 1
fi

# --- (b) runtime directories ----------------------------------------------------

mkdir -p "$RUN_DIR"
if [ "${PROSODY_CLEAN_DATA:-0}" = "1" ]; then
	rm -rf "$RUN_DIR/data"
fi
mkdir -p "$RUN_DIR/data" "$RUN_DIR/certs"
: >"$OUT_FILE"
: >"$ERR_FILE"
: >"$LOG_FILE"

# --- (c) start in the background ------------------------------------------------

# -F: stay in the foreground from Prosody's point of view (no double fork), so
# the process we launch is the server itself; we detach it ourselves.
# Run from the data dir so nothing lands in the caller's cwd.
launch=( "$PROSODY_BIN" -F --config "$CONFIG" )
if command -v setsid >/dev/null 2>&1; then
	launch=( setsid "${launch[@]}" )
fi
(
	cd "$RUN_DIR/data"
	exec nohup "${launch[@]}" </dev/null >>"$OUT_FILE" 2>&1
) &
launcher_pid=$!

# --- (d) wait for the port ------------------------------------------------------

server_pid() {
	if [ -s "$PID_FILE" ]; then cat "$PID_FILE"; else echo "$launcher_pid"; fi
}

fail_startup() {
	log "$1"
	print_logs
	local pid
	pid="$(server_pid)"
	if is_alive "$pid"; then
		stop_pid "$pid" "failed prosody"
	fi
	rm -f "$PID_FILE"
	exit 1
}

# Ready = Prosody logged that c2s is listening, and the port accepts
# connections. (Checking the port alone could be fooled by another process.)
deadline=$(( $(date +%s) + TIMEOUT ))
until grep -q "Activated service 'c2s' on .*:$PORT" "$LOG_FILE" 2>/dev/null && port_open; do
	if grep -q "Failed to open server port $PORT" "$LOG_FILE" "$ERR_FILE" 2>/dev/null; then
		fail_startup "prosody could not listen on port $PORT"
	fi
	if ! is_alive "$(server_pid)" && ! is_alive "$launcher_pid"; then
		fail_startup "prosody exited during startup"
	fi
	if [ "$(date +%s)" -ge "$deadline" ]; then
		fail_startup "prosody did not accept connections on $HOST:$PORT within ${TIMEOUT}s"
	fi
	sleep 0.2
done

# mod_posix writes the pid file; fall back to the pid we launched.
if [ ! -s "$PID_FILE" ]; then
	echo "$launcher_pid" >"$PID_FILE"
fi

log "prosody running (pid $(cat "$PID_FILE")), listening on $HOST:$PORT; logs in $RUN_DIR"
