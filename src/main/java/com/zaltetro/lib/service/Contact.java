/*
 * Describes one roster contact, identified by its bare JID, with its current resource, known
 * resources, groups, status text, priority, state and alias. It can be written to and rebuilt from
 * an Android Parcel, and the Parcel constructor reads fields in exactly the order writeToParcel
 * writes them, so the two must change together. Equality and hashing use the bare JID alone, so
 * contacts that differ only in resource are equal.
 */
package com.zaltetro.lib.service;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Contact represents the roster contact
 *
 */
public class Contact implements Parcelable {
	
	  /**
	   * Creator that Android uses to rebuild contacts from parcels.
	   */
	  public static final Parcelable.Creator CREATOR = new ContactCreator();
	  
	  private String displayName;
	  private List resources;
	  private final String bareJid;
	  private String statusMessage;
	  private String resource;
	  private final List groups = new ArrayList();
	  private int priority;
	  private int state;
	  private String alias;
	  
	  /**
	   * For "name@server/phone" this gives bareJid and displayName "name@server", resource "phone"
	   * and resources ["phone"]. Without a resource the list stays empty and priority starts at
	   * 100.
	   */
	  public Contact(String jid) {
		    bareJid = StringUtils.parseBareAddress(jid);
		    this.displayName = bareJid;
		    this.priority = 100;
		    statusMessage = null;
		    resources = new ArrayList();
		    
		    resource = StringUtils.parseResource(jid);
		    
		    if (!"".equals(resource)) {
		      resources.add(resource);
		    }
		  }
	  
	  /**
	   * Builds an xmpp: URI, for example "name@server/phone" gives xmpp:name@server/phone. The @
	   * is added only when a local part exists, so "server" alone gives xmpp:server.
	   */
	  public static Uri toUri(String jid){
		    StringBuilder sb = new StringBuilder();
		    sb.append("xmpp:");
		    String name = StringUtils.parseName(jid);
		    sb.append(name);
		    if (!"".equals(name)) {
		      sb.append('@');
		    }
		    sb.append(StringUtils.parseServer(jid));
		    String resource = StringUtils.parseResource(jid);
		    if (!"".equals(resource)) {
		      sb.append('/');
		      sb.append(resource);
		    }
		    return Uri.parse(sb.toString());
		  }
	  
	  /**
	   * Writes two ints, five strings and two string lists, and the Parcel constructor reads them
	   * back in this same order.
	   */
	  public void writeToParcel(Parcel parcel, int flags) {
		    parcel.writeInt(state);
		    parcel.writeInt(priority);
		    parcel.writeString(bareJid);
		    parcel.writeString(resource);
		    parcel.writeString(displayName);
		    parcel.writeString(statusMessage);
		    parcel.writeString(alias);
		    parcel.writeStringList(getResources());
		    parcel.writeStringList(getGroups());
		  }
	
	  public int describeContents() {
		    return 0;
		  }
	  
	  public List getGroups() {
		    return groups;
		  }
	  
	  public String getBareJid() {
		    return bareJid;
		  }
	  
	  public List getResources() {
		    return resources;
		  }
	  
	  public String getDisplayName() {
		    return displayName;
		  }
	  
	  /**
	   * For a contact with resource phone this prints "name@server/[[phone]]", because the list's
	   * own brackets sit inside the literal ones.
	   */
	  public String toString() {
		    if (bareJid != null) {
		      return bareJid + "/[" + resources + "]";
		    }
		    return super.toString();
		  }
	  
	  public Uri getUri() {
		    return toUri(bareJid);
		  }
	  
	  /**
	   * Appends "/resource" only when the resource is not empty, so a contact without one yields
	   * just the bare JID.
	   */
	  public String getFullJid() {
		    StringBuilder sb = new StringBuilder(bareJid);
		    if (!"".equals(resource)) {
		      sb.append('/');
		      sb.append(resource);
		    }
		    return sb.toString();
		  }
	  
	  public boolean equals(Object other) {
		    if (!(other instanceof Contact))
		      return false;
		    if (other == this)
		      return true;
		    // Only bare JIDs are compared, matching hashCode.
		    return ((Contact) other).getBareJid().equals(getBareJid());
		  }
	  
	  public int hashCode() {
		    return bareJid.hashCode();
		  }

	/**
	 * groups is a final list filled in place, while resources gets a fresh list before reading.
	 */
	Contact(Parcel parcel) {
		state = parcel.readInt();
		priority = parcel.readInt();
		bareJid = parcel.readString();
		resource = parcel.readString();
		displayName = parcel.readString();
		statusMessage = parcel.readString();
		alias = parcel.readString();
		
		resources = new ArrayList();
	    parcel.readStringList(resources);
	    parcel.readStringList(groups);
	}
}
