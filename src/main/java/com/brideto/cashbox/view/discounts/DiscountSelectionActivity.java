/*
 * Shows a list of discounts for picking one and returns the chosen discount's id to the caller.
 * The list adapter is rebuilt on every resume, filtered by the usage value the caller passed in.
 * Tapping a row ends the activity with RESULT_OK, and the close button ends it with
 * RESULT_CANCELED.
 */
package com.brideto.cashbox.view.discounts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.brideto.cashbox.samposone.R;

import app.dialogs.BaseThemedActivity;

import ui.discount.DiscountSelectionAdapter;

public class DiscountSelectionActivity extends BaseThemedActivity {
    private ListView listView;
    private int discountUsage = 0;

    public void onCloseBtnClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme overlay is turned on before super.onCreate so that the base class can apply it
        // when the activity is created.
        super.enableThemeOverlay();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discount_selection);

        Intent intent = getIntent();
        // A missing extra gives 0, which is passed unchanged to the adapter as its usage filter.
        discountUsage = intent.getIntExtra("discountUsage", 0);
        listView = findViewById(R.id.discountListView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DiscountSelectionAdapter adapter = (DiscountSelectionAdapter) parent.getAdapter();
                Intent intent = new Intent();
                // The id comes from the adapter's getItemId for the tapped position, not from the
                // listener's own id argument.
                intent.putExtra("discountID", adapter.getItemId(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new adapter on each resume picks up discounts that changed while this screen was in
        // the background.
        listView.setAdapter(new DiscountSelectionAdapter(this, discountUsage));
    }

}
