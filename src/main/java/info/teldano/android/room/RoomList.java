package info.teldano.android.room;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps Room entries twice: a map for lookup by jid and a list in display order (by jid, ignoring
 * case). Both must be changed together.
 */
public class RoomList {

	public boolean initialized = false;

	/**
	 * Keyed by Room.jid. A second Room with the same jid replaces the map entry but not the list
	 * entry.
	 */
	public Map<String, Room> roomsByJid = new HashMap<String, Room>();
	public List<Room> roomList = new ArrayList<Room>();

	public Room get(String room) {
		return roomsByJid.get(room);
	}

	public void clear() {
		roomsByJid.clear();
		roomList.clear();
	}

	/**
	 * Adding an existing jid again leaves two list entries and one map entry.
	 */
	public void add(Room room) {
		roomsByJid.put(room.jid, room);
		int idx = findInsertIndex(room);
		roomList.add(idx, room);

	}

	/**
	 * The list removal matches by equals. Room does not override it, so this only removes that
	 * exact object.
	 */
	public void remove(Room room) {
		   Log.e("eventevent", String.valueOf(room));
		roomsByJid.remove(room.jid);
		roomList.remove(room);
	}

	public void update(Room room) {
		roomsByJid.put(room.jid, room);
		roomList.remove(room);
		// Only the list entry equal to this exact object is moved. Another object with the same
		// jid stays in the list.
		roomList.add(findInsertIndex(room), room);
	}

	// Binary search for the insert position by jid, ignoring case, from 0 to size. Equal jids go
	// after existing ones.
	public int findInsertIndex(Room room) {
		int topIdx = 0;
		int endIdx = roomList.size();
		if (endIdx == 0)
			return 0;
		while (Math.abs(topIdx - endIdx) > 1) {
			int curIdx = topIdx + endIdx;
			curIdx /= 2;
			Room middle = roomList.get(curIdx);
			if (room.jid.compareToIgnoreCase(middle.jid) < 0)
				endIdx = curIdx;
			else
				topIdx = curIdx;
		}
		return room.jid.compareToIgnoreCase(roomList.get(topIdx).jid) < 0 ? topIdx : topIdx + 1;
	}
	
	
}
