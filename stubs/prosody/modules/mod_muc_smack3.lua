-- Stand-in for the SDK's servers (tests only): makes Prosody's MUC (XEP-0045) work with the
-- SDK's Smack 3.2.1 room code. Loaded on the conference component.
-- 1. Smack 3.2.1 keeps only the LAST <status/> of a muc#user presence, and MultiUserChat.create()
--    wants it to be 201 ("room created"); Prosody sends 201 then 110. An outgoing filter on client
--    sessions moves 201 to the end.
-- 2. The SDK's reserved-room code fills an owner configuration form with fields of the server it
--    was written for (Smack's Form.setAnswer fails on a field the form lacks). The fields Prosody
--    does not have are added to the form; their submitted values are kept with the room and shown
--    again in the next form; Prosody does not act on them, except that
--    muc#roomconfig_passwordprotectedroom=false makes the room ignore a submitted roomsecret.

local filters = require "util.filters";

local xmlns_muc_user = "http://jabber.org/protocol/muc#user";

local function status_201_last(stanza)
	if stanza.name ~= "presence" then return stanza; end
	local x = stanza:get_child("x", xmlns_muc_user);
	if not x then return stanza; end
	local has_201, last;
	for _, tag in ipairs(x.tags) do
		if tag.name == "status" then
			last = tag.attr.code;
			if last == "201" then has_201 = true; end
		end
	end
	if not has_201 or last == "201" then return stanza; end
	stanza = require "util.stanza".clone(stanza);
	x = stanza:get_child("x", xmlns_muc_user);
	local moved;
	x:maptags(function (tag)
		if tag.name == "status" and tag.attr.code == "201" then moved = tag; return nil; end
		return tag;
	end);
	x:add_child(moved);
	return stanza;
end

local function filter_session(session)
	if session.type and session.type:match("^c2s") then
		filters.add_filter(session, "stanzas/out", status_201_last, 90);
	end
end

function module.load() filters.add_filter_hook(filter_session); end
function module.unload() filters.remove_filter_hook(filter_session); end

-- Extra owner-form fields: name -> { type, label, default }
local extra_fields = {
	{ "muc#roomconfig_enablelogging", "boolean", "Enable logging", false },
	{ "muc#roomconfig_changesubject", "boolean", "Allow occupants to change the subject", false },
	{ "muc#roomconfig_allowinvites", "boolean", "Allow occupants to invite others", true },
	{ "muc#roomconfig_allowvisitorstatus", "boolean", "Allow visitors to send status text", true },
	{ "muc#roomconfig_allowvisitornickchange", "boolean", "Allow visitors to change nickname", true },
	{ "muc#roomconfig_allowvoicerequests", "boolean", "Allow visitors to request voice", true },
	{ "muc#roomconfig_voicerequestmininterval", "text-single", "Minimum interval between voice requests (seconds)", "1800" },
	{ "allow_private_messages", "boolean", "Allow private messages", true },
	{ "allow_query_users", "boolean", "Allow users to query other users", true },
	{ "public_list", "boolean", "Make participants list public", true },
	{ "muc#roomconfig_passwordprotectedroom", "boolean", "Password protected room", false },
};

module:hook("muc-config-form", function (event)
	local present = {};
	for _, field in ipairs(event.form) do if field.name then present[field.name] = true; end end
	local saved = event.room._data.smack3_config or {};
	for _, f in ipairs(extra_fields) do
		local name, ftype, label, default = f[1], f[2], f[3], f[4];
		if not present[name] then
			local value = saved[name];
			if value == nil then value = default; end
			table.insert(event.form, { name = name, type = ftype, label = label, value = value });
		end
	end
end, -100);

module:hook("muc-config-submitted", function (event)
	local saved = event.room._data.smack3_config or {};
	for _, f in ipairs(extra_fields) do
		if event.fields[f[1]] ~= nil then saved[f[1]] = event.fields[f[1]]; end
	end
	event.room._data.smack3_config = saved;
end);

module:hook("muc-config-submitted/muc#roomconfig_roomsecret", function (event)
	if event.fields["muc#roomconfig_passwordprotectedroom"] == false then
		event.room:set_password(nil);
		return true;
	end
end, 10);
