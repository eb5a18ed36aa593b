/*
 * Lets the user type a query and lists every movie whose file name contains it, ignoring case.
 * Each text change makes handleSearch rebuild resultItems by scanning every folder that
 * MovieManagement reports. resultItems is the same list object the adapter displays, so it is
 * changed in place and the adapter is then notified. Tapping a row opens FFPlayerActivity with the
 * whole result list and the tapped position.
 */
package com.lorvatia.atkplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;

import com.lorvatia.atkplayer.ffplayer.FFPlayerActivity;
import com.lorvatia.atkplayer.videomanagement.MovieItem;
import com.lorvatia.atkplayer.videomanagement.MovieManagement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class SearchActivity extends Activity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {

    private SearchView searchView;
    private ListView listViewSearchResult;
    /**
     * The adapter is built on this list instance, so handleSearch clears and refills it rather
     * than replacing it; a new list would leave the ListView showing stale rows.
     */
    ArrayList<MovieItem> resultItems;
    ListItemAdapter mItemAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        getActionBar().hide();

        resultItems = new ArrayList<MovieItem>();
        mItemAdapter = new ListItemAdapter(this, R.layout.list_item_view, resultItems);

        searchView = (SearchView)findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(this);

        listViewSearchResult = (ListView)findViewById(R.id.listViewSearchResult);
        listViewSearchResult.setAdapter(mItemAdapter);
        listViewSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent it = new Intent(view.getContext(), FFPlayerActivity.class);
                // The full current result list and the tapped index are read at click time, so the
                // player receives the results shown for the query typed at that moment.
                it.putExtra("MovieItemArray", resultItems);
                it.putExtra("MovieItemIndex", position);
                startActivity(it);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_activity_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        // Search opens another SearchActivity, and home is consumed with only a log; any unlisted
        // item falls through to the superclass, whose return value is passed back.
        switch (item.getItemId()) {
            case R.id.action_settings:
                Log.v("MenuItem", "Show Settings");
                Intent it_settings = new Intent(this, SettingsActivity.class);
                startActivity(it_settings);
                break;
            case R.id.action_search:
                Log.v("MenuItem", "Search is touch");
                Intent it = new Intent(this, SearchActivity.class);
                startActivity(it);
                break;
            case R.id.action_help:
                Intent it_help = new Intent(this, HelpActivity.class);
                startActivity(it_help);
                Log.v("MenuItem", "Show Help");
                break;
            case android.R.id.home:
                Log.v("MenuItem", "android.R.id.home:");
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;

        }
        return ret;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning true marks the change as handled, and the results refresh on every keystroke
        // rather than waiting for submit.
        handleSearch(newText);
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Results already track the text through onQueryTextChange, so submitting only clears
        // focus from the search field.
        searchView.clearFocus();
        Log.v("SearchView", "onQueryTextSubmit()");
        return true;
    }

    @Override
    public boolean onClose() {
        Log.v("SeachView", "OnClose()");
        return false;
    }

    private void handleSearch(String text) {
        // The list is cleared first so that only matches for the current text remain. An empty
        // query matches every item, because any string contains the empty string.
        resultItems.clear();

        // Both the query and each file name are lowercased with the same locale, so "Cat" matches
        // "MyCat.mp4": both become "cat" and "mycat.mp4".
        String query = text.toLowerCase(Locale.getDefault());
        MovieManagement mm = MovieManagement.getMovieManagement();
        Set<String> folders = mm.getAllVideoFolders();
        Iterator<String> it = folders.iterator();
        while( it.hasNext() ) {
            String folderName = it.next();
            ArrayList<MovieItem> folderContent = mm.getFolderContent(folderName);
            // Folders with no content list, or an empty one, are skipped.
            if( folderContent != null && folderContent.size() != 0) {
                Iterator<MovieItem> it_m = folderContent.iterator();
                while(it_m.hasNext()) {
                    MovieItem mi = it_m.next();
                    // getFileName drops the directory for non-folder items, so only the file's own
                    // name is searched, not its path.
                    String mi_name = mi.getFileName().toLowerCase(Locale.getDefault());
                    if( mi_name.contains(query) ) {
                        resultItems.add(mi);
                    }
                }
            }            
       }
       mItemAdapter.notifyDataSetChanged();
    }

}
