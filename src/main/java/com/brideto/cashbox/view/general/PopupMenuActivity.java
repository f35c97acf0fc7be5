/*
 * Shows the strings passed in the launching intent as a tappable list and reports the user's
 * choice back to the caller. Tapping a row finishes with RESULT_OK and that row's position in the
 * result intent. The close button finishes with RESULT_CANCELED and no data.
 */
package com.brideto.cashbox.view.general;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brideto.cashbox.samposone.R;

import java.util.Arrays;
import java.util.List;

import app.ui2.BaseActivity;

@Deprecated
public class PopupMenuActivity extends BaseActivity {

    /**
     * Callers put a String[] under this key and read back an int under EXTRA_ITEM_INDEX.
     */
    public static String EXTRA_ITEM_TEXT_ARRAY = "itemTextArray";
    public static String EXTRA_ITEM_INDEX = "itemIndex";

    public void onCloseBtnClick(@SuppressWarnings("unused") View view) {
        this.setResult(RESULT_CANCELED);
        this.finish();
    }

    ListView listView;
    List<String> itemTexts;
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        enableThemeOverlay();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_menu);
        listView = findViewById(R.id.menuListView);
        // Arrays.asList gives a fixed-size view of the array, so the extra must be present or this
        // throws NullPointerException.
        itemTexts = Arrays.asList(getIntent().getStringArrayExtra(EXTRA_ITEM_TEXT_ARRAY));
        adapter = new ArrayAdapter<>(this, R.layout.fragment_popup_menuitem, itemTexts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                Intent resultData = new Intent();
                // Position is the zero-based index into the passed array; tapping the third string
                // returns 2.
                resultData.putExtra(EXTRA_ITEM_INDEX, position);
                PopupMenuActivity.this.setResult(RESULT_OK, resultData);
                PopupMenuActivity.this.finish();
            }
        });
    }
}
