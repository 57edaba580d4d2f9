-- Prosody 0.12 configuration for local runs and integration tests.
--
-- Start it with server/start-prosody.sh (which runs
-- `prosody -F --config <this file>` in the background).
--
-- Nothing here is tied to a checkout location: every runtime file (pid file,
-- data, logs) goes to the "run" directory next to this file, computed below
-- from the path Prosody loaded this file from. Set PROSODY_RUN_DIR in the
-- environment to put them elsewhere.
--
-- This server is for testing only: no TLS, plain-text passwords,
-- open in-band registration, no server-to-server traffic.

---------- Locations ----------

local function config_dir()
	-- The chunk is loaded with the chunk name "@<path given to --config>".
	local source = debug.getinfo(1, "S").source or "";
	local path = source:match("^@(.*)$") or "prosody.cfg.lua";
	if path:sub(1, 1) ~= "/" then
		path = (os.getenv("PWD") or ".") .. "/" .. path;
	end
	local dir = path:match("^(.*)/[^/]*$") or ".";
	-- Tidy "/./" and trailing "/." from the path
	dir = dir:gsub("/%./", "/"):gsub("/%.$", "");
	return dir;
end

local server_dir = config_dir();

local run_dir = os.getenv("PROSODY_RUN_DIR");
if not run_dir or run_dir == "" then
	run_dir = server_dir .. "/run";
end

-- Project-specific plugins (server/modules/mod_*.lua)
plugin_paths = { server_dir .. "/modules" }

data_path = run_dir .. "/data"
pidfile = run_dir .. "/prosody.pid"
-- No TLS is used; this only keeps certmanager from looking in server/certs.
certificates = run_dir .. "/certs"

log = {
	info = run_dir .. "/prosody.log";   -- info and above
	error = run_dir .. "/prosody.err";  -- errors only
}

---------- Process ----------

-- CI runs as root. mod_posix is not listed below; Prosody loads it by itself
-- on POSIX systems (it writes the pid file). Do not add it to modules_enabled.
run_as_root = true

admins = { }

---------- Network ----------

c2s_ports = { 5222 }
s2s_ports = { }          -- no server-to-server listener
c2s_direct_tls_ports = { }
component_ports = { }
http_ports = { }
https_ports = { }

-- Loopback (IPv4) only: this is a test server, and server/hosts maps every
-- test domain to 127.0.0.1.
c2s_interfaces = { "127.0.0.1" }

---------- Modules ----------

modules_enabled = {
	"roster";
	"saslauth";
	"disco";
	"private";
	"vcard";
	"version";
	"ping";
	"register";
	"adhoc";
	"admin_adhoc";

	-- server/modules/mod_smack3_compat.lua: adds legacy error codes
	-- (code='409', ...) and fixes MUC status order for Smack 3.2.1.
	"smack3_compat";

	-- server/modules/mod_app_commands.lua: the users' change-password
	-- command, listed in service discovery.
	"app_commands";
}

modules_disabled = {
	"tls";          -- never offer STARTTLS (Smack 3.2.1 tests run in the clear)
	"dialback";     -- no s2s
	"http_file_share";
}

---------- Security: none, on purpose ----------

c2s_require_encryption = false
s2s_require_encryption = false
s2s_secure_auth = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"

---------- Registration ----------

allow_registration = true

-- mod_register_limits (0.12): throttling only applies when
-- registration_throttle_max is set, or min_seconds_between_registrations is
-- set (which implies registration_throttle_max = 1). Neither is set here, so
-- there is no throttling at all. As a second guard, loopback addresses are
-- on the allowlist, which is exempt from throttling anyway.
registration_allowlist = { "127.0.0.1", "::1", "::ffff:127.0.0.1" }
allowlist_registration_only = false

---------- Virtual hosts ----------

VirtualHost "chat.example"
VirtualHost "chathost.example"
VirtualHost "chat-server.example"
VirtualHost "chatserver.example"
VirtualHost "chatservice.example"
VirtualHost "chathub.example"
VirtualHost "talk.example"

---------- Group chat (XEP-0045) ----------

Component "conference.chat.example" "muc"
	muc_room_locking = false
	restrict_room_creation = false

Component "conference.chathost.example" "muc"
	muc_room_locking = false
	restrict_room_creation = false

Component "conference.chatservice.example" "muc"
	muc_room_locking = false
	restrict_room_creation = false

Component "conference.chat-server.example" "muc"
	muc_room_locking = false
	restrict_room_creation = false

Component "conference.talk.example" "muc"
	muc_room_locking = false
	restrict_room_creation = false
