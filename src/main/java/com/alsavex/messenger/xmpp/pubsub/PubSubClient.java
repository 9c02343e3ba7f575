/*
 * Wraps one XMPP connection for publish-subscribe work against the pubsub service of the
 * configured domain. The constructor builds a PubSubManager and registers PayloadProvider for the
 * payload element in the com:alsavex:messaging namespace, so incoming payloads parse into flat
 * elements; publish builds that same element with a body value. subscribe and publish run
 * synchronously and report success as a boolean. getItems returns a deferred Observable that sends
 * its query only when subscribed. The static checks let other code tell pushed item events and
 * item query results apart from other stanzas.
 */
package com.alsavex.messenger.xmpp.pubsub;

import com.alsavex.common.library.AppConfig;
import com.alsavex.common.library.Log2;

import java.util.List;

import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.pubsub.EmbeddedPacketExtension;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.EventElementType;
import org.jivesoftware.smackx.pubsub.GetItemsRequest;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.NodeExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.packet.PubSub;
import org.jivesoftware.smackx.pubsub.packet.PubSubNamespace;

import rx.Observable;
import rx.Subscriber;

public class PubSubClient {

	private static final String TAG = PubSubClient.class.getSimpleName();
	private static String domain = AppConfig.getInstance().getXmppDomain();
	/**
	 * Item queries go to this address and events are accepted only from it; a domain d gives
	 * pubsub.d.
	 */
	private static String pubsubAddress = "pubsub." + domain;


	/**
	 * If no reply arrives within these 10 seconds, the exception callback in sendAsync fires and
	 * the subscriber gets an error.
	 */
	private static long replyTimeout = 10000;		// milliseconds

	private XMPPTCPConnection connection;
	private PubSubManager pubSubManager;
	
	public PubSubClient(XMPPTCPConnection _connection) {
		this.connection = _connection;		
		this.pubSubManager = new PubSubManager(this.connection);
		
		// ProviderManager registration is process-wide, so every connection uses this parser for
		// the element, and each new client registers it again.
		ProviderManager.addExtensionProvider("payload", "com:alsavex:messaging", new PayloadProvider());
	}
	
	public boolean subscribe(String nodeName, String fullJid) {
		boolean result = false;
	
		// The argument is taken as a local part: "bob" becomes "bob@" followed by the domain, with
		// no resource.
		fullJid += "@" + domain;
		try {
			// The node must be a leaf node. Any failure is logged and reported as false.
			LeafNode myNode = this.pubSubManager.getNode(nodeName);
			myNode.subscribe(fullJid);
			result = true;
		}
		catch (Exception e) {
			Log2.error(TAG, e.toString());
		}
		
		return result;
	}

	public boolean publish(String nodeName, String item) {
		boolean result = false;
		
		try {
			LeafNode myNode = this.pubSubManager.getNode(nodeName);

			DefaultExtensionElement payLoad = new DefaultExtensionElement("payload", "com:alsavex:messaging");
			// The item text goes into a single body child, the shape PayloadProvider reads back as
			// a value keyed body.
			payLoad.setValue("body", item);
			PayloadItem<DefaultExtensionElement> payloadItem = new PayloadItem<DefaultExtensionElement>(payLoad);
			myNode.send(payloadItem);
			// Reached only if send threw nothing; any exception leaves the result false.
			result = true;
		}
		catch (Exception e) {
			Log2.error(TAG, e.toString());
		}
		
		return result;
	}

	/**
	 * Logging happens at call time, but nothing is sent until the Observable is subscribed. Each
	 * subscription sends the IQ again and then emits either one reply followed by completion or
	 * one error.
	 */
	private Observable<Stanza> sendAsync(final IQ iq) {

		Log2.debug(TAG, "Sending stanza async: " + iq.toXML());

		return Observable.create(new Observable.OnSubscribe<Stanza>() {
			@Override
			public void call(final Subscriber<? super Stanza> subscriber) {
				try {
					// StanzaIdFilter matches the reply to this IQ's stanza id, so only that
					// response, whatever its type, reaches the listener.
					connection.sendStanzaWithResponseCallback(iq, new StanzaIdFilter((iq)), new StanzaListener() {
						@Override
						public void processPacket(Stanza stanza) throws SmackException.NotConnectedException {
							Log2.debug(TAG, "Got reply: " + stanza.toXML());
							subscriber.onNext(stanza);
							subscriber.onCompleted();
						}
					}, new ExceptionCallback() {
						@Override
						public void processException(Exception exception) {
							Log2.error(TAG, "Exception " + exception.toString());
							subscriber.onError(exception);
						}
					}, replyTimeout);
				}
				catch (Exception e) {
					Log2.error(TAG, e.toString());
					// Errors thrown by the send call itself, rather than reported through the
					// callback, reach the subscriber here.
					subscriber.onError(e);
				}
			}
		});
	}

	/**
	 * An items event that has no node, comes from another sender, or has no children or a child
	 * other than an item (a retraction, say) is not taken for one.
	 */
	public static boolean isItemsEvent(Stanza stanza) {

		boolean result = false;

		if(stanza instanceof Message) {
			EventElement event = stanza.getExtension("event", PubSubNamespace.EVENT.getXmlns());
			if(event != null) {
				NodeExtension itemsExtension = event.getEvent();
				if(itemsExtension != null && itemsExtension.getElementName().equals(EventElementType.items.toString())) {
					// The sender must equal the pubsub address exactly, so that address with a
					// resource added is rejected.
					if (itemsExtension.getNode() == null || !pubsubAddress.equals(stanza.getFrom())) {
						return false;
					}

					// Inspect the items element in more detail
					if (itemsExtension instanceof EmbeddedPacketExtension) {
						EmbeddedPacketExtension items = (EmbeddedPacketExtension) itemsExtension;
						List<ExtensionElement> item = items.getExtensions();

						if (item.isEmpty()) {
							return false;
						}
						for (ExtensionElement ext : item) {
							if (!"item".equals(ext.getElementName())) {
								return false;
							}
						}
					}
					result = true;
				}
			}
		}

		return result;
	}

	public static boolean isItemsResult(Stanza stanza) {
		boolean result = false;

		if(stanza instanceof IQ) {
			List<ExtensionElement> extensions = stanza.getExtensions();
			// Only the first extension is checked, so an IQ whose items element is not first is
			// not counted.
			if(extensions.size() != 0 && (extensions.get(0) instanceof ItemsExtension)) {
				// IQ contains the items element extension
				result = true;
			}
		}

		return result;
	}

	public Observable<Stanza> getItems(String nodeName, int count){
		// A get query addressed to the pubsub service. The count caps how many items the server
		// returns, so 5 asks for at most five of the node's most recent items.
		PubSub request = new PubSub(pubsubAddress, IQ.Type.get, PubSubNamespace.BASIC);

		GetItemsRequest itemsRequest = new GetItemsRequest(nodeName, count);
		request.addExtension(itemsRequest);

		return sendAsync(request);
	}
}
