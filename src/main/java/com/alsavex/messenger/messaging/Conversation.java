/*
 * Represents one chat, keyed by a communication id that has a G prefix for groups. getInstance
 * caches instances through weak references. Each instance keeps a paged, sorted view of that
 * chat's stored messages and forwards its update and append callbacks to weakly held listeners.
 * Sending writes the message to the MessageStore first and then asks SmackService or
 * ShareMediaTask to deliver it by id. Summary, unread-count and group-state getters read the
 * conversation, group and contact stores.
 */
package com.alsavex.messenger.messaging;

import android.content.Context;

import com.alsavex.common.library.Log2;
import com.alsavex.common.library.MimeTypeUtils;
import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.database.ContactsInfo;
import com.alsavex.common.library.database.ContactsInfoStore;
import com.alsavex.common.library.database.ConversationInfo;
import com.alsavex.common.library.database.ConversationInfoStore;
import com.alsavex.common.library.database.DataStore;
import com.alsavex.common.library.database.GroupInfo;
import com.alsavex.common.library.database.GroupInfoStore;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.common.library.database.TagsStore;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.database.VideoInfoStore;
import com.alsavex.messenger.data.DataStoreListView;
import com.alsavex.messenger.data.Message;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.data.MessageStore;
import com.alsavex.messenger.rx.ShareMediaTask;
import com.alsavex.messenger.rx.TaskExecutor;
import com.alsavex.messenger.utils.GPrefixUtils;
import com.alsavex.messenger.xmpp.SmackService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Conversation
{
  /**
   * Maps a communication id to a weakly held instance, so a conversation nobody references can be
   * collected. Its key remains, and the next getInstance rebuilds it.
   */
  private static Map<String, WeakReference<Conversation>> INSTANCES = new HashMap<String, WeakReference<Conversation>>();
  private Context context;
  private String communicationId;
  private DataStore<Message> messageStore;
  private List<WeakReference<ConversationListener>> listeners;
  private DataStoreListView<Message> messageList;
  private List<Message> messages;
  private Map<String, Integer> senderIndexes;
  private boolean loadedEnough;
  
  public static Conversation getInstance(String communicationId)
  {
	  // A missing key and a collected reference both lead to a fresh instance, which replaces the
	  // map entry.
	  WeakReference<Conversation> ref = INSTANCES.get(communicationId);
	  Conversation conversation = (ref != null) ? ref.get() : null;
	  if (conversation == null)
	  {
		  // The instance gets its context from Analytics, not from the caller.
		  conversation  = new Conversation(Analytics.getContext(), communicationId);
		  INSTANCES.put(communicationId, new WeakReference<Conversation>(conversation));
	  }
	  return conversation;
  }

  private Conversation(Context context, String communicationId)
  {
	this.context = context;
    this.communicationId = communicationId;
    messageStore = MessageStore.getInstance(this.context);
    listeners = new ArrayList<WeakReference<ConversationListener>>();
    // The list view is created with 100 and a sorter on this communication id. Its update and
    // append callbacks are relayed to listeners through notifyUpdated and notifyAppended.
    messageList = new DataStoreListView(MessageStore.getInstance(this.context), 100, new MessageStore.CommunicationIdPrefixSorter(this.communicationId), true, new DataStoreListView.UpdateCallback<Message>(){
      @Override
      public void listUpdated(int position)
      {
        notifyUpdated(position);
      }

      @Override
      public void listAppended(int position)
      {
    	notifyAppended(position);  
      }
    });
    
    messageList.setTagSuffix(this.communicationId);
    // getCount, getMessage and the timestamp and summary getters all read this list from the list
    // view.
    messages = messageList.getDataList();
    senderIndexes = new HashMap<String, Integer>();

    // The flag starts true only when 100 or more messages are in the list right after
    // construction.
    loadedEnough = (getCount() >= 100);
  }

  public void addListener(ConversationListener listener)
  {
    // Listeners are held weakly, so registering does not keep them alive. Registering the same
    // listener twice adds it twice.
    listeners.add(new WeakReference<ConversationListener>(listener));
  }

  public void removeListener(ConversationListener listener)
  {
    Iterator<WeakReference<ConversationListener>> iterator = listeners.iterator();
    while (iterator.hasNext()) 
    {
      WeakReference<ConversationListener> ref = iterator.next();
      ConversationListener cl = ref.get();
      // Matching is by identity, and every entry pointing to the listener is removed.
      if (cl == listener)
        iterator.remove();
    }
  }

  private void notifyUpdated(int position)
  {
    Log2.debug("Conversation", "notifyConversationUpdated. index: " + position);
    // References whose listener has been collected are pruned while notifying, so dead entries do
    // not pile up.
    Iterator<WeakReference<ConversationListener>> iterator = listeners.iterator();
    while (iterator.hasNext()) 
    {
      WeakReference<ConversationListener> ref = iterator.next();
      ConversationListener cl = ref.get();
      if (cl != null)
        cl.onConversationUpdated(position);
      else
        iterator.remove();
    }
  }

  private void notifyAppended(int position)
  {
	Log2.debug("Conversation", "notifyConversationAppended");
    if (listeners == null)
    {
      Log2.error("Conversation", "Update callback is null");
    }
    else
    {
      Iterator<WeakReference<ConversationListener>> iterator = listeners.iterator();
      while (iterator.hasNext()) 
      {
        WeakReference<ConversationListener> ref = iterator.next();
        ConversationListener cl = ref.get();
        if (cl != null)
          cl.onConversationAppended(position);
        else
          iterator.remove();
      }
    }
  }

  /**
   * Asks the list view to load at least maxIndexPosition messages, then recomputes the flag. For
   * example, ensureLoaded(150) with only 120 messages available leaves loadedEnough false.
   */
  public void ensureLoaded(int maxIndexPosition)
  {
    messageList.ensureMinLoadedMessages(maxIndexPosition);
    loadedEnough = (getCount() >= maxIndexPosition);
  }

  public int getCount()
  {
    return messages.size();
  }

  public Message getMessage(int index)
  {
    return messages.get(index);
  }

  public Message getLastMessage()
  {
    // Needs at least one message: on an empty list this asks for index -1.
    return getMessage(getCount() - 1);
  }

  public boolean isLoadedEnough()
  {
    return loadedEnough;
  }

  public boolean isGroup()
  {
    return GPrefixUtils.hasGPrefix(communicationId);
  }

  /**
   * Creates a ConversationInfo record on first send if none exists, so the unread-count and
   * timestamp lookups below have a record to read.
   */
  private void ensureConversationExists()
  {
    ConversationInfoStore infoStore = ConversationInfoStore.getInstance(context);
    ConversationInfo info = infoStore.get(communicationId);
    if (info == null)
    {
      infoStore.update(communicationId, new ConversationInfo(communicationId));
    }
  }

  public void sendMessage(MessageBody.Content content)
  {
    ensureConversationExists();

    MessageBody body = MessageBody.from(content);
    Message message = new Message(
    		content.messageId, 
    		communicationId, 
    		content.fromCommunicationId, 
    		body, 
    		content.sentTimestamp.longValue(), 
    		content.sentTimestamp.longValue(), 
    		Message.Status.SENDING, 
    		Message.MessageDirection.OUTGOING);

    // The message is stored before sending because each SmackService call gets only its id.
    String messageId = message.getId();
    messageStore.update(messageId, message);

    // One-to-one chats send directly. Group requests for old messages go through their own call,
    // and all other group messages go to the group.
    if (!isGroup())
    {
      SmackService.sendMessage(context, messageId);
    }
    else if (MessageBody.MessageType.CONTROL_GET_OLD_GROUP_MESSAGES_VER_1.equals(message.getMessageType()))
    {
      SmackService.requestOldGroupMessages(context, messageId);
    }
    else
    {
      SmackService.sendGroupMessage(context, communicationId, messageId);
    }
  }

  public void sendTextMessage(String text)
  {
    ensureConversationExists();

    MessageBody.Content content = new MessageBody.NormalTextContent(text);
    sendMessage(content);
  }

  /**
   * Media is stored with status STARTING_UPLOAD and uploaded by ShareMediaTask, which also gets
   * only the message id.
   */
  public void sendMedia(String mediaFilePath, String mimeType)
  {
    ensureConversationExists();

    MessageBody.Content content = new MessageBody.NormalMediaContent(mediaFilePath, mimeType, null);
    MessageBody body = MessageBody.from(content);
    Message message = new Message(
    		content.messageId, 
    		communicationId, 
    		content.fromCommunicationId, 
    		body, 
    		content.sentTimestamp.longValue(),
            content.sentTimestamp.longValue(), 
            Message.Status.STARTING_UPLOAD, 
            Message.MessageDirection.OUTGOING);
    
    messageStore.update(message.getId(), message);
    TaskExecutor.submitTask(new ShareMediaTask(message.getId()));
    // Video files are tagged as shared with this conversation, so the video record can be linked
    // to the chat.
    if (MimeTypeUtils.TopLevelMimeType.VIDEO.equals(MimeTypeUtils.resolveTopLevel(mediaFilePath, mimeType)))
      tagVideoDocument(mediaFilePath);
  }

  private void tagVideoDocument(String mediaFilePath)
  {
    VideoInfoStore videoInfoStore = VideoInfoStore.getInstance(Analytics.getContext());
    List<VideoInfo> infoList = videoInfoStore.searchDocumentsFromPath(mediaFilePath);
    // When no video record matches the path, it only logs a warning. When several match, only the
    // first is tagged.
    if (infoList.size() == 0)
    {
      Log2.warn("Conversation", "Could not get video info for shared file.");
      return;
    }
    String docId = infoList.get(0).getDocid();
    TagsStore tagsStore = TagsStore.getsInstance(Analytics.getContext());
    tagsStore.addSharedToTags(docId, Collections.singleton(communicationId));
  }

  public String getCommunicationId()
  {
    return communicationId;
  }

  public String getDisplayName()
  {
    return getDisplayNameFor(communicationId);
  }

  public static String getDisplayNameFor(String communicationId)
  {
    if (GPrefixUtils.hasGPrefix(communicationId)) 
    {
      GroupInfo groupInfo = GroupInfoStore.getInstance(null).get(communicationId);
      return (groupInfo != null) ? groupInfo.displayName : null;
    }
    else 
    {
      ContactsInfo contactInfo = ContactsInfoStore.getInstance(null).getContactInfoForCommunicationId(communicationId);
      return (contactInfo != null) ? contactInfo.displayName : null;
    }
  }

  /**
   * Fallback order: the last message's received time, then the time the conversation record was
   * added, then 0 when neither exists.
   */
  public Long getLastActivityTimestamp()
  {
    if (getCount() > 0)
      return messages.get(getCount() - 1).receivedTimestamp;
    
    ConversationInfo info = ConversationInfoStore.getInstance(context).get(communicationId);
    if (info != null)
      return info.addedTimestamp;
    
    Log2.error("Conversation", "getLastActivityTimestamp called on a temporary conversation");
    return Long.valueOf(0L);
  }

  /**
   * Returns "" when nothing applies. One-to-one chats show just the text. Group messages are
   * prefixed with the sender, for example "You: hello". Meta text may add the sender prefix
   * followed by a space, or show the text alone, depending on displaySender.
   */
  public String getLastActivitySummary()
  {
	String summaryString  = "";
	
    if (getCount() > 0)
    {    	
      MessageBody.Content content = MessageBody.toContent(getLastMessage().messageBody);
      if (!isGroup())
      {      
        summaryString = content.getDisplayText();
      }
      else if ((content instanceof MessageBody.NormalMetaTextContent)) 
      {
        String displayPrefix = getSenderName(getLastMessage(), content);
        MessageBody.NormalMetaTextContent metaTextContent = (MessageBody.NormalMetaTextContent)content;
        summaryString = metaTextContent.displaySender() ? displayPrefix + " " + content.getDisplayText() : content.getDisplayText();
      }
      else
      {
        summaryString = getSenderName(getLastMessage(), content) + ": " + content.getDisplayText();
      }
    }
    else if (!isGroup())
    {
      Log2.error("Conversation", "getLastActivitySummary called on a non group conversation with no messages.");
    }
    else
    {
      // A group with no messages reads "Creating group" only while it is a placeholder. A group
      // being joined may have no record yet.
      GroupInfo groupInfo = GroupInfoStore.getInstance(context).get(communicationId);
      if (groupInfo != null && groupInfo.isPlaceholder)
        summaryString = "Creating group";
    }
    
    return summaryString;
  }

  public static String getSenderName(Message message, MessageBody.Content content)
  {
	
    if (message.fromCommunicationId.equals(SelfInfoStore.getSelfCommunicationId(Analytics.getContext())))
      return "You";
  
    ContactsInfo contactInfo = ContactsInfoStore.getInstance(Analytics.getContext()).getContactInfoForCommunicationId(message.fromCommunicationId);
    // An unknown sender falls back to the content's fromDigitsId.
    return (contactInfo == null) ? content.fromDigitsId : contactInfo.displayName;  
  }

  /**
   * Returns null when there are no messages or when the last message is incoming.
   */
  public Message.Status getLastOutgoingStatus()
  {
    if (getCount() > 0)
    {
      Message message = getLastMessage();
      if (message.messageDirection == Message.MessageDirection.OUTGOING)
        return message.messageStatus;
    }
    return null;
  }

  public int getNumUnreadMessages()
  {
    ConversationInfoStore infoStore = ConversationInfoStore.getInstance(context);
    ConversationInfo info = infoStore.get(communicationId);
    if (info != null)
      return info.numUnreadMessages;
    
    Log2.error("Conversation", "getNumUnreadMessages called on a temporary conversation");
    return 0;
  }

  public void clearUnreadCount()
  {
    ConversationInfoStore infoStore = ConversationInfoStore.getInstance(context);
    ConversationInfo info = infoStore.get(communicationId);
    if (info == null)
      return;
    
    int currentUnreadCount = info.numUnreadMessages;
    Log2.debug("Conversation", "current unread count: " + currentUnreadCount);
    
    // The store is written only when there is something to reset, so an already-zero count causes
    // no write.
    if (currentUnreadCount > 0)
      infoStore.updateNumUnreadMessages(communicationId, 0);
  }

  /**
   * Returns false for non-group ids and for groups without a stored record. The missing record is
   * also logged.
   */
  public boolean isPlaceholderGroup()
  {
    if (GPrefixUtils.hasGPrefix(communicationId))
    {
      GroupInfo groupInfo = GroupInfoStore.getInstance(context).get(communicationId);
      if (groupInfo == null)
      {
        Log2.error("Conversation", "Null groupInfo");
        return false;
      }
      return groupInfo.isPlaceholder;
    }
    return false;
  }

  public boolean isPendingGroup()
  {
    // A pending group has a G-prefixed id but no group record yet.
    return (GPrefixUtils.hasGPrefix(communicationId)) && (!GroupInfoStore.getInstance(context).has(communicationId));
  }

  /**
   * Gives each sender a small number in first-seen order, for example A→0, B→1, then A→0 again.
   * The numbers last as long as this instance.
   */
  public int getOrAssignIndex(String senderCommunicationId)
  {
    if (senderIndexes.containsKey(senderCommunicationId))
    {
      return senderIndexes.get(senderCommunicationId).intValue();
    }
    else
    {
      int index = senderIndexes.size();
      senderIndexes.put(senderCommunicationId, Integer.valueOf(index));
      return index;
    }
  }

  /**
   * Positions are indices into this conversation's message list.
   */
  public static abstract interface ConversationListener
  {
    public abstract void onConversationUpdated(int index);
    public abstract void onConversationAppended(int index);
  }
}
