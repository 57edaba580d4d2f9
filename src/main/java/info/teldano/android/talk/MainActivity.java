/*
 * Activity that shows a toolbar and a navigation drawer. onCreate inflates the layout, installs
 * the toolbar as the action bar, and then wires the drawer toggle to it.
 */
package info.teldano.android.talk;

import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import info.teldano.R;

public class MainActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private Toolbar toolbar;
    private NavigationView.OnNavigationItemSelectedListener navigationListener;

    public MainActivity() {
        // Any navigation item just closes the drawer, and returning true marks the item as
        // selected.
        this.navigationListener = new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(final MenuItem menuItem) {
                MainActivity.this.drawerLayout.closeDrawers();
                return true;
            }
        };
    }

    private void initDrawer() {
        this.drawerLayout = (DrawerLayout)this.findViewById(R.id.drawer_layout);
        // This must run after the toolbar is set, since the toggle draws its indicator on it;
        // app_name serves as both accessibility descriptions.
        final ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, this.drawerLayout, this.toolbar, R.string.app_name, R.string.app_name);
        this.drawerLayout.setDrawerListener(drawerToggle);
        // Brings the toggle icon in line with the drawer's current open or closed state.
        drawerToggle.syncState();
    }

    private void initToolbar() {
        this.toolbar = (Toolbar)this.findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);
        this.initDrawer();
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.activity_mainz);
        this.initToolbar();
    }
}
