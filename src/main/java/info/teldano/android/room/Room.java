/*
 * Holds one room's jid, name, subject and private flag.
 */
package info.teldano.android.room;

public class Room{

	public String jid = "";
	public String name = "";
	public String subject = "";
	public Boolean privateRoom = false;

	public boolean isPrivate() {
		return privateRoom;
	}

}
