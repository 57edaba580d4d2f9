/*
 * Build placeholder: the real MainActivity (src/main/java) is still on the pom's exclude list, and the
 * screens in the build start it by class. Delete this file when the real one comes into the build.
 */
package info.teldano.android.nawrs;

public class MainActivity extends android.support.v7.app.AppCompatActivity {
}
