-- Stand-in for the SDK's servers (tests only): the product's own XMPP services, computed from
-- support-desk-data.lua (option support_desk_data_file) and from what clients send.
-- Loaded on the components workgroup., faq., menu., robot., tag. and validate. of
-- xmpp.support-desk.example; the first label of the host picks the service.
--
--   validate.D   <validate appkey/>          -> message <validate><result>false</result>: an app-key
--                                               check is a licence check, so it ALWAYS refuses.
--   faq.D        <faq workgroupname/>        -> one message <faq><id/><content/> per section (id none)
--                <faq-items sectionid/>      -> one message <faq-items><id/><question/><answer/> per item
--   menu.D       <request-menu workgroupname/> -> up to 3 messages <menu><label/><url/><none/>
--   robot.D      robot-join-chat2, robot-query-answer, robot-query-answer-bymsg2 -> IQ results;
--                robot-rate-answer           -> stored (store robot_rates, key WG)
--   tag.D        update-user-tag-FIELD value -> stored for the sender (store user_tags);
--                query-user-tag2 username    -> IQ result <query-user-tag2><item FIELD=../>
--   WG@workgroup.D (WG = a key of workgroups in the data file):
--     online-status  -> message <online-status><result>true|false: true when an agent account of WG
--                       has a signed-in session on xmpp.support-desk.example
--     join-chat-session -> routes the visitor to the least busy online agent of WG:
--                       join-chat-session-response(agent, sessionid) + accept-chat-session(agent,
--                       agentnickname, agentavatar); all agents busy (max_chats, counting visitors
--                       still signed in): queue-status (position, time), the visitor keeps its place
--                       while it repeats the request; no agent online: no-agent-available
--     visitor chat message without a session (e.g. after a restart) -> a session with the agent
--                       the client names in <thread>, if that is an agent of WG; else item-not-found
--     visitor chat message -> relayed to the agent (see below) and acked with
--                       message-ack(agent, msgpacketid = the visitor's <msgid/>)
--     message-ack-agent, msgpreknowback -> relayed to the agent as a normal message carrying the
--                       element (plus visitor="visitor's JID")
--     leave-chat-session / close-chat-session -> ends the session, tells the agent, pushes close-session
--     rate2, rate5 -> stored (store ratings, key WG); leave-message -> stored (store left_messages)
--     XEP-0142 join-queue (data form) / depart-queue -> IQ result + queue-status; agents are told
--     presence to WG -> available when an agent is online, else unavailable
--
-- What an agent (a normal account, e.g. agent1@xmpp.support-desk.example) sees and does:
--   * Visitor messages arrive as <message type="chat" from="WG@workgroup.D" id="SESSIONID"> with
--     <subject>visitor nickname</subject>, <thread>visitor bare JID</thread>, the <body/>, and
--     <visitor xmlns="urn:xmpp:support-desk:stand-in" jid sessionid nickname msgid msgtype event/>.
--     A new session is announced the same way (event="join", body = a short notice).
--   * To answer, send a chat message to WG@workgroup.D. The visitor is the one named in <thread>
--     (visitor bare or full JID, or the session id); without a thread it is the visitor who wrote
--     to this agent last. The visitor gets <message type="chat" from="WG@workgroup.D"
--     id="SESSIONID"><subject>agent</subject><thread>agent</thread><body>..</body>.
--   * A body starting with one of these commands is not relayed as text, it makes the stand-in act:
--       /request-rate      push request-rate(agent) to the visitor
--       /close             push close-session(agent), end the session
--       /quit              push agent-quit(agent), end the session
--       /offline           push agent-offline(agent) (also pushed when the agent's last resource goes)
--       /transfer AGENT    move the session to AGENT (an agent of this or another workgroup), push
--                          transfer-accept-chat2(agentname, agentnickname, agentavatarurl, workgroupname)
--       /preknow           send the visitor <iq type="set"><msgpreknow xmlns=ns:workgroup agentjid/>
--       /system            chat message with <thread>system</thread> and an empty body (names the agent)
--       /sessions          list this agent's sessions (answer only to the agent)
--       /pick [JID]        take a visitor out of the XEP-0142 queue (then invite them to a MUC room)
--     Any other text, including unknown /words, is relayed as the agent's reply.

local st = require "util.stanza";
local jid = require "util.jid";
local id = require "util.id";
local lfs = require "lfs";
local nodeprep = require "util.encodings".stringprep.nodeprep;

local NS_BASE = "http://jabber.org/protocol/";
local NS_WG, NS_VALIDATE, NS_FAQ = NS_BASE .. "workgroup", NS_BASE .. "validate", NS_BASE .. "faq";
local NS_MENU, NS_TAG, NS_ROBOT = NS_BASE .. "menu", NS_BASE .. "tag", NS_BASE .. "robot";
local NS_STANDIN = "urn:xmpp:support-desk:stand-in";
local TAG_FIELDS = { "nickname", "sex", "language", "city", "province", "country", "other", "mobile", "qq", "email" };

local main_host = module:get_option_string("support_desk_main_host", "xmpp.support-desk.example");
local data_file = module:get_option_path("support_desk_data_file", "support-desk-data.lua", "config");
local service = module.host:match("^([^.]+)%.");
local full_sessions = prosody.full_sessions;

-- The data file, read again whenever it changes.
local data, data_mtime = nil, nil;
local function get_data()
	local mtime = lfs.attributes(data_file, "modification");
	if not data or mtime ~= data_mtime then
		local chunk, err = loadfile(data_file, "t", {});
		local ok, d = false, err;
		if chunk then ok, d = pcall(chunk); end
		if ok and type(d) == "table" then
			data, data_mtime = d, mtime;
			data.agents, data.workgroups = data.agents or {}, data.workgroups or {};
		else
			module:log("error", "Cannot load %s: %s", data_file, tostring(d));
		end
	end
	return data or { agents = {}, workgroups = {} };
end

local function workgroup(name) return name and get_data().workgroups[name]; end
local function agent_info(name) return get_data().agents[name] or {}; end
local function wg_jid(wgname) return wgname .. "@" .. module.host; end
local function agent_jid(name) return name .. "@" .. main_host; end

local function is_agent_of(wg, name)
	for _, a in ipairs(wg.agents or {}) do if a == name then return true; end end
	return false;
end

-- signed in = has at least one bound resource on the main host
local function user_sessions(node, host)
	local h = prosody.hosts[host or main_host];
	local u = h and h.sessions and h.sessions[node];
	return u and u.sessions or {};
end
local function agent_online(name) return next(user_sessions(name)) ~= nil; end
local function online_agents(wg)
	local list = {};
	for _, a in ipairs(wg.agents or {}) do if agent_online(a) then list[#list+1] = a; end end
	return list;
end

-- Sends to preferred_full when that session exists, else to every resource of bare, else to
-- bare (offline storage).
local function deliver(stanza, bare, preferred_full)
	if preferred_full and full_sessions[preferred_full] then
		stanza.attr.to = preferred_full;
		return module:send(stanza);
	end
	local node, host = jid.split(bare);
	local resources = user_sessions(node, host);
	if next(resources) then
		for _, s in pairs(resources) do
			local copy = st.clone(stanza);
			copy.attr.to = s.full_jid;
			module:send(copy);
		end
	else
		stanza.attr.to = bare;
		module:send(stanza);
	end
end

-- <message type="normal" from to><NAME xmlns=NS><k>v</k>...</NAME></message>, what the SDK's
-- WorkgroupStatusPacketListener reads.
local function notice(to_full, from, name, ns, fields)
	local m = st.message({ from = from, type = "normal", id = id.medium() }):tag(name, { xmlns = ns });
	for _, kv in ipairs(fields or {}) do m:text_tag(kv[1], kv[2] or ""); end
	deliver(m:up(), jid.bare(to_full), to_full);
end

local function reply_result(stanza, child)
	local r = st.reply(stanza);
	if child then r:add_child(child); end
	module:send(r);
	return true;
end

local function reply_error(stanza, condition, text)
	module:send(st.error_reply(stanza, "cancel", condition, text));
	return true;
end

local function append(store, key, item)
	local list = store:get(key) or {};
	list[#list+1] = item;
	store:set(key, list);
end

local function find_question(robot, qid)
	for _, q in ipairs(robot and robot.questions or {}) do if q.id == qid then return q; end end
end

---------------------------------------------------------------------------------------------
-- validate., faq., menu., robot., tag.
---------------------------------------------------------------------------------------------
local handlers = {};

handlers.validate = {
	validate = function (stanza)
		-- A licence check: the stand-in never accepts any key.
		reply_result(stanza);
		notice(stanza.attr.from, module.host, "validate", NS_VALIDATE, { { "result", "false" } });
		return true;
	end;
};

handlers.faq = {
	faq = function (stanza, q)
		reply_result(stanza);
		local wg = workgroup(q.attr.workgroupname);
		local sections = wg and wg.faq or {};
		for _, s in ipairs(sections) do
			notice(stanza.attr.from, module.host, "faq", NS_FAQ, { { "id", s.id }, { "content", s.title } });
		end
		if #sections == 0 then
			notice(stanza.attr.from, module.host, "faq", NS_FAQ, { { "id", "none" }, { "content", "" } });
		end
		return true;
	end;
	["faq-items"] = function (stanza, q)
		reply_result(stanza);
		local items = {};
		for _, wg in pairs(get_data().workgroups) do
			for _, s in ipairs(wg.faq or {}) do
				if s.id == q.attr.sectionid then items = s.items or {}; end
			end
		end
		for i, item in ipairs(items) do
			notice(stanza.attr.from, module.host, "faq-items", NS_FAQ,
				{ { "id", tostring(i) }, { "question", item.question }, { "answer", item.answer } });
		end
		if #items == 0 then
			notice(stanza.attr.from, module.host, "faq-items", NS_FAQ,
				{ { "id", "none" }, { "question", "" }, { "answer", "" } });
		end
		return true;
	end;
};

handlers.menu = {
	["request-menu"] = function (stanza, q)
		reply_result(stanza);
		local wg = workgroup(q.attr.workgroupname);
		local menu = wg and wg.menu or {};
		for i = 1, math.min(#menu, 3) do
			notice(stanza.attr.from, module.host, "menu", NS_MENU,
				{ { "label", menu[i].label }, { "url", menu[i].url }, { "none", "false" } });
		end
		if #menu == 0 then
			notice(stanza.attr.from, module.host, "menu", NS_MENU, { { "label", "" }, { "url", "" }, { "none", "true" } });
		end
		return true;
	end;
};

local robot_rates = service == "robot" and module:open_store("robot_rates");

local function question_items(el, robot, ids)
	for _, qid in ipairs(ids or {}) do
		local q = find_question(robot, qid);
		if q then el:tag("item", { id = q.id, question = q.question }):up(); end
	end
	return el;
end

handlers.robot = {
	["robot-join-chat2"] = function (stanza, q)
		local wgname = q.attr.workgroupname;
		local wg = workgroup(wgname);
		local robot = wg and wg.robot;
		local el = st.stanza("robot-join-chat2", { xmlns = NS_ROBOT, workgroupname = wgname,
			welcometext = robot and robot.welcome or "none" });
		return reply_result(stanza, question_items(el, robot, robot and robot.start));
	end;
	["robot-query-answer"] = function (stanza, q)
		local wgname, qid = q.attr.workgroupname, q.attr.questionid;
		local wg = workgroup(wgname);
		local question = find_question(wg and wg.robot, qid);
		if not question then return reply_error(stanza, "item-not-found", "No such question"); end
		local el = st.stanza("robot-query-answer", { xmlns = NS_ROBOT, workgroupname = wgname,
			questionid = qid, answertext = question.answer });
		return reply_result(stanza, question_items(el, wg.robot, question.next));
	end;
	["robot-query-answer-bymsg2"] = function (stanza, q)
		local wgname = q.attr.workgroupname;
		local wg = workgroup(wgname);
		local msg = (q.attr.msg or ""):lower();
		local el = st.stanza("robot-query-answer-bymsg2", { xmlns = NS_ROBOT, workgroupname = wgname });
		local found = {};
		if msg:match("%S") then
			for _, question in ipairs(wg and wg.robot and wg.robot.questions or {}) do
				local text = question.question:lower();
				local hit = text:find(msg, 1, true) or msg:find(text, 1, true);
				for _, k in ipairs(question.keywords or {}) do
					if msg:find(k:lower(), 1, true) then hit = true; end
				end
				if hit then found[#found+1] = question.id; end
			end
		end
		return reply_result(stanza, question_items(el, wg and wg.robot, found));
	end;
	["robot-rate-answer"] = function (stanza, q)
		append(robot_rates, q.attr.workgroupname or "", { visitor = jid.bare(stanza.attr.from),
			questionid = q.attr.questionid, rate = q.attr.rate, time = os.time() });
		return reply_result(stanza);
	end;
};

local user_tags = service == "tag" and module:open_store("user_tags");

handlers.tag = {
	["query-user-tag2"] = function (stanza, q)
		local username = q.attr.username;
		if not username or username == "" then username = jid.node(stanza.attr.from); end
		local tags = user_tags:get(nodeprep(username) or username) or {};   -- stored under the prepped name
		local item = {};
		for _, f in ipairs(TAG_FIELDS) do item[f] = tags[f] or ""; end
		local el = st.stanza("query-user-tag2", { xmlns = NS_TAG, username = username }):tag("item", item):up();
		return reply_result(stanza, el);
	end;
};
for _, f in ipairs(TAG_FIELDS) do
	handlers.tag["update-user-tag-" .. f] = function (stanza, q)
		local username = jid.node(stanza.attr.from);
		local tags = user_tags:get(username) or {};
		tags[f] = q.attr.value or "";
		user_tags:set(username, tags);
		return reply_result(stanza);
	end;
end

---------------------------------------------------------------------------------------------
-- workgroup.: routing visitors to agents
---------------------------------------------------------------------------------------------
local sessions = {};      -- sessions[WG][visitor bare JID] = { id, wg, visitor (full), visitor_bare, nickname, agent }
local by_id = {};         -- by_id[session id] = session
local last_visitor = {};  -- last_visitor[agent] = session
local waiting = {};       -- waiting[WG] = { { bare, t } } visitors repeating join-chat-session while agents are busy
local queues = {};        -- queues[WG] = { { full, bare, form } } XEP-0142 queue
local ratings = service == "workgroup" and module:open_store("ratings");
local left_messages = service == "workgroup" and module:open_store("left_messages");

local function to_agent(wgname, agent, body, visitor_el, extra)
	local m = st.message({ from = wg_jid(wgname), type = "chat", id = id.medium() });
	if visitor_el then
		m:text_tag("subject", visitor_el.attr.nickname or ""):text_tag("thread", jid.bare(visitor_el.attr.jid));
	end
	m:text_tag("body", body);
	if visitor_el then m:add_child(visitor_el); end
	if extra then m:add_child(extra); end
	deliver(m, agent_jid(agent));
end

local function visitor_el(sess, event, extra)
	local attr = { xmlns = NS_STANDIN, jid = sess.visitor, sessionid = sess.id,
		nickname = sess.nickname, workgroup = sess.wg, event = event };
	for k, v in pairs(extra or {}) do attr[k] = v; end
	return st.stanza("visitor", attr);
end

-- chats that take an agent's place: sessions whose visitor is still signed in
local function chats_of(agent)
	local n = 0;
	for _, list in pairs(sessions) do
		for _, s in pairs(list) do
			if s.agent == agent and next(user_sessions(jid.split(s.visitor_bare))) then n = n + 1; end
		end
	end
	return n;
end

local function end_session(sess)
	if sessions[sess.wg] then sessions[sess.wg][sess.visitor_bare] = nil; end
	by_id[sess.id] = nil;
	for a, s in pairs(last_visitor) do if s == sess then last_visitor[a] = nil; end end
end

local function new_session(wgname, visitor, nickname, agent)
	local sess = { id = wgname .. "-" .. id.short(), wg = wgname, visitor = visitor,
		visitor_bare = jid.bare(visitor), nickname = nickname or jid.node(visitor), agent = agent };
	sessions[wgname] = sessions[wgname] or {};
	sessions[wgname][sess.visitor_bare] = sess;
	by_id[sess.id] = sess;
	last_visitor[agent] = sess;
	module:log("info", "Session %s: %s -> %s", sess.id, visitor, agent);
	return sess;
end

local function accept_notices(sess)
	local info = agent_info(sess.agent);
	notice(sess.visitor, wg_jid(sess.wg), "join-chat-session-response", NS_WG,
		{ { "agent", sess.agent }, { "sessionid", sess.id } });
	notice(sess.visitor, wg_jid(sess.wg), "accept-chat-session", NS_WG,
		{ { "agent", sess.agent }, { "agentnickname", info.nickname or sess.agent }, { "agentavatar", info.avatar or "" } });
end

-- join-chat-session: an existing session with an online agent is confirmed again; otherwise the
-- visitor waits in line for a free place (max_chats per agent) with an online agent.
local function join_chat_session(stanza, q, wgname, wg)
	reply_result(stanza);
	local visitor, vbare = stanza.attr.from, jid.bare(stanza.attr.from);
	local sess = sessions[wgname] and sessions[wgname][vbare];
	if sess and agent_online(sess.agent) then
		sess.visitor = visitor;
		accept_notices(sess);
		return true;
	elseif sess then
		end_session(sess);
	end
	local online = online_agents(wg);
	if #online == 0 then
		notice(visitor, wg_jid(wgname), "no-agent-available", NS_WG, {});
		return true;
	end
	local now, max = os.time(), wg.max_chats or 5;
	local line, pos = {}, nil;
	for _, w in ipairs(waiting[wgname] or {}) do   -- the client repeats its request every 3 s
		if now - w.t <= 10 then line[#line+1] = w; end
	end
	for i, w in ipairs(line) do if w.bare == vbare then pos = i; w.t = now; end end
	if not pos then line[#line+1] = { bare = vbare, t = now }; pos = #line; end
	waiting[wgname] = line;
	local free, best, best_n = 0, nil, nil;
	for _, a in ipairs(online) do
		local n = chats_of(a);
		if n < max then
			free = free + (max - n);
			if not best or n < best_n then best, best_n = a, n; end
		end
	end
	if best and pos <= free then
		table.remove(line, pos);
		sess = new_session(wgname, visitor, q.attr.subject, best);
		accept_notices(sess);
		to_agent(wgname, best, ("New chat: %s (%s), session %s. Answer in this thread."):format(
			sess.nickname, vbare, sess.id), visitor_el(sess, "join"));
	else
		local position = pos - free;
		notice(visitor, wg_jid(wgname), "queue-status", NS_WG,
			{ { "position", tostring(position) }, { "time", tostring(position * 60) } });
	end
	return true;
end

local function session_of_visitor(stanza, wgname)
	local vbare = jid.bare(stanza.attr.from);
	local sess = by_id[stanza.attr.id or ""];
	if sess and sess.visitor_bare == vbare then return sess; end
	return sessions[wgname] and sessions[wgname][vbare];
end

local function relay_to_agent(stanza, q, wgname)
	local sess = session_of_visitor(stanza, wgname);
	local agent = sess and sess.agent;
	local target = q.attr.agentjid or q.attr.agentname;
	if target and target ~= "" then agent = jid.node(target) or target; end
	if agent then
		local copy = st.clone(q);
		copy.attr.visitor = stanza.attr.from;
		local body = q.name == "msgpreknowback" and ("Visitor is typing: " .. (q.attr.content or ""))
			or ("%s from %s: %s"):format(q.name, stanza.attr.from, q.attr.msgpacketid or "");
		local m = st.message({ from = wg_jid(wgname), type = "normal", id = id.medium() })
			:text_tag("thread", jid.bare(stanza.attr.from)):text_tag("body", body):add_child(copy);
		deliver(m, agent_jid(agent));
	end
	return reply_result(stanza);
end

local function end_by_visitor(stanza, q, wgname)
	reply_result(stanza);
	local sess = session_of_visitor(stanza, wgname);
	if sess then
		end_session(sess);
		to_agent(wgname, sess.agent, ("%s: %s (%s) ended the chat."):format(q.name, sess.nickname, sess.visitor_bare),
			visitor_el(sess, q.name));
		notice(stanza.attr.from, wg_jid(wgname), "close-session", NS_WG, { { "agent", sess.agent } });
	end
	return true;
end

-- XEP-0142
local function queue_positions(wgname)
	for i, w in ipairs(queues[wgname] or {}) do
		notice(w.full, wg_jid(wgname), "queue-status", NS_WG, { { "position", tostring(i) }, { "time", tostring(i * 60) } });
	end
end

local function join_queue(stanza, q, wgname, wg)
	local form = {};
	local x = q:get_child("x", "jabber:x:data");
	for field in (x and x:childtags("field") or function () end) do
		form[field.attr.var or ""] = field:get_child_text("value") or "";
	end
	local queue = queues[wgname] or {};
	queues[wgname] = queue;
	local vbare, pos = jid.bare(stanza.attr.from), nil;
	for i, w in ipairs(queue) do if w.bare == vbare then pos = i; w.full, w.form = stanza.attr.from, form; end end
	if not pos then queue[#queue+1] = { full = stanza.attr.from, bare = vbare, form = form }; pos = #queue; end
	reply_result(stanza);
	notice(stanza.attr.from, wg_jid(wgname), "queue-status", NS_WG, { { "position", tostring(pos) }, { "time", tostring(pos * 60) } });
	local info = st.stanza("queue", { xmlns = NS_STANDIN, jid = stanza.attr.from, position = tostring(pos),
		username = form.username, email = form.email, question = form.question });
	for _, a in ipairs(online_agents(wg)) do
		to_agent(wgname, a, ("Queue: %s waits at position %d (username=%s, email=%s, question=%s). Send /pick, then invite them to a room at conference.%s.")
			:format(vbare, pos, form.username or "", form.email or "", form.question or "", main_host), nil, info);
	end
	return true;
end

local function leave_queue(wgname, vbare)
	local queue = queues[wgname] or {};
	for i, w in ipairs(queue) do
		if w.bare == vbare then table.remove(queue, i); queue_positions(wgname); return w; end
	end
end

local wg_handlers = {
	["online-status"] = function (stanza, q, wgname, wg)
		reply_result(stanza);
		notice(stanza.attr.from, wg_jid(wgname), "online-status", NS_WG,
			{ { "result", #online_agents(wg) > 0 and "true" or "false" } });
		return true;
	end;
	["join-chat-session"] = join_chat_session;
	["message-ack-agent"] = relay_to_agent;
	["msgpreknowback"] = relay_to_agent;
	["leave-chat-session"] = end_by_visitor;
	["close-chat-session"] = end_by_visitor;
	["rate2"] = function (stanza, q, wgname)
		append(ratings, wgname, { kind = "rate2", visitor = jid.bare(stanza.attr.from), sessionid = stanza.attr.id,
			agent = q.attr.jid, rate = q.attr.rate, comment = q.attr.comment, time = os.time() });
		return reply_result(stanza);
	end;
	["rate5"] = function (stanza, q, wgname)
		append(ratings, wgname, { kind = "rate5", visitor = jid.bare(stanza.attr.from), sessionid = q.attr.sessionid,
			nickname = q.attr.nickname, agent = q.attr.agentname, rate = q.attr.rate, comment = q.attr.comment, time = os.time() });
		return reply_result(stanza);
	end;
	["leave-message"] = function (stanza, q, wgname)
		append(left_messages, wgname, { visitor = jid.bare(stanza.attr.from), mobile = q.attr.mobile,
			content = q.attr.content, reply = q.attr.reply, time = os.time() });
		return reply_result(stanza);
	end;
	["join-queue"] = join_queue;
	["depart-queue"] = function (stanza, q, wgname)
		leave_queue(wgname, jid.bare(stanza.attr.from));
		return reply_result(stanza);
	end;
};

-- Messages from agents to WG@workgroup.D
local function agent_command(wgname, agent, sess, cmd, arg)
	local function tell(text) to_agent(wgname, agent, "[stand-in] " .. text); end
	if cmd == "sessions" then
		local lines = {};
		for _, list in pairs(sessions) do
			for _, s in pairs(list) do
				if s.agent == agent then lines[#lines+1] = ("%s %s %s"):format(s.id, s.wg, s.visitor); end
			end
		end
		tell(#lines > 0 and table.concat(lines, "\n") or "no sessions");
		return true;
	elseif cmd == "pick" then
		local queue = queues[wgname] or {};
		local w = queue[1];
		if arg ~= "" then w = nil; for _, x in ipairs(queue) do if x.bare == jid.bare(arg) then w = x; end end end
		if not w then tell("nobody in the queue of " .. wgname); return true; end
		leave_queue(wgname, w.bare);
		tell(("picked %s; invite them to a room at conference.%s"):format(w.full, main_host));
		return true;
	end
	local pushes = { ["request-rate"] = "request-rate", close = "close-session", quit = "agent-quit", offline = "agent-offline" };
	if not (pushes[cmd] or cmd == "transfer" or cmd == "preknow" or cmd == "system") then return false; end
	if not sess then tell("no visitor: name one in <thread> (JID or session id)"); return true; end
	local from = wg_jid(sess.wg);
	if pushes[cmd] then
		notice(sess.visitor, from, pushes[cmd], NS_WG, { { "agent", agent } });
		if cmd == "close" or cmd == "quit" then end_session(sess); end
	elseif cmd == "transfer" then
		local target, target_wg = arg, nil;
		if is_agent_of(workgroup(sess.wg), target) then target_wg = sess.wg; end
		for name, wg in pairs(get_data().workgroups) do
			if not target_wg and is_agent_of(wg, target) then target_wg = name; end
		end
		if not target_wg then tell("unknown agent " .. target); return true; end
		local info, twg = agent_info(target), workgroup(target_wg);
		notice(sess.visitor, from, "transfer-accept-chat2", NS_WG, { { "agentname", target },
			{ "agentnickname", info.nickname or target }, { "agentavatarurl", info.avatar or "" },
			{ "workgroupname", twg.name or target_wg:match("^[^_]*_(.*)$") or target_wg } });
		end_session(sess);
		sess.agent, sess.wg = target, target_wg;
		sessions[target_wg] = sessions[target_wg] or {};
		sessions[target_wg][sess.visitor_bare] = sess;
		by_id[sess.id], last_visitor[target] = sess, sess;
		to_agent(target_wg, target, ("Transferred to you by %s: %s (%s), session %s."):format(agent,
			sess.nickname, sess.visitor_bare, sess.id), visitor_el(sess, "transfer"));
	elseif cmd == "preknow" then
		if not full_sessions[sess.visitor] then tell(sess.visitor .. " is not online"); return true; end
		module:send(st.iq({ type = "set", from = from, to = sess.visitor, id = id.medium() })
			:tag("msgpreknow", { xmlns = NS_WG, agentjid = agent_jid(agent) }));
	elseif cmd == "system" then
		deliver(st.message({ from = from, type = "chat", id = sess.id }):text_tag("subject", agent)
			:text_tag("thread", "system"):text_tag("body", ""), sess.visitor_bare, sess.visitor);
	end
	return true;
end

local function agent_message(stanza, wgname, agent)
	local body = stanza:get_child_text("body");
	if not body then return true; end
	local thread = stanza:get_child_text("thread");
	local sess;
	if thread and thread ~= "" then
		sess = by_id[thread] or (sessions[wgname] and sessions[wgname][jid.bare(thread)]);
	else
		sess = last_visitor[agent];
		if sess and sess.wg ~= wgname then sess = nil; end
	end
	if sess and sess.agent ~= agent then sess = nil; end
	local cmd, arg = body:match("^/([%w%-]+)%s*(.-)%s*$");
	if cmd and agent_command(wgname, agent, sess, cmd, arg) then return true; end
	if not sess then
		to_agent(wgname, agent, "[stand-in] no visitor: name one in <thread> (JID or session id)");
		return true;
	end
	last_visitor[agent] = sess;
	deliver(st.message({ from = wg_jid(sess.wg), type = "chat", id = sess.id }):text_tag("subject", agent)
		:text_tag("thread", agent):text_tag("body", body), sess.visitor_bare, sess.visitor);
	return true;
end

local function visitor_message(stanza, wgname, wg)
	local body = stanza:get_child_text("body");
	if not body then return true; end
	local sess = session_of_visitor(stanza, wgname);
	if not sess then
		-- no routed session (e.g. the stand-in restarted): the agent the client names in <thread>
		local named = stanza:get_child_text("thread") or stanza:get_child_text("msgagent") or "";
		named = jid.node(named) or named;
		if not is_agent_of(wg, named) then
			module:send(st.error_reply(stanza, "cancel", "item-not-found", "No chat session"));
			return true;
		end
		sess = new_session(wgname, stanza.attr.from, stanza:get_child_text("subject"), named);
	end
	sess.visitor = stanza.attr.from;
	local msgid = stanza:get_child_text("msgid");
	to_agent(wgname, sess.agent, body, visitor_el(sess, "message", { msgid = msgid,
		msgtype = stanza:get_child_text("msgtype"), msgtimestamp = stanza:get_child_text("msgtimestamp") }));
	last_visitor[sess.agent] = sess;
	if msgid then
		notice(stanza.attr.from, wg_jid(wgname), "message-ack", NS_WG, { { "agent", sess.agent }, { "msgpacketid", msgid } });
	end
	return true;
end

---------------------------------------------------------------------------------------------
-- event wiring
---------------------------------------------------------------------------------------------
local function on_iq(event)
	local stanza = event.stanza;
	if stanza.attr.type ~= "get" and stanza.attr.type ~= "set" then return true; end -- results, errors
	local q = stanza.tags[1];
	if not q then return; end
	if service == "workgroup" then
		local wgname = jid.node(stanza.attr.to);
		local wg = workgroup(wgname);
		local h = q.attr.xmlns == NS_WG and wg_handlers[q.name];
		if not h then return; end                          -- service-unavailable
		if not wg then return reply_error(stanza, "item-not-found", "No such workgroup"); end
		return h(stanza, q, wgname, wg);
	end
	local h = handlers[service] and handlers[service][q.name];
	if not h then return; end
	return h(stanza, q);
end

local function on_message(event)
	local stanza = event.stanza;
	local t = stanza.attr.type;
	if service ~= "workgroup" or t == "error" or t == "groupchat" or t == "headline" then return true; end
	local wgname = jid.node(stanza.attr.to);
	local wg = workgroup(wgname);
	if not wg then
		module:send(st.error_reply(stanza, "cancel", "item-not-found", "No such workgroup"));
		return true;
	end
	local node, host = jid.split(stanza.attr.from);
	if host == main_host and is_agent_of(wg, node) then return agent_message(stanza, wgname, node); end
	return visitor_message(stanza, wgname, wg);
end

module:hook("iq/bare", on_iq);
module:hook("iq/host", on_iq);
module:hook("message/bare", on_message);
module:hook("message/host", on_message);

if service == "workgroup" then
	module:hook("presence/bare", function (event)
		local stanza = event.stanza;
		local t = stanza.attr.type;
		if t == nil or t == "probe" then
			local wg = workgroup(jid.node(stanza.attr.to));
			local available = wg and #online_agents(wg) > 0;
			module:send(st.presence({ from = stanza.attr.to, to = stanza.attr.from,
				type = (not available) and "unavailable" or nil }));
		end
		return true;
	end);

	-- The agent's last resource went away: tell their visitors (agent-offline).
	local function on_unbind(event)
		local agent = event.session.username;
		if agent_online(agent) then return; end
		for _, list in pairs(sessions) do
			for _, s in pairs(list) do
				if s.agent == agent then notice(s.visitor, wg_jid(s.wg), "agent-offline", NS_WG, { { "agent", agent } }); end
			end
		end
	end
	local function attach(host)
		if host == main_host then module:context(main_host):hook("resource-unbind", on_unbind); end
	end
	if prosody.hosts[main_host] and prosody.hosts[main_host].events then attach(main_host);
	else module:hook_global("host-activated", attach); end
end

module:log("info", "support-desk stand-in (%s) serving data from %s", service or "?", data_file);
