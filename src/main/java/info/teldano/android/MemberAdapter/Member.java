package info.teldano.android.MemberAdapter;

import java.io.Serializable;

/**
 * Serializable, so a member can be put into Intents and Bundles.
 */
public class Member implements Serializable {

    public enum  MemberType {
        user,
        invite,
        adfrind,
        room,
        chatroom
    }

    /**
     * The member's type (user, invite, friend request, room or chatroom)
     */
    public MemberType type = MemberType.user;

    /**
     * The member's JID
     */
    public String jid;

    /**
     * The member's nickname
     */
    public String nickname;

    /**
     * The member's status message
     */
    public String statusMessage;

    /**
     * The member's subscription type (e.g. both)
     */
    public String subscription;

    /**
     * The member's client capabilities
     */
    public String capabilities = "";

    /**
     * The member's presence number (e.g. available, offline, busy)
     */
    public int presenceCode;

    /**
     * The path to the contact's locally saved avatar
     */
    public String localAvatarPath;

    /**
     * Initialises the member
     */
    public Member() {
        // Assigns the field to itself, so type stays at its initializer, user.
        this.type = type;
        // Strings start empty rather than null because the adapter calls length() and contains()
        // on them directly.
        this.jid = "";
        this.nickname = "";
        this.subscription = "";
        this.statusMessage = "";
        // 6 is the code the adapter draws as offline and that hideOffline filters out.
        this.presenceCode = 6;
        this.localAvatarPath = "";
    }



}
