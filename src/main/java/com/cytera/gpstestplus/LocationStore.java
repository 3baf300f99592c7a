/*
 * Builds the sorted list of saved records the page shows by walking the store's record ids one by
 * one, and keeps the chosen sort order in the app's default preferences. refresh reads store,
 * sortOrder, hasFix, latitude and longitude as they are set on the object when it runs. save
 * writes the order and then calls refresh. Selection is carried by record id across a refresh, so
 * a record that no longer loads loses its selection.
 */
package com.cytera.gpstestplus;

import android.preference.PreferenceManager;
import com.cytera.database.GeodesyFunctions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The list of saved locations the locations page shows, read from the store and sorted by name
 * (sortOrder 3), distance (0) or last change (1, newest first). With a fix each record carries its
 * distance and bearing from the current position. Selections survive a refresh.
 */
public class LocationStore {
    /**
     * A snapshot of one stored record; distance and bearing stay 0 when refresh ran without a fix.
     */
    public static class Record {
        public int id;
        public String name;
        public boolean selected, deleted;
        public double distance, bearing;
        long timestamp;
    }

    public int sortOrder;
    public int locationState;
    public boolean hasFix;
    public double latitude, longitude;
    public int recordCount;
    public Record[] records;
    public ConfigStore store;

    /**
     * Remembers the ids of selected records, loads ids 1 through store.lastRecord(), skips any id
     * whose loadRecord result is non-zero, then sorts. Example: with ids 2 and 5 selected and id 2
     * failing to load, only record 5 comes back selected.
     */
    public void refresh() {
        List<Integer> selected = new ArrayList<Integer>();
        for (int i = 0; records != null && i < records.length; i++) {
            if (records[i].selected) selected.add(records[i].id);
        }
        List<Record> list = new ArrayList<Record>();
        // With no store, last is 0 and the loop never runs, so records becomes an empty array
        // rather than null.
        int last = store == null ? 0 : store.lastRecord();
        for (int id = 1; id <= last; id++) {
            if (store.loadRecord(id) != 0) continue;
            Record r = new Record();
            r.id = id;
            // The store's name, timestamp and position are read right after each loadRecord and
            // before the next id is loaded.
            r.name = store.name;
            r.timestamp = store.timestamp;
            r.selected = selected.contains(id);
            if (hasFix) {
                r.distance = GeodesyFunctions.distance(latitude, longitude, store.latitude, store.longitude);
                r.bearing = GeodesyFunctions.bearing(latitude, longitude, store.latitude, store.longitude);
            }
            list.add(r);
        }
        records = list.toArray(new Record[0]);
        // Any sortOrder other than 0 or 1 sorts by name, ignoring case. Without a fix every
        // distance is 0, and because Arrays.sort on objects is stable, order 0 then leaves records
        // in id order.
        Arrays.sort(records, new Comparator<Record>() {
            public int compare(Record a, Record b) {
                switch (sortOrder) {
                    case 0: return Double.compare(a.distance, b.distance);
                    case 1: return Long.compare(b.timestamp, a.timestamp);
                    default: return a.name.compareToIgnoreCase(b.name);
                }
            }
        });
    }

    // Keeps the sort order and lists the store again in it
    public void save() {
        PreferenceManager.getDefaultSharedPreferences(MyApp.getContext()).edit()
                .putInt("property_locations_sort_order", sortOrder).commit();
        refresh();
    }

    public int size() {
        return records == null ? 0 : records.length;
    }

    /**
     * Counts over the current records only; an id selected before a refresh that no longer loads
     * is not counted.
     */
    public int selectedCount() {
        int n = 0;
        for (int i = 0; i < size(); i++) {
            if (records[i].selected) n++;
        }
        return n;
    }

    public void clearSelection() {
        for (int i = 0; i < size(); i++) {
            records[i].selected = false;
        }
    }
}
