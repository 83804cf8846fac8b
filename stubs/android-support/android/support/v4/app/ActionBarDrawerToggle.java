/*
 * Stand-in for the android.support ActionBarDrawerToggle class, which the build can't get
 * (support-v4 r7 predates it). Ties the action bar's home button to a DrawerLayout: the home
 * button opens or closes the start drawer.
 */
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;

public class ActionBarDrawerToggle implements DrawerLayout.DrawerListener {

    private final DrawerLayout mDrawerLayout;

    /**
     * drawerImageRes, openDrawerContentDescRes and closeDrawerContentDescRes name the indicator and
     * its descriptions; this stand-in leaves the action bar's own home indicator in place.
     */
    public ActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes,
                                 int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        mDrawerLayout = drawerLayout;
    }

    /** Opens or closes the start drawer for the home button; true when the item was consumed. */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                mDrawerLayout.closeDrawer(GravityCompat.START);
            } else {
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return false;
    }

    /**
     * Both callbacks are empty here; the library's toggle updates its indicator and content
     * description when a drawer opens or closes.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }
}
