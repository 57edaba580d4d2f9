/*
 * Handles each message packet passed to it for one account. processPacket first deals with errors,
 * chat-state notices, delivery receipts and read markers, then routes room messages to
 * handleGroupMessage and chat, normal or headline messages to a property handshake or to
 * handleChatMessage. Both handlers add the sender to AppGlobals.memberRegistry when absent, save a
 * ChatMessage through ChatHistory and raise notifications. Results reach the UI through
 * AppGlobals.listeners.dispatch events and ChatHistory status updates, while playNotificationSound
 * runs its playback on its own looper thread.
 */
package info.teldano.android.listeners;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import info.teldano.R;
import info.teldano.android.ChatHistory;
import info.teldano.android.NotificationHelper;
import info.teldano.android.Chats.ChatMessage;
import info.teldano.android.Chats.ImageUtils;
import info.teldano.android.MemberAdapter.Member;
import info.teldano.android.MemberAdapter.profail.PageProfailShow;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.talk.AppGlobals;
import info.teldano.android.talk.LooperThread;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.ReceiptExtension;

public class MessageHandler implements PacketListener {

    /**
     * Used for string resources and default preferences; the sound sample loads from the
     * MelodyService instance instead.
     */
    private Context context;
    /**
     * Connection this handler listens on; used for receipts and the private-chat auto-reply.
     */
    private XMPPConnection connection;
    /**
     * Single background queue that runs sound tasks in order, so the sound fields below are only
     * touched from that one thread.
     */
    private LooperThread notificationQueue = new LooperThread("notificationsQueue");
    /**
     * Sample id returned by SoundPool.load; 0 means no load has returned an id yet.
     */
    private int soundId;
    /**
     * Time of the last accepted sound request, used to drop bursts within 100 ms.
     */
    private long lastSoundTime;
    /**
     * Set once the load starts and never cleared, so a load is requested at most once.
     */
    private boolean soundLoading;
    protected AudioManager audioManager;
    private SoundPool soundPool;
    List<ChatMessage> pendingMessages = new ArrayList<>();
    /**
     * Account key used for the MelodyService lookups of rooms, unread counts and chat states.
     */
    private String account;
    private
    MelodyService melodyService;
    private SharedPreferences preferences;
    public MessageHandler(Context context, XMPPConnection connection, String account) {
        this.context = context;
        this.connection = connection;
        this.account = account;

        preferences =  PreferenceManager.getDefaultSharedPreferences(context);

        melodyService = MelodyService.getInstance();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Last balance text from the chat.example service with the phrase "your funds" removed;
     * static, so shared by all handlers.
     */
    public static String fundsMessage = "";

    /**
     * Saves a non-empty room message, skipping the room's echo of our own messages, and notifies
     * when the body mentions our nick.
     */
    private void handleGroupMessage(Message message) {


        String from = message.getFrom();
        String body = message.getBody();
        String packetId = message.getPacketID();
        // A missing id falls back to the current time in milliseconds.
        if (packetId == null || packetId.isEmpty()) {
            packetId = System.currentTimeMillis() + "";
        }
        int intId = -1;
        try {
            // Only digits are kept: "ab12c34" becomes 1234. An id with no digits, or one too long
            // for an int, throws and falls back to the clock cast to int.
            intId = Integer.parseInt(packetId.replaceAll("[\\D]", ""));
        } catch (NumberFormatException nfe) {
            intId = (int) System.currentTimeMillis();

        }

        String pkid = intId + "";
        // In a room address the resource part is the sender's nick and the bare address is the
        // room.
        String nick = StringUtils.parseResource(from);
        String jid = StringUtils.parseBareAddress(from);
        String threadID = message.getThread();
        String me = context.getResources().getString(R.string.Me);
        String messageType = "msg";
        // The type stays "msg" unless the fileType property mentions audio or img; then, e.g.,
        // "audio/ogg" is stored as the type itself.
        if (message.getProperty("fileType") != null && (((String) message.getProperty("fileType")).contains("audio") || ((String) message.getProperty("fileType")).contains("img"))) {
            messageType = (String) message.getProperty("fileType");
        }
        // Our nick defaults to the localized Me string and is replaced by the room's nickname when
        // this account has that room.
        String myNick = me;
        if (melodyService.getMucRooms(account).containsKey(jid)) {
            myNick = ((MultiUserChat) melodyService.getMucRooms(account).get(jid)).getNickname();
        }
        // The echoed copy serves as delivery confirmation for the sent message and is not saved
        // again.
        if (myNick.equals(nick)) {
            // own message echoed back by the room
            Log.e("fghjxx", myNick);
            ChatHistory.updateStatus(jid, packetId, ChatMessage.MessageStatus.stlam);
            return;
        }


        boolean isGroupChat = true;
        // Rooms are registered lazily as room-type members on their first message.
        if (AppGlobals.memberRegistry.getMember(jid) == null) {
            Member member = new Member();
            member.jid = jid;
            member.type = Member.MemberType.room;
            AppGlobals.memberRegistry.addMember(member);
        }
        Member member = AppGlobals.memberRegistry.getMember(jid);
        // Saved with the digits-only id and the sender's nick, flagged as a group message with the
        // thread id; the file property is passed as-is.
        ChatMessage nmessage = new ChatMessage(pkid, ImageUtils.getCurrentDateTime(), member, body, false, messageType, ChatMessage.MessageStatus.none, false, isGroupChat, threadID, nick, (String) message.getProperty("file"), 0);
        ChatHistory.saveMessage(nmessage);
        // A mention is a plain substring match, so our nick inside another word also triggers the
        // notification.
        if (body.contains(myNick)) {
            NotificationHelper.showMessageNotification(account, from, NotificationHelper.MessageType.Direct, nick + ":" + body, null, null, null, null, null);
        }

        // The special-nick parsing below runs only on Jelly Bean or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            // Lines from this one nick are parsed for a token that is sent to listeners as a TMAYZ
            // event.
            if (nick.equals("التميز")) {

                new Intent("info.teldano.android.CONNECTION_RECONNECT");
                if (body != null) {
                    String nightTime = "";
                    // Example: "a:b c8d" gives "b c8d", then its second word "c8d", then the piece
                    // before '8', "c", which becomes nightTime. A missing piece yields an empty
                    // array.
                    String[] parts = body.split(":");
                    String[] parts2 = parts.length > 1 ? parts[1].split(" ") : new String[0];
                    String[] parts3 = parts2.length > 1 ? parts2[1].split("8") : new String[0];
                    // any other line from that nick is a plain room message
                    if (parts3.length == 0)
                        return;

                    nightTime = parts3[0];
                    Bundle bun = new Bundle();
                    // The key is "nick" although the value is the token parsed from the body; the
                    // room's bare address goes under "room".
                    bun.putString("nick", nightTime);
                    bun.putString("room", jid);


                    AppGlobals.listeners.dispatch(8, "TMAYZ", bun, null);

                }
            }
        }


    }


