/*
 * Translates between the app's message objects and Smack stanzas. For outgoing messages, it builds
 * a chat stanza addressed by JIDs made from communication ids plus the configured XMPP domain. The
 * stanza id is the app message id, and the stanza carries a delivery receipt request and a JSON
 * body. For incoming messages, the JSON text comes either from the plain body or, for a pubsub
 * items event, from the "body" child of the first item's payload. That text is decoded by one
 * shared reader and copied into a MessageBody the caller supplies.
 */
package com.alsavex.messenger.xmpp;

import com.alsavex.common.library.AppConfig;
import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.xmpp.pubsub.PubSubClient;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectReader;

import java.io.IOException;

import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.packet.PubSubNamespace;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jxmpp.util.XmppStringUtils;

public class MessageConverter {

    private final static String logTag = MessageConverter.class.getSimpleName();
    /**
     * Built once in the static block. A Jackson ObjectReader is immutable, so every parse call
     * reuses it.
     */
    private static ObjectReader bodyReader;

    static {
        bodyReader = JsonUtils.getReader().forType(MessageBody.class);
    }

    public static String toJid(String localPart) {
        // Appends "@" and the domain from AppConfig, so local part "u1" with domain "d" becomes
        // "u1@d". No escaping or validation is done.
        return buildJid(localPart, AppConfig.getInstance().getXmppDomain());
    }

    private static String buildJid(String localPart, String xmppDomain) {
        return localPart + "@" + xmppDomain;
    }

    public static String getLocalpart(String jid) {
        return XmppStringUtils.parseLocalpart(jid);
    }

    /**
     * The stanza id is set to the app message id, which lets SmackConnection map the
     * stream-management ack and the delivery receipt back to the stored message.
     */
    private static org.jivesoftware.smack.packet.Message createStanza(com.alsavex.messenger.data.Message appMessage) {
        org.jivesoftware.smack.packet.Message xmppMessage = new org.jivesoftware.smack.packet.Message();
        xmppMessage.setTo(toJid(appMessage.conversationCommunicationId));
        xmppMessage.setFrom(toJid(appMessage.fromCommunicationId));
        xmppMessage.setStanzaId(appMessage.getId());
        DeliveryReceiptRequest.addTo(xmppMessage);
        return xmppMessage;
    }

    /**
     * A failed JSON write is logged and leaves an empty body, so the caller still gets a stanza
     * back and sends it.
     */
    public static org.jivesoftware.smack.packet.Message toStanza(com.alsavex.messenger.data.Message appMessage) {
        org.jivesoftware.smack.packet.Message xmppMessage = createStanza(appMessage);
        xmppMessage.setType(Message.Type.chat);

        // The JSON is written from the result of getCommunicationCopy, not from messageBody
        // itself.
        MessageBody body = appMessage.messageBody.getCommunicationCopy();
        try {
            xmppMessage.setBody(JsonUtils.getWriter().writeValueAsString(body));
        } catch (JsonProcessingException e) {
            Log2.error(logTag, "Error while serializing message: " + body + ". Error: " + e.getMessage());
            xmppMessage.setBody("");
        }
        return xmppMessage;
    }

    /**
     * Fills the caller's body in place and returns the sender id. It returns null when there is no
     * JSON text or the text can't be decoded, and in that case the body is left as it was.
     */
    public static String parseIncoming(org.jivesoftware.smack.packet.Message xmppMessage, MessageBody body) {
        Log2.debug(logTag, "constructMessageFromIncomingXmppMessage xmppMessage: " +
                        "type: " + xmppMessage.getType() +
                        ", from: " + xmppMessage.getFrom() +
                        ", to: " + xmppMessage.getTo() +
                        ", body: " + xmppMessage.getBody()
        );

        // requesting sender jid and message body
        String jidSubmitter;
        String jsonContent;

        if (PubSubClient.isItemsEvent(xmppMessage))
        {
            Log2.warn(logTag, "group message received");
            // Reached only when PubSubClient reports an items event. The code then expects an
            // ItemsExtension whose first item is a PayloadItem with a DefaultExtensionElement
            // payload, since each cast and get(0) depend on that shape.
            EventElement messageEvent = xmppMessage.getExtension("event", PubSubNamespace.EVENT.getXmlns());

            ItemsExtension nodeExtension = (ItemsExtension) messageEvent.getEvent();

            String node = nodeExtension.getNode();
            Log2.debug(logTag, "node: " + node);

            DefaultExtensionElement payloadXml = (DefaultExtensionElement) ((PayloadItem) (nodeExtension.getItems().get(0))).getPayload();

            jsonContent = payloadXml.getValue("body");
            if (jsonContent == null)
            {
                Log2.error(logTag, "Message body is null in group message " + payloadXml.toXML());
                return null;
            }
            // For group messages the returned id is the pubsub node name, not a user's local part.
            jidSubmitter = node;
        }
        else
        {
            jsonContent = xmppMessage.getBody();
            // For direct messages the sender id is the local part of the from JID, so "u1@d/res"
            // gives "u1".
            jidSubmitter = getLocalpart(xmppMessage.getFrom());
            // A chat state or a receipt carries no body.
            if (jsonContent == null)
            {
                Log2.error(logTag, "Message body is null in message from " + xmppMessage.getFrom());
                return null;
            }
        }

        try
        {
            // copyFrom runs only after a full decode, so a parse error leaves the caller's body
            // untouched.
            MessageBody messageBody = bodyReader.readValue(jsonContent);
            body.copyFrom(messageBody);
        } catch (JsonProcessingException e) {
            Log2.error(logTag, "JsonProcessingException while deserializing message: " + xmppMessage.getBody() + ". Error: " + e.getMessage());
            return null;
        } catch (IOException e) {
            Log2.error(logTag, "IOException while deserializing message: " + xmppMessage.getBody() + ". Error: " + e.getMessage());
            return null;
        }

        return jidSubmitter;
    }

    /**
     * Decodes a single pubsub item handed in directly, with the same "body" lookup and reader as
     * the group branch of parseIncoming. It reports success as a boolean instead of returning a
     * sender id.
     */
    public static boolean parseOldGroupItem(Item xmppItem, MessageBody messageBody) {
        Log2.debug(logTag, "constructMessageBodyFromOldGroupItemXmppExtension xmppItem: " + xmppItem);

        DefaultExtensionElement payloadXml = (DefaultExtensionElement) ((PayloadItem) xmppItem).getPayload();

        String jsonContent = payloadXml.getValue("body");
        if (jsonContent == null)
        {
            Log2.error(logTag, "Message body is null in group message " + payloadXml.toXML());
            return false;
        }

        try
        {
            MessageBody parsedBody = bodyReader.readValue(jsonContent);
            messageBody.copyFrom(parsedBody);
        } catch (JsonProcessingException e) {
            Log2.error(logTag, "JsonProcessingException while deserializing message: " + xmppItem + ". Error: " + e.getMessage());
            return false;
        } catch (IOException e) {
            Log2.error(logTag, "IOException while deserializing message: " + xmppItem + ". Error: " + e.getMessage());
            return false;
        }

        return true;
    }
}
