/*
 * Walks through one form exchange at a time: each request is sent on a new background thread, and
 * handleReply prepares the outcome there before posting it to the UI thread. onCreate builds the
 * views and picks the mode, and requestForm sends the opening IQ. The reply then either shows a
 * form, reports an error or finishes the activity. submit turns the inputs into an answer, sends
 * it and routes the reply through handleReply again. The fields form, inputs, sessionId,
 * plainRegistration and newPassword carry state between these steps, with inputs keyed by field
 * variable so submit can match views to fields.
 */
package info.teldano.android.nawrs;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import info.teldano.android.adapters.OptionAdapter;
import info.teldano.android.dbsqlitfor.MelodyProvider;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.commands.AdHocCommand;
import org.jivesoftware.smackx.commands.AdHocCommandNote;
import org.jivesoftware.smackx.packet.AdHocCommandData;
import org.jivesoftware.smackx.packet.DataForm;
import org.jivesoftware.smackx.packet.MUCOwner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Shows a data form (XEP-0004) that an entity sends, lets the user fill it in and sends it back,
 * over the connection of extra "account". Three kinds, chosen by the extras:
 * - "regnew": in-band registration (XEP-0077) at the server "jid", usually over the "tmp"
 * connection; a server that sends no form gets its plain fields (username, password ...) shown as
 * text fields;
 * - "comndx": the ad-hoc command (XEP-0050) "node" at "jid", titled "name"; forms are shown until
 * the command completes, then its notes;
 * - "muc": the configuration form of the room "group" (XEP-0045 owner).
 * On success the activity closes with RESULT_OK.
 */
public class DataFormActivity extends AppCompatActivity {
	private static final int MODE_REGISTER = 0;
	private static final int MODE_COMMAND = 1;
	private static final int MODE_ROOM = 2;

	private int mode;
	private XMPPConnection connection;
	private String jid;
	private String node;
	/**
	 * Set from every command reply and sent back with the submitted answer, so the server can tie
	 * both to one run of the command.
	 */
	private String sessionId;
	/** The form shown; null while waiting for it. */
	private Form form;
	/** The registration reply carried no data form: the plain fields are sent back. */
	private boolean plainRegistration;
	/** The "password" answer of the form sent last; null if it has none. */
	private String newPassword;
	/**
	 * Each shown field's input view, by field variable; submit reads only fields that have an
	 * entry here.
	 */
	private final Map<String, View> inputs = new HashMap<String, View>();

	private TextView instructionsView;
	private LinearLayout fieldsLayout;
	private Button submitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		ScrollView scrollView = new ScrollView(this);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(padding, padding, padding, padding);
		scrollView.addView(content);
		instructionsView = new TextView(this);
		content.addView(instructionsView);
		fieldsLayout = new LinearLayout(this);
		fieldsLayout.setOrientation(LinearLayout.VERTICAL);
		content.addView(fieldsLayout);
		submitButton = new Button(this);
		submitButton.setText("ارسال");
		// Hidden until showForm has put a form on the screen.
		submitButton.setVisibility(View.GONE);
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
		content.addView(submitButton);
		setContentView(scrollView);