    /**
     * Handles one-to-one messages and private messages from room occupants: filters service
     * notices, invitations and blocked private chat, then counts the message as unread, saves it
     * and notifies.
     */
    private void handleChatMessage(Message message, String messageType, String packetId) {
        String from = message.getFrom();
        String body = message.getBody();

        // Lowercased so registry keys and room lookups match regardless of sender case.
        String jid = StringUtils.parseBareAddress(from).toLowerCase();
        // These four extensions are only forwarded to the notification.
        PacketExtension image_url = message.getExtension("img");
        PacketExtension video_url = message.getExtension("ved");
        PacketExtension file_url = message.getExtension("file");
        PacketExtension audio_url = message.getExtension("ply");
        // True when the bare sender is a room this account has, meaning a private message from an
        // occupant.
        boolean isGroupChat = melodyService.getMucRooms(account).containsKey(jid);


        // Messages from this service longer than one character are filtered: balance notices are
        // stored, and normal-type ones are dropped when the zngarmsg preference is on.
        if(jid.equals("chat.example") && body != null && body.length()>1) {

            if (body.contains("your funds")) {
                // E.g. "your funds 50" leaves " 50"; the message is neither saved nor notified.
                fundsMessage = body.replaceAll("your funds", "");
                return;
            }else if(preferences.getBoolean("zngarmsg", false) && messageType.equals("normal")) {
                return;
            }
        }

        // Messages carrying a conference invitation payload are skipped here.
        if(message.getExtension("jabber:x:conference") != null) {
            return;
        }

        // With nutmsgz on, each incoming private message gets a fixed notice in reply and is
        // otherwise discarded: not saved, counted or notified.
        if(preferences.getBoolean("nutmsgz", false)) {
            final Message autoReply = new Message(jid, Message.Type.chat);
            String pkid = System.currentTimeMillis() + "";
            autoReply.setBody("الدردشة الخاصة مغلقة حاليا\nمن الطرف الاخر");
            autoReply.setPacketID(pkid);
            autoReply.setSubject("تنبيه:");
            // The send runs on a new thread so this method returns without waiting on the network,
            // and only when the connection has a logged-in user.
            Thread tt = new Thread() {
                public void run() {
                    if(connection != null && connection.getUser() != null)
                        connection.sendPacket(autoReply);
                }
            };

            tt.start();
            return;
        }
        // Unread counts are not raised for messages whose sender equals the self label.
        if(!melodyService.getSelfLabel().equals(jid))
            melodyService.incrementUnread(account, jid);

        if (isGroupChat) {

            // Occupants are keyed by the full room/nick address, so each occupant gets its own
            // chatroom-type entry.
            if (AppGlobals.memberRegistry.getMember(from) == null) {
                Member member = new Member();
                member.jid = from;
                member.type = Member.MemberType.chatroom;
                AppGlobals.memberRegistry.addMember(member);
            }
            Member member = AppGlobals.memberRegistry.getMember(from);
            String messageTypex = "msg";
            if (message.getProperty("fileType") != null && (((String) message.getProperty("fileType")).contains("audio") || ((String) message.getProperty("fileType")).contains("img"))) {
                messageTypex = (String) message.getProperty("fileType");
            }
            // Saved with the digits-only id from processPacket; the group flag is false even for
            // occupants.
            ChatMessage nmessage = new ChatMessage(packetId, ImageUtils.getCurrentDateTime(), member, body, false, messageTypex, ChatMessage.MessageStatus.none, false, false, null, null, (String) message.getProperty("file"), 0);
            ChatHistory.saveMessage(nmessage);

            // The notification is addressed to the full occupant address.
            NotificationHelper.showMessageNotification(account, from, NotificationHelper.MessageType.Chat, body, image_url, video_url, file_url, audio_url, member);
        } else {
            // Plain contacts are keyed by the lowercased bare address and added without setting a
            // type.
            if (AppGlobals.memberRegistry.getMember(jid) == null) {
                Member member = new Member();
                member.jid = jid;
                AppGlobals.memberRegistry.addMember(member);
            }
            Member member = AppGlobals.memberRegistry.getMember(jid);
            String messageTypex = "msg";
            if (message.getProperty("fileType") != null && (((String) message.getProperty("fileType")).contains("audio") || ((String) message.getProperty("fileType")).contains("img"))) {
                messageTypex = (String) message.getProperty("fileType");
            }
            ChatMessage nmessage = new ChatMessage(packetId, ImageUtils.getCurrentDateTime(), member, body, false, messageTypex, ChatMessage.MessageStatus.none, false, false, null, null, (String) message.getProperty("file"), 0);
            ChatHistory.saveMessage(nmessage);

            // Addressed to the bare address for plain contacts.
            NotificationHelper.showMessageNotification(account, jid, NotificationHelper.MessageType.Chat, body, image_url, video_url, file_url, audio_url, member);
        }


    }


