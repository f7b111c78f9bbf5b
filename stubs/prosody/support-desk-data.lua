-- Stand-in for the SDK's servers (tests only): the data the support-desk stand-in serves.
-- Read by modules/mod_support_desk.lua (re-read when this file changes) and by stubs/start.sh,
-- which creates the agent accounts on xmpp.support-desk.example with these passwords.
--   agents:     XMPP accounts of the agents (username -> password, nickname, avatar URL)
--   workgroups: WG = comId .. "_" .. workgroup (the JID WG@workgroup.xmpp.support-desk.example)
--     comid, name  the two halves of WG (name is what transfer-accept-chat2 reports)
--     agents       agent usernames; "online" = one of them has a signed-in session
--     max_chats    visitors one agent serves at once; further visitors get queue-status
--     faq          sections { id (unique over all workgroups), title, items { question, answer } }
--     menu         quick links { label, url } (the client shows at most 3)
--     robot        welcome text, start (question ids offered on joining), questions
--                  { id, question, answer, keywords (for robot-query-answer-bymsg2), next }
--                  ids 01, 02 and 03 belong to the client and must not be used here
return {
	agents = {
		agent1 = { password = "agent1-pass", nickname = "Alice (sales)",
			avatar = "http://upload.support-desk.example/avatars/agent1.png" },
		agent2 = { password = "agent2-pass", nickname = "Bob (sales)",
			avatar = "http://upload.support-desk.example/avatars/agent2.png" },
		agent9 = { password = "agent9-pass", nickname = "Nina (support)",
			avatar = "http://upload.support-desk.example/avatars/agent9.png" },
	},

	workgroups = {
		c1_sales = {
			comid = "c1", name = "sales",
			agents = { "agent1", "agent2" },
			max_chats = 3,
			faq = {
				{ id = "101", title = "Orders", items = {
					{ question = "How do I place an order?", answer = "Add the goods to the cart and press Buy." },
					{ question = "Can I change an order?", answer = "Yes, until it is shipped: open My orders and press Change." },
				} },
				{ id = "102", title = "Payment", items = {
					{ question = "Which cards do you take?", answer = "Visa and MasterCard." },
				} },
			},
			menu = {
				{ label = "Shop", url = "http://www.support-desk.example/shop" },
				{ label = "Orders", url = "http://www.support-desk.example/orders" },
				{ label = "Help", url = "http://www.support-desk.example/help" },
			},
			robot = {
				welcome = "Hello, I am the sales robot. Tap a question or type your own.",
				start = { "11", "12" },
				questions = {
					{ id = "11", question = "How do I pay?", keywords = { "pay", "card" },
						answer = "You can pay by card when you check out.", next = { "13" } },
					{ id = "12", question = "When will my order arrive?", keywords = { "deliver", "arrive", "shipping" },
						answer = "Orders arrive within 3 working days.", next = { "14" } },
					{ id = "13", question = "Is card payment safe?", keywords = { "safe", "secure" },
						answer = "Yes, card data never reaches our servers." },
					{ id = "14", question = "How do I track my order?", keywords = { "track" },
						answer = "Open My orders and tap the tracking number." },
				},
			},
		},

		-- its agent never signs in during the tests: no-agent-available, online-status false
		c1_support = {
			comid = "c1", name = "support",
			agents = { "agent9" },
			max_chats = 3,
			faq = {
				{ id = "201", title = "Coming soon", items = {} },
			},
			menu = {},
			-- no robot: robot-join-chat2 answers welcometext="none"
		},
	},
}
