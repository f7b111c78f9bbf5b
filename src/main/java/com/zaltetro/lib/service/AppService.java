/*
 * An Android service that owns the XMPP facade handed to clients on bind and can post
 * notifications with vibration and a blue light. On creation it first registers Smack parsers with
 * the shared ProviderManager, for service discovery, delayed delivery, chat states,
 * publish–subscribe and vCards. It then builds one XmppFacade and fetches the notification
 * manager. Each bind returns that same facade, so all bound clients share one instance while the
 * service lives. The remaining lifecycle methods only log and defer to the base class.
 */
package com.zaltetro.lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.util.Log;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.provider.DelayInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.jivesoftware.smackx.pubsub.provider.EventProvider;
import org.jivesoftware.smackx.pubsub.provider.ItemProvider;
import org.jivesoftware.smackx.pubsub.provider.ItemsProvider;
import org.jivesoftware.smackx.pubsub.provider.PubSubProvider;

public class AppService extends Service {

	  private static final String tag = AppService.class.getSimpleName();

	  /**
	   * Set in onCreate, and showNotification needs it.
	   */
	  private NotificationManager notificationManager;
	  
	  /**
	   * Created once in onCreate around this service and returned by each onBind.
	   */
	  private XmppFacade facade;
	  
	  @Override
	  public void onCreate() {
	    super.onCreate();
	    Log.d(tag, "AppService.onCreate");
	    
	    // Registration uses the process-wide ProviderManager instance, so it applies to every
	    // Smack connection in this process, not only the facade's.
	    registerProviders(ProviderManager.getInstance());
	    
	    facade = new XmppFacade(this);

	    notificationManager = (NotificationManager) this
	        .getSystemService(Context.NOTIFICATION_SERVICE);
	  }

	  @Override
	  public void onStart(Intent intent, int startId) {
	    super.onStart(intent, startId);
	    Log.d(tag, "AppService.onStart");
	  }

	  @Override
	  public int onStartCommand(Intent intent, int flags, int startId) {
	    // Returns the base class value unchanged, so restart behaviour is the framework default.
	    int i = super.onStartCommand(intent, flags, startId);
	    Log.d(tag, "AppService.onStartCommand");
	    return i;
	  }

	  @Override
	  public void onDestroy() {
	    super.onDestroy();
	    Log.d(tag, "AppService.onDestroy");
	  }

	  @Override
	  public IBinder onBind(Intent intent) {
	    Log.d(tag, "AppService.onBind");
	    return facade;
	  }

	  @Override
	  public boolean onUnbind(Intent intent) {
	    // Passes on the base result, which tells the system whether to call onRebind when clients
	    // bind again.
	    boolean b = super.onUnbind(intent);
	    Log.d(tag, "AppService.onUnbind");
	    return b;
	  }

	  @Override
	  public void onRebind(Intent intent) {
	    super.onRebind(intent);
	    Log.d(tag, "AppService.onRebind");
	  }
	  
	  /**
	   * Changes the caller's notification in place by adding default vibration, a blue light that
	   * blinks one second on and one second off, and the flag that shows lights, then posts it.
	   * Posting again with the same id replaces the earlier one, and onCreate must already have
	   * set notificationManager.
	   */
	  public void showNotification(int notificationId, Notification notification) {

	    notification.defaults |= Notification.DEFAULT_VIBRATE;

	    notification.ledARGB = Color.BLUE;
	    notification.ledOnMS = 1000;
	    notification.ledOffMS = 1000;
	    notification.flags |= Notification.FLAG_SHOW_LIGHTS;

	    notificationManager.notify(notificationId, notification);

	  }
	  
	  /**
	   * Maps an element name plus namespace to a parser, so incoming IQ children and packet
	   * extensions with these names become typed Smack objects.
	   */
	  private void registerProviders(ProviderManager pm) {
		    Log.d(tag, "configure");
		    // SDM
		    pm.addIQProvider("query", "http://jabber.org/protocol/disco#items",
		        new DiscoverItemsProvider());
		    pm.addIQProvider("query", "http://jabber.org/protocol/disco#info",
		        new DiscoverInfoProvider());
		    pm.addExtensionProvider("delay", "urn:xmpp:delay",
		        new DelayInfoProvider());
		    pm.addIQProvider("query", "http://jabber.org/protocol/disco#items",
		        new DiscoverItemsProvider());
		    pm.addIQProvider("query", "http://jabber.org/protocol/disco#info",
		        new DiscoverInfoProvider());

		    // One chat-state provider instance serves all five chat-state elements, which share a
		    // single namespace.
		    ChatStateExtension.Provider provider = new ChatStateExtension.Provider();
		    pm.addExtensionProvider("active", "http://jabber.org/protocol/chatstates",
		        provider);
		    pm.addExtensionProvider("composing",
		        "http://jabber.org/protocol/chatstates", provider);
		    pm.addExtensionProvider("paused", "http://jabber.org/protocol/chatstates",
		        provider);
		    pm.addExtensionProvider("inactive",
		        "http://jabber.org/protocol/chatstates", provider);
		    pm.addExtensionProvider("gone", "http://jabber.org/protocol/chatstates",
		        provider);

		    pm.addIQProvider("pubsub", "http://jabber.org/protocol/pubsub",
		        new PubSubProvider());

		    pm.addExtensionProvider("items", "http://jabber.org/protocol/pubsub",
		        new ItemsProvider());
		    pm.addExtensionProvider("items", "http://jabber.org/protocol/pubsub",
		        new ItemsProvider());
		    pm.addExtensionProvider("item", "http://jabber.org/protocol/pubsub",
		        new ItemProvider());

		    // Items and events delivered as pubsub notifications use the #event namespace, so they
		    // need their own registrations.
		    pm.addExtensionProvider("items", "http://jabber.org/protocol/pubsub#event",
			        new ItemsProvider());
		    
		    pm.addExtensionProvider("item", "http://jabber.org/protocol/pubsub#event",
		        new ItemProvider());
		    pm.addExtensionProvider("event", "http://jabber.org/protocol/pubsub#event",
		        new EventProvider());
		    // Parses vcard-temp IQ replies into vCard objects.
		    pm.addIQProvider("vCard", "vcard-temp", new VCardProvider());
		  }
}