    /**
     * Plays the sound_out sample unless the ringer is silent; if reading the ringer mode fails,
     * playback goes on.
     */
    public void playNotificationSound() {
        try {
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT)
                return;
        } catch (Exception e) {
        }
        // All sound work is queued on notificationQueue so the timing and pool fields are only
        // used from that thread.
        notificationQueue.post(new Runnable() {
            public void run() {
                try {

                    // Requests within 100 ms of the last accepted one are dropped; abs also covers
                    // the clock moving backwards.
                    if (Math.abs(System.currentTimeMillis() - lastSoundTime) <= 100) {
                        return;
                    }
                    lastSoundTime = System.currentTimeMillis();
                    if (soundPool == null) {
                        // Up to three streams on the system stream; created once, on first use.
                        soundPool = new SoundPool(3, AudioManager.STREAM_SYSTEM, 0);
                        // Loading is asynchronous, so on the first request the sample is played
                        // from this callback once loading succeeds with status 0.
                        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                            @Override
                            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                                if (status == 0) {
                                    try {
                                        soundPool.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
                                    } catch (Exception e) {
                                        //ignore
                                    }
                                }
                            }
                        });
                    }
                    // The load is started only once; soundLoading stays true afterwards.
                    if (soundId == 0 && !soundLoading) {
                        soundLoading = true;
                        soundId = soundPool.load(melodyService, R.raw.sound_out, 1);
                    }
                    // Later requests play the cached sample directly.
                    if (soundId != 0) {
                        soundPool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
        });
    }


    /**
     * Entry point for each packet: records errors, chat states, receipts and read markers, then
     * hands message content to the room or chat handler.
     */
    public void processPacket(Packet packet) {
        // Packets are cast to Message; any other packet type would throw here.
        Message message = (Message) packet;
        String from = message.getFrom();
        String packetID = message.getPacketID();
        // Lowercased bare address used as the key for rooms, chat states and history status.
        String jid = StringUtils.parseBareAddress(from).toLowerCase();
        String messageType = message.getType().name();
        String body = message.getBody();

        // A missing id falls back to the current time in milliseconds before digits are stripped.
        if (packetID == null || packetID.isEmpty()) {
            packetID = System.currentTimeMillis() + "";
        }
        if(!account.contains("nt") && body != null && body.contains("hi")) {
            melodyService.sendChatMessageTo(account, jid, "", null);
        }



        // Only digits remain, e.g. "msg-42a7" becomes "427"; this form is what receipts and
        // history status updates use.
        packetID = packetID.replaceAll("\\D+","");


        // Errors with text longer than one character are reported as MSG_ERROR; processing
        // continues afterwards.
        if (messageType.equals("error")) {
            if(message.getError().getMessage() != null && message.getError().getMessage().length() > 1) {
                Bundle bun = new Bundle();
                bun.putString("msg", message.getError().getMessage());
                AppGlobals.listeners.dispatch(64, "MSG_ERROR", bun, null);
            }
        }
        PacketExtension reding = message.getExtension("reding");
        PacketExtension chatStatus = message.getExtension("http://jabber.org/protocol/chatstates");

        // Chat states are tracked only for non-room senders and non-error packets.
        if (chatStatus != null && !messageType.equals("error") && !melodyService.getMucRooms(account).containsKey(jid)) {
            ChatState state = null;
            try {
                 // The extension's element name maps to the enum constant, e.g. "composing" to
                 // ChatState.composing; an unknown name throws, leaving state null so nothing is
                 // stored or dispatched.
                 state = ChatState.valueOf(chatStatus.getElementName());
                melodyService.setChatState(account, jid, state);

            } catch (Exception e) {
                // element name is not a known chat state
            }
            if (state != null) {
                Bundle bun = new Bundle();
                bun.putString("state", state.name());
                bun.putString("jid", jid);
                AppGlobals.listeners.dispatch(5, "shatstat", bun, null);
            }

        }


        // Receipts are handled before read markers and content, so a received receipt ends
        // processing.
        ReceiptExtension rx = (ReceiptExtension) message.getExtension("urn:xmpp:receipts");
        if (rx != null && !messageType.equals("error")) {

            // For room senders the full address with nick becomes the key, matching how occupant
            // messages are stored.
            if (from.contains("conference")) {
                String nickname = StringUtils.parseResource(from);
                if (nickname != "") jid = from;

            }

            String tLabel = rx.getElementName();
            // A request is answered with a receipt carrying the digits-only id, and the message is
            // still processed below.
            if (tLabel.equals("request")) {
                melodyService.sendReceipt(connection, jid, packetID);
            } else if (tLabel.equals("received")) {

                // Sets the stlam status on the matching history entry; nothing else in the packet
                // is handled.
                ChatHistory.updateStatus(jid, packetID, ChatMessage.MessageStatus.stlam);
                return;
            }
        }

        // A reding extension sets the red status in history and plays the sound, then stops.
        if (reding != null) {
            playNotificationSound();
            ChatHistory.updateStatus(jid, packetID, ChatMessage.MessageStatus.red);
            return;
        }

        // Room messages with an empty or missing body are dropped.
        if (messageType.equals("groupchat")) {

            if (body != null && body.length() > 0) {

                handleGroupMessage(message);
            }
            return;

        } else if (messageType.equals("chat") || messageType.equals("normal") || messageType.equals("headline")) {

            // Property names are matched as the text of the whole name collection, so any name
            // containing mael or test selects a branch; a mael message carries the sender's friend
            // count.
            if (String.valueOf(message.getPropertyNames()).contains("mael")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Only replies whose thread, the sender's account set below, is longer
                        // than one character update the profile page.
                        if (message.getThread() != null && message.getThread().length() > 1) {

                            try {
                                // The Handler is created inside the main-thread runnable, so the
                                // delayed update also runs on the main thread, 900 ms later.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        // The count is the property-name text with mael removed;
                                        // the thread becomes the group name and the add-friend
                                        // control is re-enabled.
                                        PageProfailShow.friendCountView.setText(String.valueOf(message.getPropertyNames()).replaceAll("mael", ""));
                                        PageProfailShow.groupName = message.getThread();
                                        PageProfailShow.addFriendLayout.setEnabled(true);
                                        PageProfailShow.loadingIndicator.stop();
                                        PageProfailShow.friendCountView.setCompoundDrawables(null, null, null, null);

                                    }
                                }, 900);

                            } catch (NullPointerException ne) {
                                ne.printStackTrace();
                            }

                        }


                    }
                });
            } else if (String.valueOf(message.getPropertyNames()).contains("test")) {

                // get the number of friends
                int friends = melodyService.getRoster(MelodyService.currentAccount).getEntryCount();

                // Replies to the full sender address with a normal-type message, which the
                // receiver routes back through this method.
                final Message msge = new Message(message.getFrom(), Message.Type.normal);

                String pkid = System.currentTimeMillis() + "";
                // The count is encoded in the property name, e.g. 12 roster entries give "mael12";
                // the value 4 is not read by the mael branch.
                msge.setProperty("mael" + friends, 4);
                // The thread carries the current account, which the other side reads as the group
                // name.
                msge.setThread(MelodyService.currentAccount);

                msge.setPacketID(pkid);


                Thread t = new Thread() {
                    public void run() {
                        // Uses the connection of MelodyService.currentAccount, not this handler's
                        // own connection, and skips sending when it has no logged-in user.
                        XMPPConnection connection = melodyService.getConnection(MelodyService.currentAccount);
                        if(connection != null && connection.getUser() != null)
                            connection.sendPacket(msge);
                    }
                };

                t.start();

            } else if (message.getBody() != null && message.getBody().length() > 0) {

                // Any other message with a non-empty body is saved and notified through
                // handleChatMessage.
                handleChatMessage(message, messageType, packetID);
            }
        }

    }

}
