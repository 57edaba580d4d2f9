-- mod_smack3_compat: make Prosody 0.12's output digestible for Smack 3.2.1.
--
-- Applied to every stanza sent to a client (c2s) session; s2s is untouched.
--
-- 1. Legacy error codes (XEP-0086). Prosody sends only RFC 6120 conditions:
--      <error type='cancel'><conflict xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error>
--    Smack 3.2.1's XMPPError.getCode() only reads the old "code" attribute
--    and gives -1 without it; the app checks getCode() == 409 for "user name
--    already registered". We add the attribute:
--      <error type='cancel' code='409'><conflict .../></error>
--
-- 2. MUC status code order. Smack 3.2.1's MUCUser keeps only the LAST
--    <status/> of an <x xmlns='http://jabber.org/protocol/muc#user'/>, while
--    Prosody appends status 110 ("this is you") last to self-presences. Smack
--    then never sees 201 (room created: MultiUserChat.create() fails with
--    "Missing acknowledge of room creation"), nor 307/301/303 for the user's
--    own kick/ban/nick change. We move the purely informational codes
--    (110, 100, 170, ...) in front of the others, so the meaningful one is last.

module:set_global();

local filters = require "util.filters";
local st_clone = require "util.stanza".clone;

local stanzas_ns = "urn:ietf:params:xml:ns:xmpp-stanzas";
local muc_user_ns = "http://jabber.org/protocol/muc#user";

local error_codes = {
	["bad-request"] = "400";
	["conflict"] = "409";
	["feature-not-implemented"] = "501";
	["forbidden"] = "403";
	["gone"] = "302";
	["internal-server-error"] = "500";
	["item-not-found"] = "404";
	["jid-malformed"] = "400";
	["not-acceptable"] = "406";
	["not-allowed"] = "405";
	["not-authorized"] = "401";
	["payment-required"] = "402";
	["recipient-unavailable"] = "404";
	["redirect"] = "302";
	["registration-required"] = "407";
	["remote-server-not-found"] = "404";
	["remote-server-timeout"] = "504";
	["resource-constraint"] = "500";
	["service-unavailable"] = "503";
	["subscription-required"] = "407";
	["undefined-condition"] = "500";
	["unexpected-request"] = "400";
};

-- MUC status codes that only describe the room or the presence, and must not
-- hide an event code (201, 210, 301, 303, 307, 321, 322, 332, ...).
local informational_status = {
	["100"] = true; ["101"] = true; ["102"] = true; ["103"] = true;
	["104"] = true; ["110"] = true; ["170"] = true; ["171"] = true;
	["172"] = true; ["173"] = true; ["174"] = true;
};

local function add_error_code(stanza)
	local err = stanza:get_child("error");
	if not err or err.attr.code then
		return stanza;
	end
	for condition in err:childtags(nil, stanzas_ns) do
		local code = error_codes[condition.name];
		if code then
			-- The stanza object may be shared with other recipients; copy it.
			stanza = st_clone(stanza);
			stanza:get_child("error").attr.code = code;
			break;
		end
	end
	return stanza;
end

local function needs_reorder(x)
	local seen_event = false;
	for status in x:childtags("status") do
		if informational_status[status.attr.code] then
			if seen_event then return true; end
		else
			seen_event = true;
		end
	end
	return false;
end

local function reorder_muc_status(stanza)
	local x = stanza:get_child("x", muc_user_ns);
	if not x or not needs_reorder(x) then
		return stanza;
	end
	stanza = st_clone(stanza);
	x = stanza:get_child("x", muc_user_ns);
	local others, info, events = {}, {}, {};
	for i = 1, #x do
		local child = x[i];
		if type(child) == "table" and child.name == "status"
			and (child.attr.xmlns == nil or child.attr.xmlns == muc_user_ns) then
			if informational_status[child.attr.code] then
				info[#info + 1] = child;
			else
				events[#events + 1] = child;
			end
		else
			others[#others + 1] = child;
		end
	end
	for i = #x, 1, -1 do x[i] = nil; end
	x.tags = {};
	for _, list in ipairs({ others, info, events }) do
		for _, child in ipairs(list) do
			x[#x + 1] = child;
			if type(child) == "table" then
				x.tags[#x.tags + 1] = child;
			end
		end
	end
	return stanza;
end

local function outgoing(stanza)
	if type(stanza) ~= "table" or not stanza.name or not stanza.attr then
		return stanza;
	end
	if stanza.attr.type == "error" then
		return add_error_code(stanza);
	elseif stanza.name == "presence" then
		return reorder_muc_status(stanza);
	end
	return stanza;
end

local function filter_session(session)
	-- Client sessions only (type "c2s", "c2s_unauthed", ...), not s2s.
	local session_type = session.type or "";
	if session_type:sub(1, 3) == "c2s" then
		filters.add_filter(session, "stanzas/out", outgoing, -100);
	end
end

filters.add_filter_hook(filter_session);

function module.unload()
	filters.remove_filter_hook(filter_session);
end
