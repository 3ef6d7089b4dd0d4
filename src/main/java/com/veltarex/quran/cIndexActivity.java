/*
 * Builds the surah list from the app's assets and opens the reader for the chosen surah. onCreate
 * keeps every asset named s, digits, .html, sorts the numbers and turns each into a title through
 * the surah string resource. The ids stay in suratIDs in that order, so a tapped row's position
 * picks its id straight from that list. onCreate also loads the about and author texts into static
 * fields that other screens read later.
 */
package com.veltarex.quran;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The launcher: lists the surahs whose pages (s{id}.html) ship in assets and opens the one tapped.
 */
public class cIndexActivity extends ListActivity {

    // HTML that SuratActivity's drawer hands to NotesActivity.
    public static String about_string, author_string;
    /**
     * Sorted surah numbers, one per list row and in the same order as the titles, so a row
     * position indexes this list directly.
     */
    ArrayList<Integer> suratIDs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        about_string = getString(R.string.about_text);
        author_string = getString(R.string.author_text);

        // matches() must cover the whole name, so names such as "as1.html" or "s1.html.bak" are
        // skipped.
        Pattern pagePattern = Pattern.compile("s(\\d+)\\.html");
        try {
            for (String name : getAssets().list("")) {
                Matcher pageMatcher = pagePattern.matcher(name);
                if (pageMatcher.matches()) {
                    suratIDs.add(Integer.parseInt(pageMatcher.group(1)));
                }
            }
        } catch (IOException e) {
            // If listing fails, the ids found so far are kept, and none gives an empty list.
            e.printStackTrace();
        }
        // Numeric order puts 2 before 10; sorting by name would put "s10" before "s2".
        Collections.sort(suratIDs);
        ArrayList<String> titles = new ArrayList<>();
        for (Integer id : suratIDs) {
            titles.add(getString(R.string.surah, id));
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // SuratActivity reads "id" as a decimal string.
        Intent i = new Intent(this, SuratActivity.class);
        // The position is a valid index here because the titles were built from suratIDs in the
        // same order.
        i.putExtra("id", String.valueOf(suratIDs.get(position)));
        startActivity(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item has no id, so onOptionsItemSelected does not check which item was chosen.
        menu.add(R.string.settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The only item opens the settings.
        startActivity(new Intent(this, PrefActivity.class));
        return true;
    }
}
