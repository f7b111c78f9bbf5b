-- Stand-in for the SDK's servers (tests only): makes Prosody's stanza errors look like the
-- ones the SDK's Smack 3.2.1 client was written against.
-- Smack 3 takes the error code from the legacy code="NNN" attribute of <error/> and builds
-- XMPPException.toString() as "condition(code)" followed by " text" when the error has a
-- <text/>. The client compares that string with "conflict(409)" and "bad-request(400)", so
-- every <error/> sent to a client gets code="NNN" (XEP-0086 mapping) and loses its <text/>.
-- Works as an outgoing "stanzas/out" filter on client sessions (util.filters).
-- Also, like the server the SDK was written for, an in-band registration (XEP-0077) with a
-- missing or empty username or password, or a username that fails nodeprep, is refused with
-- bad-request (400) (Prosody itself would say not-acceptable); the client maps it to -400004.

local st = require "util.stanza";
local filters = require "util.filters";
local nodeprep = require "util.encodings".stringprep.nodeprep;

local xmlns_stanzas = "urn:ietf:params:xml:ns:xmpp-stanzas";

-- XEP-0086: Error Condition Mappings
local codes = {
	["bad-request"] = "400", ["conflict"] = "409", ["feature-not-implemented"] = "501",
	["forbidden"] = "403", ["gone"] = "302", ["internal-server-error"] = "500",
	["item-not-found"] = "404", ["jid-malformed"] = "400", ["not-acceptable"] = "406",
	["not-allowed"] = "405", ["not-authorized"] = "401", ["payment-required"] = "402",
	["recipient-unavailable"] = "404", ["redirect"] = "302", ["registration-required"] = "407",
	["remote-server-not-found"] = "404", ["remote-server-timeout"] = "504",
	["resource-constraint"] = "500", ["service-unavailable"] = "503",
	["subscription-required"] = "407", ["undefined-condition"] = "500",
	["unexpected-request"] = "400",
};

local stanza_names = { iq = true, message = true, presence = true };

local function legacy_error(stanza)
	if not (stanza_names[stanza.name] and stanza.attr.type == "error") then return stanza; end
	local err = stanza:get_child("error");
	if not err or err.attr.code then return stanza; end
	stanza = st.clone(stanza);
	err = stanza:get_child("error");
	for _, tag in ipairs(err.tags) do
		if tag.attr.xmlns == xmlns_stanzas and tag.name ~= "text" and codes[tag.name] then
			err.attr.code = codes[tag.name];
			break;
		end
	end
	err:maptags(function (tag)
		if tag.name == "text" and tag.attr.xmlns == xmlns_stanzas then return nil; end
		return tag;
	end);
	return stanza;
end

local function filter_session(session)
	if session.type and session.type:match("^c2s") then
		filters.add_filter(session, "stanzas/out", legacy_error, 100);
	end
end

function module.load()
	filters.add_filter_hook(filter_session);
end

function module.unload()
	filters.remove_filter_hook(filter_session);
end

module:hook("stanza/iq/jabber:iq:register:query", function (event)
	local session, stanza = event.origin, event.stanza;
	if stanza.attr.type ~= "set" or session.type ~= "c2s_unauthed" then return; end
	local query = stanza.tags[1];
	if query:get_child("remove") then return; end
	local username, password = query:get_child_text("username"), query:get_child_text("password");
	if not username or username == "" or not nodeprep(username, true) or not password or password == "" then
		session.send(st.error_reply(stanza, "modify", "bad-request"));
		return true;
	end
end, 10);
