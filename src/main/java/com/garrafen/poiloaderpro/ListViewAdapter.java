/*
 * Feeds a ListView with POI rows and narrows them as the user types on the search screen. The
 * adapter keeps two lists: _poiList, which getCount, getItem and getView read, and _arraylist, a
 * copy of the full list taken at construction. filter rebuilds _poiList in one of two ways: by
 * substring matching over that copy, or, once the total count reaches Max_Results, by a limited
 * database query. It then reports the hit count to the SearchView and calls notifyDataSetChanged.
 * Each row's icon comes from the application's pins map, and a tap sends that row's POI fields to
 * the main map activity in an Intent.
 */
package com.garrafen.poiloaderpro;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrafen.poiloaderpro.model.DbHelper;
import com.garrafen.poiloaderpro.model.POI;
import com.garrafen.poiloaderpro.model.ResultsReturnedSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ListViewAdapter extends BaseAdapter {

    Context _mContext;
    LayoutInflater _inflater;
    /**
     * Holds the caller's list object rather than a copy, so the clear in filter empties the
     * caller's list too, until a database search puts a new list in this field.
     */
    private List<POI> _poiList = null;
    /**
     * Full copy made at construction and never changed by filter, so it is the source for
     * in-memory matching and for restoring every row when the search text is emptied.
     */
    private ArrayList<POI> _arraylist;
    /**
     * Total size supplied by the caller; filter compares it with Max_Results to choose between the
     * database and the in-memory search.
     */
    private int _count;
    private MyApplication _myApp;
    private SearchView _searchView;
    private int Max_Results = 0;

    private static final String TAG = ListViewAdapter.class.getSimpleName();

    public ListViewAdapter(Context context, List<POI> poisList, int count, MyApplication myApp, SearchView searchView, int Max_Results) {
        _mContext = context;
        _poiList = poisList;
        _inflater = LayoutInflater.from(_mContext);
        _arraylist = new ArrayList<POI>();
        _arraylist.addAll(poisList);
        _count = count;
        _myApp = myApp;
        _searchView = searchView;
        this.Max_Results = Max_Results;
    }

    /**
     * Caches the three child views of one row so a recycled row skips the findViewById lookups; it
     * is stored as the row view's tag.
     */
    public class ViewHolder {
        TextView poiName;
        TextView poiInfo;
        ImageView icon;
    }

    @Override
    public int getCount() {
        return _poiList.size();
    }

    @Override
    public POI getItem(int position) {
        return _poiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable: the same POI gets a different id
        // once filter shrinks or reorders the list.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;

        // A null view means no recycled row is available; otherwise the holder saved in the tag is
        // reused and only its contents are rewritten below.
        if (view == null) {
            holder = new ViewHolder();
            view = _inflater.inflate(R.layout.search_listview_item, null);
            // Locate the TextViews in search_listview_item.xml
            holder.poiName = (TextView) view.findViewById(R.id.poiName);
            holder.poiInfo = (TextView) view.findViewById(R.id.poiInfo);
            // Locate the ImageView in search_listview_item.xml
            holder.icon = (ImageView) view.findViewById(R.id.searchListViewIcon);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Set the results into TextViews
        holder.poiName.setText(_poiList.get(position).name);
        holder.poiInfo.setText(_poiList.get(position).snippet);

        String iconKey = _poiList.get(position).icon;


        Log.d(TAG, "Icon Key: " +  iconKey);
        Log.d(TAG, "shownNameToID.size(): " +  _myApp.pins.shownNameToID.size());
        // The icon key must be present in shownNameToID: get returns null for a missing key, and
        // unboxing that null to int throws a NullPointerException.
        int iconID =  _myApp.pins.shownNameToID.get(iconKey);
        holder.icon.setImageResource(iconID);

        // Listen for ListView Item onClick.
        view.setOnClickListener(new View.OnClickListener() {

            // Reads _poiList at click time, not at bind time, so it uses whatever list filter last
            // installed.
            @Override
            public void onClick(View view) {
                // Send all POI info to POILoaderMainMapActivity
                Intent intent = new Intent(
                        _mContext,
                        POILoaderMainMapActivity.class);
                // Pass ID
                intent.putExtra(_mContext.getString(R.string.poi_id),
                        _poiList.get(position).id);
                // Pass Name
                intent.putExtra(_mContext.getString(R.string.poi_name),
                        _poiList.get(position).name);
                // Pass Info
                intent.putExtra(_mContext.getString(R.string.poi_info),
                        _poiList.get(position).snippet);
                // Pass LAT
                intent.putExtra(_mContext.getString(R.string.poi_lat),
                        _poiList.get(position).lat);
                // Pass LNG
                intent.putExtra(_mContext.getString(R.string.poi_lng),
                        _poiList.get(position).lng);
                // Pass Marker Name
                intent.putExtra(_mContext.getString(R.string.poi_marker_name),
                        _poiList.get(position).icon);
                // Pass isMarker
                intent.putExtra(_mContext.getString(R.string.poi_is_marker),
                        _poiList.get(position).isMarker);

                String active_intent = _mContext.getString(R.string.intentMapPOI);
                intent.setAction(active_intent);

                // Start POILoaderMainMapActivity using above intent
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // NEW_TASK is needed to start an activity from a non-Activity context, and
                // CLEAR_TOP finishes any activities above an existing map activity in the task
                // instead of stacking a new copy.
                _mContext.startActivity(intent);
            }
        });
        return view;
    }

    /**
     * searchType 0 matches names, 1 matches snippets, 2 matches either, and any other value leaves
     * the list empty. For example, with Max_Results 500, a total of 1200 goes to the database
     * while a total of 300 is scanned in memory.
     */
    public void filter(String charText, int searchType) {



        // Lower-casing the query here and each field below with the device locale makes matching
        // case-insensitive.
        charText = charText.toLowerCase(Locale.getDefault());
        // Gives every path an empty start; the empty-text and in-memory paths refill this same
        // list object.
        _poiList.clear();
        if (charText.length() == 0) {
            _poiList.addAll(_arraylist);
            Log.d(TAG, "Results: " + _poiList.size());

            _searchView.showSearchResultsCount(_poiList.size());

        } else if (_count >= Max_Results) {
            // The query returns at most Max_Results rows, and the count shown comes from
            // getResultCount rather than from the list size. A searchType outside 0 to 2 here
            // leaves the list empty and the displayed count unchanged.
            ResultsReturnedSearch resultsReturned;

            int resultscount = 0;
            if (searchType == 0) {
                // Each single quote is doubled, the SQL way of writing a quote inside a string
                // literal, before the text reaches the DbHelper query; for example o'hara becomes
                // o''hara.
                String tempCharText = charText.replace("'","''");
                resultsReturned = DbHelper.getPOIsNameLike(_mContext, _myApp, tempCharText, "ListViewAdapter.filter", Max_Results);

                // Replaces the field with the returned list, so later filter calls clear and
                // refill that list, not the one passed to the constructor.
                _poiList = resultsReturned.getPoiList();
                resultscount = resultsReturned.getResultCount();

                Log.d(TAG, "Results: " + resultscount);
                _searchView.showSearchResultsCount(resultscount);
            } else if (searchType == 1) {
                String tempCharText = charText.replace("'","''");
                resultsReturned = DbHelper.getPOIsSnippetLike(_mContext, _myApp, tempCharText, "ListViewAdapter.filter", Max_Results);
                _poiList = resultsReturned.getPoiList();
                resultscount = resultsReturned.getResultCount();

                Log.d(TAG, "Results: " + resultscount);
                _searchView.showSearchResultsCount(resultscount);
            } else if (searchType == 2) {
                String tempCharText = charText.replace("'","''");
                resultsReturned = DbHelper.getPOIsNameOrSnippetLike(_mContext, _myApp, tempCharText, "ListViewAdapter.filter", Max_Results);

                _poiList = resultsReturned.getPoiList();
                resultscount = resultsReturned.getResultCount();
                Log.d(TAG, "Results: " + resultscount);
                _searchView.showSearchResultsCount(resultscount);
            }



        } else {


            // Filter by name
            if (searchType == 0) {
                // contains is a plain substring test, so the query caf keeps a POI named Café
                // Royal once both are lower-cased.
                for (POI poi : _arraylist) {
                    if (poi.name.toLowerCase(Locale.getDefault())
                            .contains(charText)) {
                        _poiList.add(poi);
                    }
                }
            } else if (searchType == 1) {
                // Filter by info
                for (POI poi : _arraylist) {
                    if (poi.snippet.toLowerCase(Locale.getDefault())
                            .contains(charText)) {
                        _poiList.add(poi);
                    }
                }
            } else if (searchType == 2) {
                // Filter by name or info
                for (POI poi : _arraylist) {
                    if (poi.name.toLowerCase(Locale.getDefault())
                            .contains(charText)
                            || poi.snippet.toLowerCase(Locale.getDefault())
                            .contains(charText)) {
                        _poiList.add(poi);
                    }
                }
            }
            // Here the count shown is the number of rows kept, which is 0 for an unknown
            // searchType.
            Log.d(TAG, "Results: " + _poiList.size());
            _searchView.showSearchResultsCount(_poiList.size());
        }
        // Runs on every path so the ListView calls getCount and getView again against the new
        // list.
        notifyDataSetChanged();
    }
}
