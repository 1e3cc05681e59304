/*
 * Checks search from the projects screen, which lists project and zone pairs matching a keyword.
 * Choosing a pair asks for an action, shows the zone filter and opens the zone. The search screen
 * starts three activities at once so the zone opens over the projects and the project. The test
 * reads them back from the started-activity queue and only creates the zone screen.
 */
package com.miletix.uadmin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.miletix.uadmin.activity.MainActivity;
import com.miletix.uadmin.activity.ProjectActivity;
import com.miletix.uadmin.activity.SearchActivity;
import com.miletix.uadmin.activity.ZoneActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SearchTest extends MiletixTestCase {

    /**
     * Clears earlier dialogs so dialog() waits for the keyword dialog that the search menu item
     * opens.
     */
    private SearchActivity search(MainActivity main, String keyword) throws Exception {
        ShadowDialog.reset();
        shadowOf(main).clickMenuItem(R.id.action_search);
        ((EditText) dialog().findViewById(R.id.e_for_editText)).setText(keyword);
        answer(true);
        return next(main, SearchActivity.class);
    }

    @Test
    public void searchListsPairsAndOpensZone() throws Exception {
        MainActivity main = login();
        list(main, 2);
        // A keyword that matches nothing gives zero rows and the empty text.
        assertEquals("No results", ((TextView) list(search(main, "nowhere"), 0).getEmptyView()).getText().toString());

        SearchActivity search = search(main, "gran via");
        ListView pairs = list(search, 1);
        android.view.View row = pairs.getAdapter().getView(0, null, pairs);
        assertEquals("Madrid Lighting", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // Each row shows the project in text1 and the zone in text2.
        assertEquals("Centro", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // Tapping a pair asks for an action as the projects list does. Only Maintenance is offered
        // for this project.
        pairs.performItemClick(row, 0, 0);
        assertEquals("Maintenance", options());
        choose("Maintenance");
        Dialog filter = dialog();
        // maintenance offers no uninstalled state
        filter.findViewById(R.id.button_filterLocationState).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Maintenance offers four states, one fewer than installation's five, because no
        // uninstalled state is shown.
        assertEquals(4, listIn(dialog().getWindow().getDecorView()).getCount());
        answer(true);
        filter.findViewById(R.id.filter_button).performClick();

        // the zone opens over the projects and the project, as the search does it
        waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        // (the last one started comes first)
        Intent zoneIntent = shadowOf(search).getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        ZoneActivity zone = start(ZoneActivity.class, zoneIntent);
        assertEquals("Maintenance", zone.getSupportActionBar().getTitle().toString());
        // maintenance leaves out the uninstalled location of the zone
        assertEquals("L10", list(zone, 1).getAdapter().getItem(0).toString());
    }
}