		connection = MelodyService.getInstance().getConnection(getIntent().getStringExtra("account"));
		if (getIntent().getBooleanExtra("regnew", false)) {
			mode = MODE_REGISTER;
			jid = getIntent().getStringExtra("jid");
			setTitle("تسجيل حساب جديد");
		} else if (getIntent().getBooleanExtra("comndx", false)) {
			mode = MODE_COMMAND;
			jid = getIntent().getStringExtra("jid");
			node = getIntent().getStringExtra("node");
			setTitle(getIntent().getStringExtra("name"));
		} else {
			// With neither flag set, the extras are read as a room configuration request.
			mode = MODE_ROOM;
			jid = getIntent().getStringExtra("group");
			setTitle("اعدادات الغرفة");
		}
		// Without a connected connection the activity only shows a message and sends nothing.
		if (connection == null || !connection.isConnected()) {
			instructionsView.setText("لست متصل بالخادم!");
			return;
		}
		instructionsView.setText("جاري التحميل...");
		// The request blocks while waiting for its reply, so it runs off the UI thread.
		new Thread() {
			@Override
			public void run() {
				requestForm();
			}
		}.start();
	}

	/** Asks the entity for its form (off the UI thread). */
	private void requestForm() {
		IQ request;
		if (mode == MODE_REGISTER) {
			request = new Registration();
			request.setType(IQ.Type.GET);
		} else if (mode == MODE_COMMAND) {
			// A command starts with a SET carrying action execute; its reply carries the first
			// form and the session id.
			AdHocCommandData command = new AdHocCommandData();
			command.setType(IQ.Type.SET);
			command.setNode(node);
			command.setAction(AdHocCommand.Action.execute);
			request = command;
		} else {
			// An owner GET asks the room for its configuration form.
			request = new MUCOwner();
			request.setType(IQ.Type.GET);
		}
		request.setTo(jid);
		handleReply(send(request));
	}

	/** Reads the answers from the fields and sends the filled-in form. */
	private void submit() {
		// The answer is built from the shown form's fields, each filled with the values read from
		// its input view.
		final Form answer = form.createAnswerForm();
		final Map<String, String> plainFields = new HashMap<String, String>();
		Iterator<FormField> fields = form.getFields();
		while (fields.hasNext()) {
			FormField field = fields.next();
			View input = inputs.get(field.getVariable());
			// Hidden and fixed fields, and fields without a variable, have no input view and get
			// no values here.
			if (input == null)
				continue;
			List<String> values = readValues(field, input);
			FormField answerField = answer.getField(field.getVariable());
			for (String value : values)
				answerField.addValue(value);
			// Only the first value of each field is kept in the plain map, which serves plain
			// registration and the new password.
			plainFields.put(field.getVariable(), values.isEmpty() ? "" : values.get(0));
		}
		// Kept before sending so handleReply can store it once a password change command
		// completes.
		newPassword = plainFields.get("password");
		// Stops a second submit while this one waits; handleReply enables the button again on the
		// UI thread.
		submitButton.setEnabled(false);
		new Thread() {
			@Override
			public void run() {
				IQ request;
				if (mode == MODE_REGISTER) {
					Registration registration = new Registration();
					// A registration without a data form is answered with plain attributes, the
					// others with the filled form.
					if (plainRegistration)
						registration.setAttributes(plainFields);
					else
						registration.addExtension(answer.getDataFormToSend());
					request = registration;
				} else if (mode == MODE_COMMAND) {
					AdHocCommandData command = new AdHocCommandData();
					command.setNode(node);
					command.setSessionID(sessionId);
					// Every command submission asks to complete, with the session id from the last
					// reply.
					command.setAction(AdHocCommand.Action.complete);
					command.setForm(answer.getDataFormToSend());
					request = command;
				} else {
					MUCOwner owner = new MUCOwner();
					owner.addExtension(answer.getDataFormToSend());
					request = owner;
				}
				request.setType(IQ.Type.SET);
				request.setTo(jid);
				handleReply(send(request));
			}
		}.start();
	}

	/** Shows the form a reply carries, an error, or the end of the exchange (off the UI thread). */
	private void handleReply(final IQ reply) {
		final String error;
		Form next = null;
		String instructions = null;
		String done = null;
		// send() returns null when no reply arrived within the reply timeout.
		if (reply == null) {
			error = "لا يوجد رد من الخادم";
		} else if (reply.getType() == IQ.Type.ERROR) {
			error = reply.getError() != null ? reply.getError().toString() : "خطأ";
		} else {
			error = null;
			if (mode == MODE_COMMAND) {
				AdHocCommandData command = (AdHocCommandData) reply;
				sessionId = command.getSessionID();
				if (command.getStatus() == AdHocCommand.Status.completed) {
					List<String> notes = new ArrayList<String>();
					boolean refused = false;
					for (AdHocCommandNote note : command.getNotes()) {
						notes.add(note.getValue());
						// Any note of type error marks the command as refused.
						refused |= note.getType() == AdHocCommandNote.Type.error;
					}
					// The account's stored password follows a change the server accepted, so the next login uses it.
					if (!refused && newPassword != null && node.endsWith("#repassword")) {
						ContentValues values = new ContentValues();
						values.put("password", newPassword);
						getContentResolver().update(MelodyProvider.accountUri, values, "jid = ?",
								new String[]{getIntent().getStringExtra("account")});
					}
					// Notes are joined one per line, so two notes give two lines; without notes, a
					// fixed text is shown.
					done = notes.isEmpty() ? "تم" : TextUtils.join("\n", notes);
				} else if (command.getForm() != null) {
					// A further stage: the new form replaces the current one on the screen.
					next = new Form(command.getForm());
				} else {
					done = "تم";
				}
			} else if (reply.getType() == IQ.Type.RESULT && form != null) {
				// The answer to a submitted registration or room configuration.
				done = mode == MODE_REGISTER ? "تم انشاء الحساب" : "تم حفظ الاعدادات";
			} else {
				// Otherwise the reply is searched for a data form extension; next stays null if it
				// carries none.
				next = Form.getFormFrom(reply);
				if (next == null && mode == MODE_REGISTER && reply instanceof Registration) {
					// A registration reply with only plain fields is turned into a form of text
					// fields, shown with the registration's own instructions.
					next = plainForm((Registration) reply);
					instructions = ((Registration) reply).getInstructions();
				} else if (next == null) {
					// With nothing to fill in, the activity shows a fixed text and finishes with
					// RESULT_OK.
					done = "لا يوجد نموذج";
				}
			}
		}
		// Copied into finals so the UI runnable can read them.
		final Form shown = next;
		final String text = instructions;
		final String result = done;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				submitButton.setEnabled(true);
				if (error != null) {
					Toast.makeText(DataFormActivity.this, error, Toast.LENGTH_LONG).show();
					// An error before any form replaces the loading text; with a form shown, the
					// form stays for another try.
					if (form == null)
						instructionsView.setText(error);
				} else if (result != null) {
					Toast.makeText(DataFormActivity.this, result, Toast.LENGTH_LONG).show();
					setResult(RESULT_OK);
					finish();
				} else {
					showForm(shown, text);
				}
			}
		});
	}

	/** A form of text fields built from a registration reply without a data form. */
	private Form plainForm(Registration registration) {
		// Sets the flag that submit checks to send attributes instead of a data form.
		plainRegistration = true;
		Form plain = new Form(new DataForm(Form.TYPE_FORM));
		if (registration.getAttributes() != null) {
			for (String name : registration.getAttributes().keySet()) {
				// These two are not answers the user gives, so they get no field.
				if (name.equals("instructions") || name.equals("registered"))
					continue;
				FormField field = new FormField(name);
				field.setType(name.equals("password") ? FormField.TYPE_TEXT_PRIVATE : FormField.TYPE_TEXT_SINGLE);
				// Only username and password get fixed labels; other names are shown as they are.
				field.setLabel(name.equals("username") ? "اسم المستخدم" : name.equals("password") ? "كلمة المرور" : name);
				// Every plain field is marked required, so each label ends with an asterisk.
				field.setRequired(true);
				plain.addField(field);
			}
		}
		return plain;
	}

	private void showForm(Form shown, String instructions) {
		form = shown;
		// Clearing both lets a later form, such as a command's next stage, replace the previous
		// one.
		inputs.clear();
		fieldsLayout.removeAllViews();
		if (shown.getTitle() != null)
			setTitle(shown.getTitle());
		// The form's own instructions win over those passed in; with neither, the view is hidden.
		String text = shown.getInstructions() != null ? shown.getInstructions() : instructions;
		instructionsView.setText(text);
		instructionsView.setVisibility(text != null ? View.VISIBLE : View.GONE);
		Iterator<FormField> fields = shown.getFields();
		while (fields.hasNext()) {
			FormField field = fields.next();
			if (FormField.TYPE_HIDDEN.equals(field.getType()))
				continue;
			List<String> values = new ArrayList<String>();
			Iterator<String> it = field.getValues();
			while (it.hasNext())
				values.add(it.next());
			// Fixed fields, and any field without a variable, are shown as read-only text with one
			// value per line and are not answered.
			if (FormField.TYPE_FIXED.equals(field.getType()) || field.getVariable() == null) {
				TextView fixed = new TextView(this);
				fixed.setText(TextUtils.join("\n", values));
				fieldsLayout.addView(fixed);
				continue;
			}
			String label = field.getLabel() != null ? field.getLabel() : field.getVariable();
			if (field.isRequired())
				label += " *";
			View input = createInput(field, label, values);
			// A checkbox shows the label itself, so only other inputs get a separate label above
			// them.
			if (!(input instanceof CheckBox)) {
				TextView labelView = new TextView(this);
				labelView.setText(label);
				fieldsLayout.addView(labelView);
			}
			fieldsLayout.addView(input);
			inputs.put(field.getVariable(), input);
		}
		submitButton.setVisibility(View.VISIBLE);
	}

	private View createInput(FormField field, String label, List<String> values) {
		String type = field.getType();
		if (FormField.TYPE_BOOLEAN.equals(type)) {
			CheckBox checkBox = new CheckBox(this);
			checkBox.setText(label);
			// A boolean starts checked only when its first value is 1 or true; anything else, or
			// no value, starts unchecked.
			checkBox.setChecked(!values.isEmpty() && (values.get(0).equals("1") || values.get(0).equals("true")));
			return checkBox;
		}
		if (FormField.TYPE_LIST_SINGLE.equals(type)) {
			List<String> labels = new ArrayList<String>();
			int selected = 0;
			Iterator<FormField.Option> options = field.getOptions();
			while (options.hasNext()) {
				FormField.Option option = options.next();
				// The spinner starts at the option whose value is among the field's values, the
				// last one if several match, or else at 0.
				if (values.contains(option.getValue()))
					selected = labels.size();
				labels.add(option.getLabel() != null ? option.getLabel() : option.getValue());
			}
			Spinner spinner = new Spinner(this);
			// The spinner lists the options in the field's order, which readValues relies on to
			// map the position back.
			spinner.setAdapter(new OptionAdapter(this, field.getOptions()));
			spinner.setSelection(selected);
			return spinner;
		}
		if (FormField.TYPE_LIST_MULTI.equals(type)) {
			LinearLayout list = new LinearLayout(this);
			list.setOrientation(LinearLayout.VERTICAL);
			Iterator<FormField.Option> options = field.getOptions();
			while (options.hasNext()) {
				FormField.Option option = options.next();
				CheckBox checkBox = new CheckBox(this);
				checkBox.setText(option.getLabel() != null ? option.getLabel() : option.getValue());
				// One checkbox per option, in option order, so readValues can match child i to
				// option i.
				checkBox.setChecked(values.contains(option.getValue()));
				list.addView(checkBox);
			}
			return list;
		}
		EditText editText = new EditText(this);
		if (FormField.TYPE_TEXT_MULTI.equals(type) || FormField.TYPE_JID_MULTI.equals(type)) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			// Multi-line fields show one value per line, which readValues splits again.
			editText.setText(TextUtils.join("\n", values));
		} else if (FormField.TYPE_TEXT_PRIVATE.equals(type)) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			editText.setText(values.isEmpty() ? "" : values.get(0));
		} else {
			editText.setSingleLine(true);
			editText.setText(values.isEmpty() ? "" : values.get(0));
		}
		return editText;
	}

	/** The values an input holds, in the form the field's type is sent in. */
	private List<String> readValues(FormField field, View input) {
		List<String> values = new ArrayList<String>();
		String type = field.getType();
		if (FormField.TYPE_BOOLEAN.equals(type)) {
			values.add(((CheckBox) input).isChecked() ? "1" : "0");
		} else if (FormField.TYPE_LIST_SINGLE.equals(type)) {
			// The spinner position picks the option at that index: with options a, b, c and
			// position 1, the value sent is b.
			int selected = ((Spinner) input).getSelectedItemPosition();
			Iterator<FormField.Option> options = field.getOptions();
			for (int i = 0; options.hasNext(); i++) {
				FormField.Option option = options.next();
				if (i == selected)
					values.add(option.getValue());
			}
		} else if (FormField.TYPE_LIST_MULTI.equals(type)) {
			LinearLayout list = (LinearLayout) input;
			Iterator<FormField.Option> options = field.getOptions();
			for (int i = 0; options.hasNext(); i++) {
				FormField.Option option = options.next();
				if (((CheckBox) list.getChildAt(i)).isChecked())
					values.add(option.getValue());
			}
		} else if (FormField.TYPE_TEXT_MULTI.equals(type) || FormField.TYPE_JID_MULTI.equals(type)) {
			// Split on line breaks with empty lines dropped, so a blank line between two JIDs
			// sends just the two.
			for (String line : ((EditText) input).getText().toString().split("\n"))
				if (line.length() > 0)
					values.add(line);
		} else {
			// Single-line, private and other fields send their whole text, even when it is empty.
			values.add(((EditText) input).getText().toString());
		}
		return values;
	}

	/** Sends an IQ and waits for its answer; null when none comes in time. */
	private IQ send(IQ request) {
		// The collector is made before sending, so a reply that arrives at once is not missed; it
		// matches by packet id.
		PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(request.getPacketID()));
		connection.sendPacket(request);
		// Waits up to Smack's reply timeout and gives null if nothing matched by then.
		IQ reply = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		// Cancelling removes the collector from the connection whether or not a reply came.
		collector.cancel();
		return reply;
	}
}
