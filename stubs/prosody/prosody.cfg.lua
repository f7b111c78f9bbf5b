-- Stand-in for the SDK's XMPP servers (tests only). A Debian Prosody 0.12 serving
-- xmpp.support-desk.example on 127.0.0.1:5222 without TLS, plus the product's own
-- services (workgroup, faq, menu, robot, tag, validate) written as the component
-- module modules/mod_support_desk.lua from the data in support-desk-data.lua.
-- Start: prosody --config stubs/prosody/prosody.cfg.lua   (or stubs/start.sh)
-- Everything Prosody writes goes to $SUPPORT_DESK_DATA (default /tmp/support-desk).

local lfs = require "lfs";
local here = prosody.paths.config or ".";          -- the folder of this file
if not here:match("^/") then here = lfs.currentdir() .. "/" .. here; end
local scratch = os.getenv("SUPPORT_DESK_DATA") or "/tmp/support-desk";
lfs.mkdir(scratch); lfs.mkdir(scratch .. "/prosody-data"); lfs.mkdir(scratch .. "/certs");

plugin_paths = { here .. "/modules", "/usr/lib/prosody/modules" }; -- Debian puts prosody-modules there too
data_path = scratch .. "/prosody-data";
pidfile = scratch .. "/prosody.pid";
certificates = scratch .. "/certs";                  -- stays empty: no TLS
log = { { levels = { min = os.getenv("SUPPORT_DESK_LOGLEVEL") or "info" }, to = "file", filename = scratch .. "/prosody.log" } };
-- daemonize: Prosody 0.12 stays in the foreground unless started with -D (its old option
-- "daemonize = false" only earns a deprecation warning, so it is left out).
run_as_root = true;

interfaces = { "127.0.0.1" };
c2s_interfaces = { "127.0.0.1" };
c2s_ports = { 5222 };
modules_disabled = { "s2s" };                        -- no server-to-server, no HTTP

c2s_require_encryption = false;
s2s_require_encryption = false;
allow_unencrypted_plain_auth = true;
authentication = "internal_plain";
disable_sasl_mechanisms = { "SCRAM-SHA-1", "SCRAM-SHA-1-PLUS", "DIGEST-MD5" }; -- Smack 3 uses PLAIN
allow_registration = true;                           -- XEP-0077 in-band, no password rules

modules_enabled = {
	"roster"; "saslauth"; "disco"; "ping"; "register"; "vcard"; "offline";
	"privacy_lists"; "private"; "version"; "time";
	"legacy_error_codes";                            -- code="NNN" on <error/> for Smack 3
	"admin_shell";                                   -- prosodyctl shell: tests drop a client with c2s:close(jid)
};

support_desk_main_host = "xmpp.support-desk.example";
support_desk_data_file = here .. "/support-desk-data.lua";

VirtualHost "xmpp.support-desk.example"
VirtualHost "im.example"                            -- the simple chat app (005) signs in here

Component "conference.xmpp.support-desk.example" "muc"
	modules_enabled = { "muc_smack3" }                -- Smack 3.2.1 room creation and owner form
	restrict_room_creation = false
	max_history_messages = 50

Component "workgroup.xmpp.support-desk.example" "support_desk"
Component "faq.xmpp.support-desk.example" "support_desk"
Component "menu.xmpp.support-desk.example" "support_desk"
Component "robot.xmpp.support-desk.example" "support_desk"
Component "tag.xmpp.support-desk.example" "support_desk"
Component "validate.xmpp.support-desk.example" "support_desk"
