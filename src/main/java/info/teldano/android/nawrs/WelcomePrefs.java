/*
 * Opens its own SharedPreferences file in mode 0, which is Context.MODE_PRIVATE, and keeps an
 * editor on it for the code in this package.
 */
package info.teldano.android.nawrs;

import android.content.Context;
import android.content.SharedPreferences;

public class WelcomePrefs
{

    // Shared Preferences
    SharedPreferences pref;


    SharedPreferences.Editor editor;
    Context context;


    int mode = 0;
    public WelcomePrefs(Context context)
    {
        this.context = context;
        pref = this.context.getSharedPreferences("androidhive-welcome", mode);
        editor = pref.edit();
    }


}
