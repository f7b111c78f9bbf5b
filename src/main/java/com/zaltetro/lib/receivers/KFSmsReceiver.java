/*
 * Decodes the PDUs of an incoming SMS broadcast and joins their message bodies per sender address
 * into a map.
 */
package com.zaltetro.lib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;

import java.util.HashMap;
import java.util.Map;

public class KFSmsReceiver extends BroadcastReceiver {
	public void onReceive(final Context context, Intent intent) {
		
		getSmsBodiesByAddress(intent);
		
	}
	
	
	/**
	 * Returns null when the intent has no extras, no "pdus" key or a null PDU array; otherwise it
	 * returns a raw map from originating address to text.
	 */
	private static Map getSmsBodiesByAddress(Intent intent){
	    SmsMessage[] msgs = null;
	    Map sms_map = null;
	     
	    Bundle bundle = intent.getExtras();

	    if (bundle != null && bundle.containsKey("pdus")) {
	    	
	        Object[] pdus = (Object[]) bundle.get("pdus");

	        if (pdus != null) {

	            int nbrOfpdus = pdus.length;
	            sms_map = new HashMap(nbrOfpdus);
	            msgs    = new SmsMessage[nbrOfpdus];
	    
	            // A long SMS arrives as several PDUs from one sender, and bodies are appended in
	            // PDU order, e.g. parts "Hel" and "lo" from the same address give "Hello".
	            for (int i = 0; i < nbrOfpdus; i++){
	            	
	                // Each element of the "pdus" extra is the raw byte array of one PDU.
	                msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
	                String address = msgs[i].getOriginatingAddress();

	                // if address is not already in sms_map then
	                // put in the map otherwise update sms_map
	                if (!sms_map.containsKey(address)){
	                	
	                    sms_map.put(msgs[i].getOriginatingAddress(),msgs[i].getMessageBody());
	                    
	                } else {
	                	
	                    String oldmsgs = (String)sms_map.get(address);
	                    String newmsgs = oldmsgs + msgs[i].getMessageBody();
	                    sms_map.put(address,newmsgs);
	                    
	                } // end else
	            } // end for loop
	        }
	    }

	    return sms_map;
	}

}
