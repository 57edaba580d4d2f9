/*
 * Shows a help screen with a toolbar whose up arrow closes the activity, a set of text views
 * filled with fixed Arabic help texts, a contact block built with spans, and a link view that
 * opens its own text as a URL in a browser. All content is set once in onCreate; nothing is loaded
 * or saved.
 */
package info.teldano.android.nawrs;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import info.teldano.R;

public class HelpMy extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.helpmy);
        // The layout's toolbar becomes the action bar, so the up arrow enabled below arrives in
        // onOptionsItemSelected as android.R.id.home.
        android.support.v7.widget.Toolbar toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbarzz);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Each of these ids must exist as a TextView in the helpmy layout, or the setText and
        // setTextColor calls below fail.
        TextView txtView = (TextView) findViewById(R.id.melody);
        TextView txtView1 = (TextView) findViewById(R.id.melody1);
        TextView txtView3 = (TextView) findViewById(R.id.melody3);
        TextView txtView5 = (TextView) findViewById(R.id.melody5);
        TextView txtView7 = (TextView) findViewById(R.id.melody7);
        TextView txtView9 = (TextView) findViewById(R.id.melody9);
        TextView txtView11 = (TextView) findViewById(R.id.melody11);
        TextView txtView13 = (TextView) findViewById(R.id.melody13);
        TextView txtView15 = (TextView) findViewById(R.id.melody15);
        TextView txtView17 = (TextView) findViewById(R.id.melody17);
        TextView txtView19 = (TextView) findViewById(R.id.melody19);
        TextView txtView21 = (TextView) findViewById(R.id.melody21);
        TextView txtView23 = (TextView) findViewById(R.id.melody23);
        final TextView mail = (TextView) findViewById(R.id.mail);
       // The text shown is also the URL opened on tap, so changing this string changes the link
       // target.
       mail.setText("https://facebook.com/example.page");
        // Colours are ARGB ints; the leading ff makes each one fully opaque.
        mail.setTextColor(0xff145ddb);

        // txtView gets only a colour here, no text.
        txtView.setTextColor(0xffe71c1c);
        txtView1.setText("اول برنامج دردشة عربي ببرمجة وخبرة سورية\n" + "1-غرف دردشة\n" + "2-دردشة خاصة\n" + "3-ارسال صور وملفات اخرى\n" + "4-شكل جديد للتواصل الاجتماعي\n");
        txtView3.setText("نحن مجموعة من المطورين السورين\n" + "نعمل على ابراز الخبرة السورية حول العالم\n" + "هدفنا توفير وسيلة دردشة سهلة ومجانية للجميع\n");
        txtView5.setText("تعتمد خوادم ChatHub\n" + "على منصات تشغيل امنة وبروتوكلات محمية\n" + "ويتم مراقبة حالة النظام بشكل دوري\n" + "ولم يتم تسجيل اي خرق لانظمتنا مسبقا\n" + "يمكنك تغيير كلمة مرور حسابك من اكتشاف خدمات بأي وقت\n");
        txtView7.setText("يمكنك اضافة صديق\n" + "عن طريق الرمز الموضوع في اعلى التوب بار\n" + "عندما تكون في صفحة جهات الاتصال فقط\n" + "ولا يمكنك ارسال اي شيئ لحين يتم قبول الاضافة من الطرف الاخر\n");
        txtView9.setText("لدخول غرفة جديدة\n" + "عن طريق الرمز الموضوع في التوب بار\n" + "عندما تكون في صفحة غرف الدردشة\n" + "تضع اسم الغرفة مثال تعارف\n" + "واسمك الذي سوف تدخله به للغرفة\n" + "وكلمة المرور في حال تم وضع كلمة مرور للغرفة ولكن يجب ان تعرفها مسبقا\n" + "ملاحظة لا داعي لوضع روابط مخدم الغرفة في اسم الغرفة فقط اسم الغرفة\n");
        txtView11.setText("من الممكن لأي مشترك ان يقوم بحجز غرفة\n" + "خاصة به عن طريق اضافة ادمن البرنامج\n" + "عند انشائك للغرفة تحصل على بوت للفلترة والتسلية والالعاب والحماية\n");
        txtView13.setText("ان خدمة النقاط المتطورة على ChatHub\n" + "تساعدك في تميز حسابك او انشاء غرف دردشة او ارسال اعلانات عن طريق خوادمنا او ارسال \n" + "تحية خاصة بك");
        txtView15.setText("كيف يمكنني الحصول على نقاط!\n" + "بامكانك جمع النقاط عن طريق\n" + "شرائها من ادمن البرنامج");
        txtView17.setText("بامكانك اغلاق الدردشة الخاصة على ChatHub\n" + "في غرف الدردشة والاضافة بدون الحاجة الى الاستعانة بلبوتات\n" + "اما برسال كلمة سكر وفتح في غرفة الدردشة\n" + "او سحب القائمة الجانبية واغلاق الخاص على الاضافات");
        txtView19.setText("لتغير الفيزا كارت ما عليك سوا الضغط على الايقونة\n" + "الموضوعة في اعلى التوب بار عندما تكون في قسم جهات الاتصال\n" + "وبامكانك اضافة صورة خاصة بك ومعلومات اخرى\n");
        txtView21.setText("شرح مبسط لاكتشاف خدمات والنقاط\n" + "عند فتح اكتشاف الخدمات قد تلاحظ بعض الخدمات مثل حجز لقب او ارسال تحية\n" + "هذه الخدمات متاحة على حسابك ويمكن طلب الخدمة التي تريد \n\n" + "يمكنك الاستفسار اكثر من احد اعضاء الفريق\n");
        // The last view's text is built in order: a newline, a red bold heading, the plain contact
        // lines, then a prompt pointing to the link view.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("\n");

        SpannableString redSpannable = new SpannableString("للتواصل مع إدارة البرنامج أضف إحدى الحسابات");
        // Both spans run from 0 to the heading's length, so colour and bold cover every character
        // of it.
        redSpannable.setSpan(
                new ForegroundColorSpan(0xffff0000),
                0,
                redSpannable.length(),
                0);
        redSpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, redSpannable.length(), 0);
        builder.append(redSpannable);
        builder.append("");

        SpannableString emptySpannable = new SpannableString("");
        emptySpannable.setSpan(new ForegroundColorSpan(0xffff0000), 0, emptySpannable.length(), 0);
        emptySpannable.setSpan(new StyleSpan(Typeface.BOLD), 0, emptySpannable.length(), 0);
        builder.append(emptySpannable);

        // Contact accounts of the team, appended without styling
        builder.append("\n\nJamal: admin@chathub.example\n"
                + "∫▒∫Rami∫▒∫: owner@chathub.example\n"
                + "samø: staff1@chathub.example\n"
                + "∫✭∫karim∫✭∫: staff2@chathub.example\n\n");

        builder.append("لزيارة صفحتنا عبر الفيس بوك اضغط على الرابط");
        // Passing the builder itself keeps its spans; converting it to a plain String would drop
        // the red and bold styling.
        txtView23.setText(builder);
        mail.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                // The URL is read from the view at click time, not captured when the listener is
                // created.
                browserIntent.setData(Uri.parse(mail.getText().toString()));
                // If no installed app can handle ACTION_VIEW for this URL, the exception is caught
                // and the tap does nothing.
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {

                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item is handled: it finishes the activity rather than navigating to a
        // parent, and every other item returns false.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }
}
