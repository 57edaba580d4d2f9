-- mod_app_commands: the server-side command the app offers its users, as the
-- app's own server had it (Prosody's admin commands are for admins only).
--
-- * "http://jabber.org/protocol/admin#repassword": any user of this host
--   changes their own password (XEP-0050 ad-hoc command with a data form).
--   The app opens it from its drawer ("change password") and from service
--   discovery.
-- * The host's item list (disco#items) names its command list
--   (node "http://jabber.org/protocol/commands"), so service discovery can
--   browse into it.

local adhoc_new = module:require "adhoc".new;
local adhoc_simple = require "util.adhoc".new_simple_form;
local dataforms_new = require "util.dataforms".new;
local usermanager = require "core.usermanager";
local jid_split = require "util.jid".split;

local xmlns_cmd = "http://jabber.org/protocol/commands";

local repassword_layout = dataforms_new {
	title = "Change password";
	instructions = "Enter the new password for your account.";

	{ name = "FORM_TYPE", type = "hidden", value = "http://jabber.org/protocol/admin" };
	{ name = "password", type = "text-private", required = true, label = "New password" };
};

local repassword_handler = adhoc_simple(repassword_layout, function(fields, err, data)
	if err or not fields.password or fields.password == "" then
		return { status = "completed", error = { message = "A new password is required" } };
	end
	-- Prosody closes the user's other sessions; the one that asked stays to get the answer.
	local username, host, resource = jid_split(data.from);
	if host ~= module.host or not usermanager.set_password(username, fields.password, host, resource) then
		return { status = "completed", error = { message = "The password could not be changed" } };
	end
	module:log("info", "%s@%s changed their password", username, host);
	return { status = "completed", info = "Password changed" };
end);

module:provides("adhoc", adhoc_new("Change password", "http://jabber.org/protocol/admin#repassword",
	repassword_handler, "local_user"));

module:hook("host-disco-items", function(event)
	event.reply:tag("item", { jid = module.host, node = xmlns_cmd, name = "Commands" }):up();
end);
