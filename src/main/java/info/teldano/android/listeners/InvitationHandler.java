/*
 * Turns a room invitation into an invite-type entry in the shared member registry, then signals
 * listeners and notifies the user. The room's local part is the registry key, and the inviter is
 * kept in the entry's statusMessage field.
 */
package info.teldano.android.listeners;

import android.os.Bundle;

import info.teldano.android.NotificationHelper;
import info.teldano.android.MemberAdapter.Member;
import info.teldano.android.talk.AppGlobals;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.InvitationListener;

public class InvitationHandler implements InvitationListener {
    /**
     * Account the invitations arrive for; passed through to the invite notification.
     */
    String account;
    public InvitationHandler(String account) {
        this.account = account;
    }

    @Override
    public void invitationReceived(Connection conn, String room, String inviter, String reason, String password, Message message) {
        String jid = room.split("\\@")[0];
        // Both branches set the same fields, so an existing entry of any type is turned into an
        // invite and updated in place rather than duplicated.
        if (AppGlobals.memberRegistry.getMember(jid) == null) {
            Member member = new Member();
            member.jid = jid;
            member.type = Member.MemberType.invite;
            member.nickname = jid;
            member.statusMessage = inviter;
            member.presenceCode = 1;
            AppGlobals.memberRegistry.addMember(member);
        } else {
            Member member = AppGlobals.memberRegistry.getMember(jid);
            member.type = Member.MemberType.invite;
            member.presenceCode = 1;
            member.nickname = jid;
            member.statusMessage = inviter;
            AppGlobals.memberRegistry.updateMember(member);
        }
        Bundle bun = new Bundle();
        // The bundle is empty, so the event carries no data about which contact changed.
        AppGlobals.listeners.dispatch(128, "CONTACT_UPDATED", bun, null);

        // The password and reason are handed on unchanged with the room and inviter.
        NotificationHelper.showInviteNotification(account, room, inviter, reason, password);

    }

}
