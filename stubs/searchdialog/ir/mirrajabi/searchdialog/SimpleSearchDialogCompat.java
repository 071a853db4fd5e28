// Stand-in for the search dialog library's simple dialog, which no registry here serves: a dialog
// built in code (no XML) of a title, a filter box showing the hint, and a list of the items'
// titles. Typing keeps the items whose title contains the text, ignoring case; tapping a row
// tells the listener. The views carry framework ids so a test can reach them with findViewById:
// android.R.id.title, android.R.id.edit (the filter box) and android.R.id.list.
package ir.mirrajabi.searchdialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ir.mirrajabi.searchdialog.core.BaseSearchDialogCompat;
import ir.mirrajabi.searchdialog.core.SearchResultListener;
import ir.mirrajabi.searchdialog.core.Searchable;

public class SimpleSearchDialogCompat<T extends Searchable> extends BaseSearchDialogCompat<T> {
    private final List<T> items;
    private final List<T> shown = new ArrayList<>();
    private final ArrayAdapter<String> adapter;

    /**
     * @param filter if not null, it is given the typed text instead of the built-in title match
     *               (and publishes its own results)
     */
    public SimpleSearchDialogCompat(Context context, String title, String searchHint, final Filter filter,
                                    ArrayList<T> items, final SearchResultListener<T> searchResultListener) {
        super(context);
        this.items = items != null ? items : new ArrayList<T>();
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView titleView = new TextView(context);
        titleView.setId(android.R.id.title);
        titleView.setText(title);
        titleView.setTextSize(20);
        layout.addView(titleView);

        EditText searchBox = new EditText(context);
        searchBox.setId(android.R.id.edit);
        searchBox.setHint(searchHint);
        searchBox.setSingleLine(true);
        layout.addView(searchBox, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView listView = new ListView(context);
        listView.setId(android.R.id.list);
        listView.setAdapter(adapter);
        layout.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(layout);
        showMatching("");

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (filter != null) {
                    filter.filter(s);
                } else {
                    showMatching(s.toString());
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (searchResultListener != null) {
                    searchResultListener.onSelected(SimpleSearchDialogCompat.this, shown.get(position), position);
                }
            }
        });
    }

    /** Lists the items whose title contains the query, ignoring case. */
    private void showMatching(String query) {
        String needle = query.toLowerCase(Locale.ROOT);
        shown.clear();
        List<String> titles = new ArrayList<>();
        for (T item : items) {
            String itemTitle = item.getTitle();
            if (itemTitle == null) {
                itemTitle = "";
            }
            if (itemTitle.toLowerCase(Locale.ROOT).contains(needle)) {
                shown.add(item);
                titles.add(itemTitle);
            }
        }
        adapter.clear();
        adapter.addAll(titles);
    }
}
