/*
 * Checks that the AppSettings preference screen keeps list summaries in step with their values.
 * The chosen grid decides which datum is shown and whether the datum and precision lists can be
 * changed. The AGPS buttons report their requests in a toast.
 */
package com.cytera.gpstestplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.ListPreference;
import android.widget.Button;

import com.cytera.location.MxCoordConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The activity is fully set up by Robolectric for each test instance, so each test starts from the
 * default values.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private final AppSettings activity = Robolectric.buildActivity(AppSettings.class).setup().get();
    /**
     * Summary arrays are indexed by the list value, so value "4" shows grids[4].
     */
    private final String[] grids = activity.getResources().getStringArray(R.array.grid_summaries);
    private final String[] precisions = activity.getResources().getStringArray(R.array.precision_summaries);

    /**
     * Both list keys must exist on the screen, or the cast fails with a null result.
     */
    private ListPreference list(String key) {
        return (ListPreference) activity.getPreferenceScreen().findPreference(key);
    }

    /**
     * Checks the shown datum name and whether the user can change it.
     */
    private void assertDatum(String summary, boolean enabled) {
        assertEquals(summary, list("datum_index").getSummary());
        assertEquals(enabled, list("datum_index").isEnabled());
    }

    private void assertPrecision(String summary, boolean enabled) {
        assertEquals(summary, list("precision").getSummary());
        assertEquals(enabled, list("precision").isEnabled());
    }

    @Test
    public void gridChoiceSetsSummariesAndWhichListsApply() {
        // Defaults: grid 0, datum 0 selectable, precision at index 5 and locked.
        assertEquals(grids[0], list("grid").getSummary());
        assertDatum(MxCoordConverter.DatumLongName[0], true);
        assertPrecision(precisions[5], false);

        // Datum and precision are set before the grid so the grid change below shows whether the
        // choices are kept or overridden.
        list("datum_index").setValue("65");
        list("precision").setValue("2");
        // Grid 4 keeps the chosen datum "65" and precision "2" and lets both be changed.
        list("grid").setValue("4");
        assertEquals(grids[4], list("grid").getSummary());
        assertDatum("Ireland 1965", true);
        assertPrecision(precisions[2], true);

        // Grid 7 forces its own datum and locks the list, but keeps the chosen precision.
        list("grid").setValue("7");
        assertEquals(grids[7], list("grid").getSummary());
        assertDatum("Ordnance Survey of Great Britain 1936", false);
        assertPrecision(precisions[2], true);

        // Grid 8 forces WGS 84 and also locks precision back to index 5.
        list("grid").setValue("8");
        assertDatum("World Geodetic System 1984", false);
        assertPrecision(precisions[5], false);
        // Each of grids 9 and 10 forces its own datum, whatever was chosen before.
        list("grid").setValue("9");
        assertDatum("CH1903", false);
        list("grid").setValue("10");
        assertDatum("Ireland 1965", false);
        assertPrecision(precisions[5], false);
        // Grid 11 unlocks precision again and restores the chosen "2".
        list("grid").setValue("11");
        assertEquals(grids[11], list("grid").getSummary());
        assertPrecision(precisions[2], true);
    }

    /**
     * Each button must show its own toast; the latest toast text is read after each click.
     */
    @Test
    public void agpsButtonsSendTheirRequests() {
        ((Button) activity.findViewById(R.id.clear_agps)).performClick();
        assertEquals("Clear AGPS request made", ShadowToast.getTextOfLatestToast());
        ((Button) activity.findViewById(R.id.update_agps)).performClick();
        assertEquals("Update AGPS request made", ShadowToast.getTextOfLatestToast());
    }
}
