/*
 * Shows the profile screen for the chat address passed as the "jid" intent extra. onCreate binds
 * the views, shows any cached avatar file and, when melodyService reports an authenticated
 * connection, starts background tasks. Plain addresses get VCardTask, PresenceVersionTask and
 * PresenceInfoTask. Room addresses get VCardTask, VersionTask and MucInfoTask. The tasks share the
 * activity's view fields, loaders and vCard, and VCardTask.onPreExecute binds most of the text
 * views, so it has to run before any task that writes to them. The copy buttons go through
 * actionClick, and the add-friend row uses the static groupName.
 */
package info.teldano.android.MemberAdapter.profail;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.github.johnpersano.supertoasts.library.Style;
import com.github.johnpersano.supertoasts.library.SuperActivityToast;
import com.github.johnpersano.supertoasts.library.SuperToast;
import com.github.ybq.android.spinkit.style.DoubleBounce;
import com.github.ybq.android.spinkit.style.ThreeBounce;
import com.github.ybq.android.spinkit.style.Wave;

import info.teldano.android.AvatarFactory;
import info.teldano.android.MemberAdapter.Member;
import info.teldano.android.StoragePaths;
import info.teldano.android.nawrs.MelodyService;
import info.teldano.android.talk.AppGlobals;
import info.teldano.android.vrvbnm.img;
import info.teldano.imageslider.FullScreenViewActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.packet.Version;

 public class PageProfailShow extends AppCompatActivity {

	/**
	 * Default shared preferences; they are fetched in onCreate but never read in this class.
	 */
	private SharedPreferences preferences;
	/**
	 * Read only by the add-friend click handler. This class never assigns it, so while it is null
	 * a click on the add-friend row does nothing.
	 */
	public static String groupName;
	/**
	 * Static so other code can reach it. onCreate binds it to the add-friend row and disables it,
	 * and the click handler disables it again after each attempt.
	 */
	public static LinearLayout addFriendLayout;
	/**
	 * Carries loadingIndicator as its right drawable until VCardTask clears it, or until
	 * PresenceInfoTask finds the contact offline.
	 */
	public static TextView friendCountView;
	/**
	 * Wave spinner created in onCreate and started by PresenceInfoTask.onPreExecute. Only the
	 * offline branch of PresenceInfoTask stops it.
	 */
	public static Wave loadingIndicator;
	/**
	 * Address of the profile being shown, taken from the intent. Every task and the avatar file
	 * name derive from it.
	 */
	private String jid;
	private MelodyService melodyService;
	private ThreeBounce versionLoader;
	private ThreeBounce nickNameLoader;
	private ThreeBounce addressLoader;
	private ThreeBounce phoneLoader;
	private ThreeBounce birthdayLoader;
	private ThreeBounce emailLoader;
	private ThreeBounce urlLoader;
	private ThreeBounce descriptionLoader;
	private TextView addressView;
	private TextView phoneView;
	private TextView birthdayView;
	private TextView emailView;
	private TextView urlView;
	private TextView descriptionView;
	private TextView resourceNameView;
	private TextView jidView;
	private TextView resourceView;
	private TextView affiliationView;
	private TextView rankView;
	/**
	 * Avatar view of the project type img. Glide loads into it from both onCreate and VCardTask.
	 */
	private img photoView;
	private SuperActivityToast toaster;
	private ImageView statusImageView;
	/**
	 * Written by VCardTask's background thread and read later by its delayed UI runnable. It is
	 * replaced on each VCardTask run.
	 */
	private VCard vCard;
	private TextView versionView;
	private TextView statusView;
	private TextView statusIconView;
	private TextView nickNameView;
	private TextView mailNameView;
	/**
	 * Raw avatar bytes from the loaded vCard. A null value means the default drawable is shown and
	 * any cached file is deleted.
	 */
	private byte[] avatarBytes = null;
	/**
	 * Outer roster entry, written only by the add-friend handler. The tasks declare their own
	 * fields with the same name, which shadow this one.
	 */
	private RosterEntry rosterEntry = null;
	private ProgressBar progressBar;

	@SuppressLint("StaticFieldLeak")
	private class PresenceVersionTask extends AsyncTask<Void, Void, IQ> {

		@Override
		protected IQ doInBackground(Void... params) {

			// Queries every known presence (resource) of the contact, but the return inside the
			// loop stops after the first one that yields an IQ or a timeout. A later presence is
			// tried only if the cast to IQ throws.
			Iterator<Presence> iterator = melodyService.getRoster(MelodyService.currentAccount).getPresences(jid);

			while (iterator.hasNext()) {
				Presence presence = iterator.next();
				Version version = new Version();
				// Uses the current time in milliseconds as the packet ID, so the collector's
				// PacketIDFilter matches only the reply to this request.
				version.setPacketID(System.currentTimeMillis() + "");
				version.setType(IQ.Type.GET);
				String realFrom = presence.getFrom();
				version.setTo(realFrom);

				// The collector is created before the packet is sent, so a fast reply cannot
				// arrive before anything is listening for it.
				PacketCollector packetCollector = melodyService.getConnection(MelodyService.currentAccount)
						.createPacketCollector(new PacketIDFilter(version.getPacketID()));
				melodyService.getConnection(MelodyService.currentAccount).sendPacket(version);
				try {
					// Blocks up to 5000 ms. Smack returns null on timeout, and onPostExecute then
					// shows the fallback label.
					return (IQ) packetCollector.nextResult(5000);
				} catch (ClassCastException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		protected void onPostExecute(IQ result) {
			// Always stops the spinner first, so it does not keep running when the reply is
			// missing or of an error type.
			versionLoader.stop();
			try {
				String versionString = "غير معروف";
				// Casts to Version only for a RESULT reply. Error replies and timeouts keep the
				// fallback text.
				if (result != null && result.getType() == IQ.Type.RESULT) {
					Version jabberVersion = (Version) result;
					versionString = describeVersion(jabberVersion);
				}

				versionView.setText(versionString);
			} catch (NullPointerException e) {
				Toast.makeText(PageProfailShow.this, "اعد المحاولة هناك خطأ ما", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}

		protected void onPreExecute() {
			// Creates a fresh spinner on each run. setBounds is required because
			// setCompoundDrawables draws with the drawable's own bounds. versionView must already
			// be bound, which VCardTask.onPreExecute does when onCreate starts VCardTask first.
			versionLoader = new ThreeBounce();
			versionLoader.setBounds(0, 0, 100, 100);
			versionLoader
					.setColor(getResources().getColor(info.teldano.R.color.colorPrimary));
			versionView.setCompoundDrawables(null, null, versionLoader, null);
			versionLoader.start();
			
		}
	}

	@SuppressLint("StaticFieldLeak")
	private class VCardTask extends AsyncTask<Integer, Void, Integer> {

		private RosterEntry rosterEntry = null;

		@Override
		protected Integer doInBackground(Integer... params) {
			// Starts from an empty VCard so that, if load fails, the UI step still has an object
			// whose getters return null.
			vCard = new VCard();
			try {
				// Load failures are swallowed and the task still returns 1. The UI step therefore
				// treats "no vCard" the same as a vCard with empty fields.
				vCard.load(melodyService.getConnection(MelodyService.currentAccount), jid);
			} catch (Exception e) {
			}
			return 1;
		}

		protected void onPostExecute(final Integer result) {
			// The Handler is created in onPostExecute, which runs on the main thread, so the
			// delayed runnable also runs there, 1200 ms after the load finishes.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {

					progressBar.setVisibility(View.GONE);

					// Stops all seven field spinners and removes them from their views, whether or
					// not the vCard supplied a value.
					nickNameLoader.stop();
					addressLoader.stop();
					phoneLoader.stop();
					birthdayLoader.stop();
					emailLoader.stop();
					urlLoader.stop();
					descriptionLoader.stop();

					nickNameView.setCompoundDrawables(null, null, null, null);
					addressView.setCompoundDrawables(null, null, null, null);
					phoneView.setCompoundDrawables(null, null, null, null);
					birthdayView.setCompoundDrawables(null, null, null, null);
					emailView.setCompoundDrawables(null, null, null, null);
					urlView.setCompoundDrawables(null, null, null, null);
					descriptionView.setCompoundDrawables(null, null, null, null);
					// Also removes the Wave from friendCountView, though loadingIndicator itself
					// is not stopped here.
					friendCountView.setCompoundDrawables(null, null, null, null);

					// Read before postToUi is called, so the nested runnable sees the value this
					// vCard holds at this point.
					avatarBytes = vCard.getAvatar();

					try {
						melodyService.postToUi(new Runnable() {

							@Override
							public void run() {
								
						
						
						if (avatarBytes != null) {
							// Cache file name is the address with "/" turned into "%". For
							// example, "room@host/nick" becomes "room@host%nick". onCreate and the
							// full-screen intent use the same rule, so they find the same file.
							String avatarFileName = jid.replaceAll("/", "%");
							File avatarDir = new File(StoragePaths.imageCacheDir);
							File avatarImage = new File(StoragePaths.imageCacheDir + "/" + avatarFileName);
							// Deletes the old file first, so a shorter new avatar never leaves
							// trailing bytes from the previous image.
							if (avatarImage.exists()) {
								avatarImage.delete();
							}
							if (!avatarDir.exists()) {
								avatarDir.mkdirs();
							}
							// If the stream cannot be opened, the write is skipped. The finally
							// block still loads whatever file exists.
							FileOutputStream imageOutStream = null;
							try {
								imageOutStream = new FileOutputStream(
										StoragePaths.imageCacheDir + "/" + avatarFileName);
							} catch (FileNotFoundException exception) {
								exception.printStackTrace();
							}
							try {
								if (imageOutStream != null) {
									try {
										imageOutStream.write(avatarBytes);
									} finally {
										imageOutStream.close();
									}
								}
							} catch (IOException exception) {
								exception.printStackTrace();
							} finally {
								// Runs after the write attempt whatever its outcome, and loads the
								// file only if it now exists.
								if (avatarImage.exists()) {
									try {
										// Glide.with throws IllegalArgumentException for a
										// destroyed activity. The isFinishing check and the catch
										// together keep the update from failing after the screen
										// closes.
										if (!isFinishing()) {
											Glide
													.with(PageProfailShow.this).load(avatarImage)
													.apply(new RequestOptions()
															.transforms(new Transformation[]{new CenterCrop(),new RoundedCorners(20)}).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
													.into(photoView);
										}
									} catch (IllegalArgumentException exception) {
										exception.printStackTrace();
									}
								}
							}
						} else {
							// With no avatar in the vCard, any cached file for this address is
							// removed, so a later onCreate shows the default image.
							String avatarFileName = jid.replaceAll("/", "%");
							File avatarImage = new File(StoragePaths.imageCacheDir + "/" + avatarFileName);
							if (avatarImage.exists()) {
								avatarImage.delete();
							}
							try {
								if (!isFinishing()) {
									Glide
											.with(PageProfailShow.this).load(Integer.valueOf(info.teldano.R.drawable.avatar_contact))
											.apply(
													new RequestOptions().transforms(new Transformation[]{new CenterCrop(),new RoundedCorners(20)}).signature(new ObjectKey(
															Long.valueOf(System.currentTimeMillis()))))
											.into(photoView);
								}
							} catch (IllegalArgumentException exception) {
								exception.printStackTrace();
							}
						}
						// Each field is overwritten only when the vCard has a value, so the
						// layout's placeholder text stays for missing fields.
						if (vCard.getNickName() != null) {
							nickNameView.setText(vCard.getNickName());
						}
						// Uses the country part of the home address, the VOICE home phone, and the
						// BDAY, URL and DESC raw fields.
						if (vCard.getAddressFieldHome("CTRY") != null) {
							addressView.setText(vCard.getAddressFieldHome("CTRY"));
						}
						if (vCard.getPhoneHome("VOICE") != null) {
							phoneView.setText(vCard.getPhoneHome("VOICE"));
						}
						if (vCard.getField("BDAY") != null) {
							birthdayView.setText(vCard.getField("BDAY"));
						}
						if (vCard.getEmailHome() != null) {
							emailView.setText(vCard.getEmailHome());
						}
						if (vCard.getField("URL") != null) {
							urlView.setText(vCard.getField("URL"));
						}
						if (vCard.getField("DESC") != null) {
							descriptionView.setText(vCard.getField("DESC"));
						}
						}});
								
					}
					catch (NullPointerException e){
						
						// Shown when a NullPointerException escapes postToUi while it is being
						// called, for example if melodyService is null.
						Toast.makeText(PageProfailShow.this, "اعد المحاولة هناك خطأ ما", Toast.LENGTH_LONG).show();
						e.printStackTrace();
						
					}
				
					
		
					
					
				}
			}, 1200);
		}

		protected void onPreExecute() {
			// Binds the text views the later tasks and actionClick depend on. This is why onCreate
			// starts VCardTask before the other tasks.
			jidView = (TextView) findViewById(info.teldano.R.id.email);
			jidView.setText(jid);
			mailNameView = (TextView) findViewById(info.teldano.R.id.mailname);
			resourceView = (TextView) findViewById(info.teldano.R.id.resource);
			resourceNameView = (TextView) findViewById(info.teldano.R.id.resname);
			affiliationView = (TextView) findViewById(info.teldano.R.id.bouth);
			rankView = (TextView) findViewById(info.teldano.R.id.rtba);
			versionView = (TextView) findViewById(info.teldano.R.id.version);
			nickNameView = (TextView) findViewById(info.teldano.R.id.myname);
			addressView = (TextView) findViewById(info.teldano.R.id.addres);
			phoneView = (TextView) findViewById(info.teldano.R.id.phone);
			birthdayView = (TextView) findViewById(info.teldano.R.id.mylad);
			emailView = (TextView) findViewById(info.teldano.R.id.mail);
			descriptionView = (TextView) findViewById(info.teldano.R.id.frommy);
			urlView = (TextView) findViewById(info.teldano.R.id.wep);
			statusView = (TextView) findViewById(info.teldano.R.id.status_title);
			statusIconView = (TextView) findViewById(info.teldano.R.id.status_icon);

			nickNameLoader = new ThreeBounce();
			// Field spinners are 50 by 100 pixels, and the version spinner is 100 by 100.
			nickNameLoader.setBounds(0, 0, 50, 100);
			nickNameLoader
					.setColor(getResources().getColor(info.teldano.R.color.colorPrimary));
			addressLoader = new ThreeBounce();
			addressLoader.setBounds(0, 0, 50, 100);
			addressLoader
					.setColor(getResources().getColor(info.teldano.R.color.colorPrimary));
			phoneLoader = new ThreeBounce();
			phoneLoader.setBounds(0, 0, 50, 100);
			phoneLoader
					.setColor(getResources().getColor(info.teldano.R.color.colorPrimary));
			birthdayLoader = new ThreeBounce();
			birthdayLoader.setBounds(0, 0, 50, 100);
			birthdayLoader
					.setColor(getResources().getColor(info.teldano.R.color.colorPrimary));
			emailLoader = new ThreeBounce();
			emailLoader.setBounds(0, 0, 50, 100);
			emailLoader
					.setColor(getResources().getColor(info.teldano.R.color.colorPrimary));
			urlLoader = new ThreeBounce();
			urlLoader.setBounds(0, 0, 50, 100);
			urlLoader
					.setColor(getResources().getColor(info.teldano.R.color.colorPrimary));
			descriptionLoader = new ThreeBounce();
			descriptionLoader.setBounds(0, 0, 50, 100);
			descriptionLoader
					.setColor(getResources().getColor(info.teldano.R.color.colorPrimary));
			// The nickname and address spinners go in the right slot, and the other five in the
			// left slot (setCompoundDrawables takes left, top, right, bottom).
			nickNameView.setCompoundDrawables(null, null, nickNameLoader, null);
			addressView.setCompoundDrawables(null, null, addressLoader, null);
			phoneView.setCompoundDrawables(phoneLoader, null, null, null);
			birthdayView.setCompoundDrawables(birthdayLoader, null, null, null);
			emailView.setCompoundDrawables(emailLoader, null, null, null);
			urlView.setCompoundDrawables(urlLoader, null, null, null);
			descriptionView.setCompoundDrawables(descriptionLoader, null, null, null);
			nickNameLoader.start();
			addressLoader.start();
			phoneLoader.start();
			birthdayLoader.start();
			emailLoader.start();
			urlLoader.start();
			descriptionLoader.start();
			// The progress bar stays visible until the delayed runnable in onPostExecute hides it.
			progressBar.setVisibility(View.VISIBLE);
			
		}
	}
	
	@SuppressLint("StaticFieldLeak")
	private class PresenceInfoTask extends AsyncTask<String, Void, Void>{

		private Presence presence;
		private String statusText;
		private AvatarFactory avatarLoader;
		private String presenceText;
		/**
		 * Shadows the activity's rosterEntry, so lookups here never change what the add-friend
		 * handler sees.
		 */
		private RosterEntry rosterEntry = null;
		private String typeName = null;
		
		@Override
		protected Void doInBackground(String... params) {
			
			// Lower-cased caps nodes that contain this prefix trigger the "test" message below.
			String prefix = "http://chat.example/caps";
			
			// Contacts whose client advertises this caps node get a "test" message
			String node = melodyService.getCapsNode(MelodyService.currentAccount, jid);
			if(node!=null && node.toLowerCase().contains(prefix)){
            // A normal-type message with the property "test" set to 5 and a time-based packet ID.
            final Message message = new Message(jid, Message.Type.normal);
            String pid = System.currentTimeMillis() + "";
            message.setProperty("test", 5);
            message.setPacketID(pid);
           // Sends from a separate thread. The packet goes out only when a connection exists and
           // has a logged-in user.
           Thread thread = new Thread(){
        	  
        	   public void run(){
        		   XMPPConnection connection = melodyService.getConnection(MelodyService.currentAccount);
        		   if (connection != null && connection.getUser() != null
                           ) {
                      
       					connection.sendPacket(message);
                   
       					}
            	   
       				};
            };
            	   thread.start();
			}
               
		
			statusText = melodyService.getStatus(MelodyService.currentAccount, jid);
			if (statusText == null) {
				// A single space replaces a missing status, so the status view is cleared rather
				// than left with its layout text.
				statusText = " ";
			}
			
			avatarLoader = melodyService.getAvatarFactory();
			presence = melodyService.getPresenceFor(MelodyService.currentAccount, jid);
			Iterator<Presence> iterator = melodyService.getRoster(MelodyService.currentAccount).getPresences(jid);

			// Builds one line per available resource. For example, an available "a@host/phone" and
			// an unavailable "a@host/pc" give "phone\n".
			presenceText = "";
			if (iterator != null) {
				while (iterator.hasNext()) {
					Presence presence = iterator.next();
					if (presence.isAvailable()) {
						String resourceName = StringUtils.parseResource(presence.getFrom());
						presenceText = presenceText + resourceName + "\n";
					}
				}
			}
			try {
				rosterEntry = melodyService.getRoster(MelodyService.currentAccount).getEntry(jid);

			} catch (RuntimeException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Holds the roster subscription type name, such as "both" or "none", or a fixed label
			// when the address is not in the roster.
			typeName = (rosterEntry != null) ? rosterEntry.getType().name() : "ليس مضاف لديك";

			return null;
		}
		
		protected void onPostExecute(final Void param){
			try {
				melodyService.postToUi(new Runnable() {
					public void run() {
						statusView.setText(statusText);
						statusImageView.setImageBitmap(avatarLoader.createStatusBitmap(presence));
						statusIconView.setText(describePresence(presence));
						resourceView.setText(presenceText);
						try {
							affiliationView.setText(typeName);
						} catch (Exception ignored) {
						}
						

						// Compares against the offline label returned by describePresence, so the
						// two strings must stay identical. Only then are the Wave and its drawable
						// removed.
						if(describePresence(presence).contains("غير متصل")){
							loadingIndicator.stop();
							friendCountView.setCompoundDrawables(null, null, null, null);
						}
						
						
					}
				});

			} catch (NullPointerException e) {
				Toast.makeText(PageProfailShow.this, "اعد المحاولة هناك خطأ ما", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}

			
			
		}
		
		protected void onPreExecute(){
			
			// loadingIndicator is created in onCreate before any task starts, so it is non-null
			// here.
			loadingIndicator.start();
			
		}
		
	}
	
	
	@SuppressLint("StaticFieldLeak")
	private class MucInfoTask extends AsyncTask<String, Void, Void>{
		private Presence presence;
		private String statusText;
		private AvatarFactory avatarLoader;
		/**
		 * Set only when the presence carries a MUC user extension. It is either the occupant's
		 * real address or the room address.
		 */
		private String memberJid; 
		private RosterEntry rosterEntry = null;
		private String bareJid = "";
		private String roleText = "";
		
		@Override
		protected Void doInBackground(String... params) {
			avatarLoader = melodyService.getAvatarFactory();
			// Contacts whose client advertises this caps node get a "test" message
			String node = melodyService.getCapsNode(MelodyService.currentAccount, jid);
		String prefix = "http://chat.example/caps";
			if(node!=null && node.toLowerCase().contains(prefix)){
            final Message message = new Message(jid, Message.Type.normal);
            String pid = System.currentTimeMillis() + "";
            message.setProperty("test", 5);
            message.setPacketID(pid);
           Thread thread = new Thread(){
        	  
        	   public void run(){
        		   XMPPConnection connection = melodyService.getConnection(MelodyService.currentAccount);
					if (connection != null && connection.getUser() != null
                          ) {
                     
      					connection.sendPacket(message);
                  
      					}
           	   
      				};
           };
           	   thread.start();
			}
			
			// The result of this call is discarded.
			melodyService.getRoster(MelodyService.currentAccount).getPresences(jid);
			try {
				rosterEntry = melodyService.getRoster(MelodyService.currentAccount).getEntry(jid);

			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (RuntimeException e) {
				e.printStackTrace();

			}

			bareJid = StringUtils.parseName(jid) + "@" + StringUtils.parseServer(jid);
			presence = melodyService.getPresenceFor(MelodyService.currentAccount, jid);
			statusText = melodyService.getStatus(MelodyService.currentAccount, jid);
			// Dereferences the presence directly and reads the MUC user extension ("x" element)
			// from the occupant's presence in the room.
			MUCUser mucUser = (MUCUser) melodyService.getPresenceFor(MelodyService.currentAccount,
					jid).getExtension("x", "http://jabber.org/protocol/muc#user");

			if (mucUser != null) {

				MUCUser.Item item = mucUser.getItem();

				String affiliation = item.getAffiliation();
				String affiliationText = "";
				String roleName = "";

				// Maps the owner, admin, member and none affiliations to Arabic labels. Any other
				// value leaves the label empty.
				if (affiliation.equals("owner")) {

					affiliationText = "اونر";
				}
				if (affiliation.equals("admin")) {
					affiliationText = "ادمن";
				}
				if (affiliation.equals("member")) {

					affiliationText = "عضو";
				}
				if (affiliation.equals("none")) {

					affiliationText = "زائر";
				}
				String role = item.getRole();
				// Maps the participant, moderator and visitor roles to labels in the same way.
				if (role.equals("participant")) {

					roleName = "مشارك";
				}
				if (role.equals("moderator")) {
					roleName = "مشرف";
				}
				if (role.equals("visitor")) {

					roleName = "صامت";
				}
				if (affiliation != null && role != null) {

					// Formats the result as a leading space, then affiliation, a slash and role.
					// For example, admin and moderator give " ادمن/مشرف", and unknown values on
					// both sides give " /".
					roleText = " " + affiliationText + "/" + roleName;
				}

				String _memberJid = item.getJid();

				// The room exposes a real address only to some viewers. Anything of three
				// characters or fewer is treated as absent, and the room address is used instead.
				if (_memberJid != null && _memberJid.length() > 3) {

					memberJid = _memberJid;
				} else {

					memberJid = jid;
				}
			}
		
			
			
			return null;
		}

		protected void onPostExecute(Void param){
			
			try {
				// onPostExecute already runs on the main thread, so runOnUiThread runs the
				// runnable at once. The NullPointerException catch therefore covers its body.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A server part containing "conference" means no real address was found.
						// The room name is shown and the labels are renamed to fit a room, and the
						// resource view below then shows the nickname.
						if(StringUtils.parseServer(memberJid).contains("conference")){
							jidView.setText(StringUtils.parseName(memberJid));
							mailNameView.setText("الغرفة");
							resourceNameView.setText("الاسم");
						}else{
							jidView.setText(StringUtils.parseBareAddress(memberJid));
						}
						rankView.setText("الرتبة");
						resourceView.setText(StringUtils.parseResource(memberJid));
						affiliationView.setText(roleText);
						statusView.setText(statusText);
						statusImageView.setImageBitmap(avatarLoader.createStatusBitmap(presence));
						statusIconView.setText(describePresence(presence));
						
					}
				});

			} catch (NullPointerException e) {
				Toast.makeText(PageProfailShow.this, "اعد المحاولة هناك خطأ ما", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
			
			
		}
		
		protected void onPreExecute(){
			
			
			
		}
		
		
		
	}

	@SuppressLint("StaticFieldLeak")
	private class VersionTask extends AsyncTask<String, Void, IQ> {

		protected IQ doInBackground(String... params) {
			Version version = new Version();
			// Same time-based ID matching as in PresenceVersionTask, but sent once to the full jid
			// with a longer 9000 ms wait.
			version.setPacketID(System.currentTimeMillis() + "");
			version.setType(IQ.Type.GET);
			version.setTo(jid);
			PacketCollector packetCollector = melodyService.getConnection(MelodyService.currentAccount)
					.createPacketCollector(new PacketIDFilter(version.getPacketID()));
			melodyService.getConnection(MelodyService.currentAccount).sendPacket(version);

			// A timeout gives null, which onPostExecute turns into the fallback label.
			IQ response = (IQ) packetCollector.nextResult(9000);
			return response;
		}

		@Override
		protected void onPostExecute(IQ result) {
			// Stops the spinner that onPreExecute attached, whatever the reply.
			versionLoader.stop();
			try {
				String versionString = "غير معروف";
				if (result != null && result.getType() == IQ.Type.RESULT) {
					Version jabberVersion = (Version) result;
					versionString = describeVersion(jabberVersion);
				}

				versionView.setText(versionString);
			} catch (NullPointerException e) {
				Toast.makeText(PageProfailShow.this, "اعد المحاولة هناك خطأ ما", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			// Relies on versionView having been bound by VCardTask.onPreExecute. onCreate calls
			// VCardTask.execute just before this task.
			versionLoader = new ThreeBounce();
			versionLoader.setBounds(0, 0, 100, 100);
			versionLoader
					.setColor(getResources().getColor(info.teldano.R.color.colorPrimary));
			versionView.setCompoundDrawables(null, null, versionLoader, null);
			versionLoader.start();
		}
	}

	private String describePresence(Presence presence) {

		// A null presence and any type other than available or error both give the offline label.
		// Available presences are split by mode, and an unset or unmatched mode gives the plain
		// online label.
		if (presence != null) {
			Presence.Type presenceType = presence.getType();
			if (presenceType == Presence.Type.available) {
				Presence.Mode presenceMode = presence.getMode();
				if (presenceMode == Presence.Mode.away) {

					return "بعيد";
				} else if (presenceMode == Presence.Mode.xa) {

					return "غير متوفر";
				} else if (presenceMode == Presence.Mode.dnd) {

					return "مشغول";
				} else if (presenceMode == Presence.Mode.chat) {

					return "متوفر للدردشة";
				} else {
					return "متصل";
				}
			} else if (presenceType == Presence.Type.error) {

				return "لا يتوفر معلومات";
			} else {
				return "غير متصل";
			}
		}

		return "غير متصل";
	}

	private String describeVersion(Version version) {
		String os = version.getOs();
		String versionPacketVersion = version.getVersion();
		String name = version.getName();
		// Joins name and version with a newline and appends the OS only when present. For example,
		// "app", "2.0" and null give "app\n2.0". A null name or version shows as the text "null".
		String packetVersion = name + "\n" + versionPacketVersion;
		if (os != null) {
			packetVersion = packetVersion + "\n" + os;
		}
		return packetVersion;
	}

	@SuppressLint("NewApi")
	public void copyText(String jid, String word) {

		// Empty or null text is ignored, with no clipboard change and no toast.
		if (jid != null && jid.length() >= 1) {

			// Before Honeycomb only the android.text ClipboardManager exists. Later versions store
			// a ClipData with a fixed label.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setText(jid);
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("Your OTP", jid);
				clipboard.setPrimaryClip(clip);
			}
			Toast toast = Toast.makeText(getApplicationContext(), "تم نسخ " + word, Toast.LENGTH_SHORT);
			// The toast sits at the bottom-right corner, 50 pixels in from each edge.
			toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, 50, 50);
			toast.show();
		}
	}

	public void actionClick(View view) {

		// Each copy button copies whatever its view currently shows, so copying before a task
		// finishes copies the placeholder text. The checks are independent, and at most one
		// matches a given view.
		if (view.getId() == info.teldano.R.id.copystatus)

		{
			String jid = statusView.getText().toString();
			copyText(jid, "الحالة");
		}

		if (view.getId() == info.teldano.R.id.copyemail)

		{
			String jid = jidView.getText().toString();
			copyText(jid, "الحساب");
		}

		if (view.getId() == info.teldano.R.id.copyver)

		{
			String jid = versionView.getText().toString();
			copyText(jid, "الجهاز");
		}

		if (view.getId() == info.teldano.R.id.copyres)

		{
			String jid = resourceView.getText().toString();
			copyText(jid, "الريسورس");
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Glide's clearDiskCache must run off the main thread, so it gets its own thread. It runs
		// alongside the avatar load below.
		new Thread(new Runnable() {


			@Override
			public void run() {

                if (!isFinishing()) {
                    Glide
                            .get((Context) PageProfailShow.this).clearDiskCache();
                }
			}
		}).start();
		setContentView(info.teldano.R.layout.page_fragment_avater);
		// Obtains the shared service that every task and click handler uses for the connection,
		// roster and presences.
		melodyService = MelodyService.getInstance();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		progressBar = (ProgressBar) findViewById(info.teldano.R.id.progresso);
		DoubleBounce spinner = new DoubleBounce();
		progressBar.setIndeterminateDrawable(spinner);
		spinner.setColor(getResources().getColor(info.teldano.R.color.colorPrimary));
		Intent intent = getIntent();
		jid =intent.getStringExtra( "jid");
		photoView = (img) findViewById(info.teldano.R.id.myphoto);
		friendCountView = (TextView) findViewById(info.teldano.R.id.frindnumber);
		statusImageView = (ImageView) findViewById(info.teldano.R.id.statusivonx);
		addFriendLayout = (LinearLayout) findViewById(info.teldano.R.id.addfrind);
		addFriendLayout.setEnabled(false);
		loadingIndicator = new Wave();
		loadingIndicator.setBounds(0, 0, 100, 100);
		loadingIndicator.setColor(getResources().getColor(info.teldano.R.color.colorPrimary));
		// The Wave only shows after setBounds, because setCompoundDrawables uses the drawable's
		// existing bounds.
		friendCountView.setCompoundDrawables(null, null, loadingIndicator, null);
		ViewCompat
				.setTransitionName((LinearLayout) findViewById(info.teldano.R.id.linearlayout), "detail:header:title");

		// With no authenticated connection, no task runs. The screen then shows only the cached or
		// default avatar and the layout text.
		if (melodyService.hasAuthenticatedConnection() && jid.length() > 1) {

				// Plain addresses get VCardTask first, so its onPreExecute binds versionView and
				// the status views before the other two tasks use them.
				if (!jid.contains("@conference.chat.example")) {
                    try {
                        new VCardTask().execute();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        new PresenceVersionTask().execute();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        new PresenceInfoTask().execute();
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (jid.contains("@conference.chat.example")) {
                    // For room addresses, VCardTask again starts before VersionTask, and both
                    // share one try block.
                    if (StringUtils.parseResource(jid) != "") {
                        try {
                            new VCardTask().execute();
                            new VersionTask().execute();
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // The three null arguments are never read by doInBackground.
                            new MucInfoTask().execute(new String[]{null, null, null});
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
		}
		// Same file name rule as in VCardTask, so a previously saved avatar for this address is
		// shown at once.
		final String avatarPath = StoragePaths.imageCacheDir+"/"+jid.replace("/", "%");
		boolean avatarExists = new File(avatarPath).exists();
		try {
			if (avatarExists) {
				if (!isFinishing()) {
					Glide
							.with(this).load(new File(avatarPath))
							.apply(new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)}).signature(
									new ObjectKey(Long.valueOf(System.currentTimeMillis())))
									.diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
							.into(photoView);
				}
			} else {
				if (!isFinishing()) {
					Glide
							.with(this).load(Integer.valueOf(info.teldano.R.drawable.avatar_contact))
							.apply(
									new RequestOptions().transforms(new Transformation[]{new CenterCrop(), new RoundedCorners(20)}).signature(new ObjectKey(
											Long.valueOf(System.currentTimeMillis()))))
							.into(photoView);
				}
			}
		} catch (IllegalArgumentException exception) {
			exception.printStackTrace();
		}

		photoView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the avatar full screen and passes the cache path and the "%" form of the
				// address.
				Intent intent = new Intent(PageProfailShow.this, FullScreenViewActivity.class);
				intent.putExtra("position", "null");
				intent.putExtra("image", avatarPath);
				intent.putExtra("jidrr", jid.replace("/", "%"));
				startActivity(intent);				
			}
		});
		addFriendLayout.setOnClickListener(new View.OnClickListener() {

			@SuppressLint("InlinedApi")
			@Override
			public void onClick(View v) {
				if (jid.length() > 0) {

					

					if (melodyService.hasAuthenticatedConnection()) {
						if (groupName != null) {
							// group and contactJid both take groupName's value, so the roster
							// lookup, the added entry and the new Member all use that string.
							final String group = groupName;
							final String contactJid = groupName;
							melodyService.postToUi(new Runnable() {
								@Override
								public void run() {
									
                                    // Runs inside melodyService.postToUi, and stores the result in
                                    // the activity's own rosterEntry.
                                    rosterEntry = melodyService.getRoster(MelodyService.currentAccount)
                                            .getEntry(contactJid);
                                    int color = Color.RED;
								    SuperToast notice;

                                    if (rosterEntry == null) {
                                        // A new request is sent only when the address is in
                                        // neither the roster nor memberRegistry. Either existing
                                        // record gives the "already added" notice in red.
                                        if (AppGlobals.memberRegistry.getMember(contactJid) == null) {
                                            melodyService.addRosterEntry(MelodyService.currentAccount, contactJid, group,
                                                    "");
                                            Member contact = new Member();
                                            contact.jid = contactJid;
                                            contact.subscription = "none";
                                            contact.nickname = contactJid;
                                            // The new Member has subscription "none", presenceCode
                                            // 6 and a "new addition" status line.
                                            contact.presenceCode = 6;
                                            contact.statusMessage = "اضافة جديدة";
                                            AppGlobals.memberRegistry.addMember(contact);
                                            Bundle extras = new Bundle();
                                            extras.putString("jid", contactJid);
                                            // Tells listeners through event 2, "CONTACT_UPDATED",
                                            // with the address in the extras bundle.
                                            AppGlobals.listeners.dispatch(2, "CONTACT_UPDATED", extras, null);
                                            toaster = SuperActivityToast.create(PageProfailShow.this,
                                                    new Style(), Style.TYPE_STANDARD);
                                            notice = toaster.b("تم ارسال الطلب")
                                                    .c(2000);
                                            // Dark gray marks a sent request, and red, the
                                            // default, marks a contact already added.
                                            color = Color.DKGRAY;
                                        } else {

                                            toaster = SuperActivityToast.create(PageProfailShow.this,
                                                    new Style(), Style.TYPE_STANDARD);
                                            notice = toaster.b("الشخص مضاف لديك سابقا")
                                                    .c(2000);
                                        }

                                    } else {

                                        toaster = SuperActivityToast.create(PageProfailShow.this,
                                                new Style(), Style.TYPE_STANDARD);
                                        notice = toaster.b("الشخص مضاف لديك سابقا")
                                                .c(2000);
                                    }
										notice.setColor(color)
										.e(1)
										.f(2)
										.n();

									
                                    // The row is disabled after every attempt, whatever its
                                    // outcome.
                                    addFriendLayout.setEnabled(false);

								}
							});
						}
					}
				}

			}
		});
	}
	@Override
	protected void onStop() {
		// Only passes the call to the superclass. The running tasks are not cancelled here.
		super.onStop();
	}
}
