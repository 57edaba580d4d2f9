/*
 * Orders members by a priority score, highest first, and breaks ties by nickname, ignoring case.
 */
package info.teldano.android.talk;

import info.teldano.android.MemberAdapter.Member;
import info.teldano.android.MemberAdapter.Member.MemberType;

import java.util.Comparator;

class MemberOrderComparator implements Comparator{
	public boolean enabled;
	public boolean groupByStatus;
	
	public MemberOrderComparator ()
	{
		super();
		enabled = true;
		groupByStatus = true;
	}
	
	/**
	 * Invites score 2000, adfrind 1000 and others 0. With groupByStatus, presence codes 1 or 4 add
	 * 23, code 2 adds 22, code 5 adds 21 and code 3 adds 20; other codes add nothing. Example: an
	 * invite with code 3 (2020) against an adfrind with code 1 (1023) gives 1023 - 2020 < 0, so
	 * the invite sorts first.
	 */
	public int compareMembers(Member a, Member b) {
		int sortPrioA = 0, sortPrioB = 0;
		
		if (a.type == MemberType.adfrind)
			sortPrioA = 1000;
		if (b.type == MemberType.adfrind)
			sortPrioB = 1000;
		if (a.type == MemberType.invite) {
			sortPrioA = 2000;
		}
		if (b.type == MemberType.invite) {
			sortPrioB = 2000;
		}
		
		if (groupByStatus) {
			sortPrioA += 0;
			sortPrioB += 0;
			// weight by presence code
			switch (a.presenceCode) {
			case 3:
				sortPrioA += 20;
				break;
			case 5:
				sortPrioA += 21;
				break;
			case 2:
				sortPrioA += 22;
				break;
			case 1:
			case 4:
				sortPrioA += 23;
			}
			switch (b.presenceCode) {
			case 3:
				sortPrioB += 20;
				break;
			case 5:
				sortPrioB += 21;
				break;
			case 2:
				sortPrioB += 22;
				break;
			case 1:
			case 4:
				sortPrioB += 23;
			}
		}
		int diff = sortPrioB - sortPrioA;
		if (diff != 0)
			return diff;
		return a.nickname.compareToIgnoreCase(b.nickname);
	}

	@Override
	public int compare(Object object1, Object object2) {
		return compareMembers((Member) object1, (Member) object2);
	}
}
