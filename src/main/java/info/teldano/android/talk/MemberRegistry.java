/*
 * Keeps members both in a jid-keyed map for lookup and in a list held in comparator order, and
 * changes both together on add, update and removal. Inserts use a binary search over the list, so
 * the list must already be sorted by the same comparator; sortMembers re-sorts it in place.
 */
package info.teldano.android.talk;

import android.os.Bundle;

import info.teldano.android.MemberAdapter.Member;
import info.teldano.android.MemberAdapter.Member.MemberType;
import info.teldano.android.nawrs.MelodyService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberRegistry {
	public Map<String, Member> membersByJid;
	public List<Member> memberList;
	public MemberOrderComparator sorter;

	public MemberRegistry() {
		membersByJid = new HashMap<String, Member>();
		memberList = new ArrayList<Member>();
		sorter = new MemberOrderComparator();
	}

	public Member getMember(String jid) {
		return membersByJid.get(jid);
	}

	public void addMember(Member m) {
		membersByJid.put(m.jid, m);
		memberList.add(findInsertIndex(m), m);
		final Bundle extras = new Bundle();
		extras.putString("jid", m.jid);
	}

	/**
	 * Scans by index and advances only when the current entry is kept, because a removal shifts
	 * the next member into the same slot.
	 */
	public void removeUserMembers(final MelodyService service){
		int i = 0;
		try {
			while(i < memberList.size()){
				if(memberList.get(i).type == MemberType.user){
					removeMember(AppGlobals.memberRegistry.memberList.get(i));
				} else {
					i++;
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	
	public void sortMembers(boolean isSorted) {
		sorter.enabled = true;
		try {
			Collections.sort(memberList, sorter);
		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		Bundle extras = new Bundle();
		extras.putString("jid", "");
	}

	public void removeMember(Member m) {
		membersByJid.remove(m.jid);
		memberList.remove(m);
		Bundle extras = new Bundle();
		extras.putString("jid", m.jid);
	}

	/**
	 * Removes the member and reinserts it so that its list position follows any changed sort key;
	 * the removal matches by Member's equals.
	 */
	public void updateMember(Member m) {
		membersByJid.put(m.jid, m);
		memberList.remove(m);
		memberList.add(findInsertIndex(m), m);
		Bundle extras = new Bundle();
		extras.putString("jid", m.jid);
	}

	/**
	 * Binary search over the sorted list. A tie moves lo to the right, so m goes after the members
	 * it equals. With one member, the loop is skipped and m gets index 0 if it sorts before that
	 * member, else 1.
	 */
	public int findInsertIndex(Member m) {
		int hi = memberList.size();
		int lo = 0;
		if (hi == 0)
			return 0;
		int mid;
		while (Math.abs(lo - hi) > 1) {
			mid = (hi + lo) / 2;
			Member midMember = memberList.get(mid);
			if (midMember != null && sorter.compareMembers(m, midMember) < 0) {
				hi = mid;
			} else {
				lo = mid;
			}
		}
		Member loMember = memberList.get(lo);
		if (loMember != null && sorter.compareMembers(m, loMember) < 0) {
			return lo;
		} else {
			return lo + 1;
		}
	}
}
