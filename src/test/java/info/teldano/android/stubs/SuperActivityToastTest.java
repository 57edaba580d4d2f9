package info.teldano.android.stubs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The activity toast shows in the activity's content, reports its button with its token and goes. */
@RunWith(RobolectricTestRunner.class)
public class SuperActivityToastTest {

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    @Test
    public void buttonReportsTokenAndToastGoes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        final List<Integer> tokens = new ArrayList<>();
        com.github.a.a.a.b.a(activity, new com.github.a.a.a.a_2(), 2)
                .a("good_tag_name", 4, new com.github.a.a.a.b.a_2() {
                    @Override
                    public void onClick(View view, int token) {
                        tokens.add(token);
                    }
                })
                .a("retry").b("not joined").c(2750).e(2)
                .d(com.github.a.a.a.a.d.a("F44336")).f(3).n();

        assertEquals(1, content.getChildCount());
        findText(content, "retry").performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of(4), tokens);
        assertEquals(0, content.getChildCount());
    }

    @Test
    public void toastGoesAfterItsDuration() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        com.github.a.a.a.b.a(activity, new com.github.a.a.a.a_2(), 3)
                .a(android.R.drawable.ic_dialog_info).b(Color.WHITE).b("joining").c(2000).n();
        assertEquals(1, content.getChildCount());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, content.getChildCount());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, content.getChildCount());
    }
}
