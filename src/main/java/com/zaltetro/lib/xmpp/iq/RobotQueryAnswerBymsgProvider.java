/*
 * Parses a robot answer-by-message reply into a RobotQueryAnswerBymsg: the workgroup name comes
 * from the opening element, then each item child becomes a QuestionItem, in order, until
 * robot-query-answer-bymsg2 closes.
 */
package com.zaltetro.lib.xmpp.iq;

import com.zaltetro.lib.utils.KFLog;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class RobotQueryAnswerBymsgProvider implements IQProvider
{
	public IQ parseIQ(XmlPullParser parser) throws Exception 
    {
		KFLog.d(parser.toString());
		
		RobotQueryAnswerBymsg robot = new RobotQueryAnswerBymsg();
		// Taken before next() is first called, while the parser is still on the opening element.
		robot.setWorkgroupname(parser.getAttributeValue(null, "workgroupname"));
		ArrayList<QuestionItem> items = new ArrayList<QuestionItem>();
		
		boolean done = false;
        while (!done) {
            int eventType = parser.next();
            
            if (eventType == XmlPullParser.START_TAG) {
                if(parser.getName().equals("item")){
                	QuestionItem item = new QuestionItem();
                	item.setQid(parser.getAttributeValue("", "id"));
                	item.setQuestion(parser.getAttributeValue("", "question"));
                	// An item missing id or question still gets added, with that field null; no
                	// items gives an empty list.
                	items.add(item);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Only this closing name ends parsing; closing item tags are ignored.
                if (parser.getName().equals("robot-query-answer-bymsg2")) {
                    done = true;
                }
            }
        }
        robot.setItems(items);
        return robot;
	}	
}
