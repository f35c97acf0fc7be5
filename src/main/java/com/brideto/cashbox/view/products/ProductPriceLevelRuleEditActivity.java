/*
 * Lets the user manage product pricing rules shown in a list backed by PriceLevelRuleAdapter. Add
 * opens PriceLevelRuleEditDialog on a new rule. Tapping an entry toggles it as the adapter's
 * selection. Reset, after confirmation, releases every rule that is not deleted and rebuilds the
 * list. DbManager.postProcessData runs after the add dialog closes, after a confirmed reset and
 * whenever the screen pauses. A hint text names the default price level and, when it differs, the
 * first price level.
 */
package com.brideto.cashbox.view.products;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.ListViewWithoutSlider;

import app.db.DbManager;
import app.model.PriceLevel;
import app.model.ProductPricingRule;

import app.pricing.PriceLevelRuleAdapter;
import app.pricing.PriceLevelRuleEditDialog;

import app.ui2.ActionDialog;
import app.ui2.HtmlDialogs;

import java.util.ArrayList;

import app.dialogs.BaseThemedActivity;

public class ProductPriceLevelRuleEditActivity extends BaseThemedActivity {
    /**
     * The casts to PriceLevelRuleAdapter elsewhere rely on resetAdapter having installed that
     * adapter type here.
     */
    private ListViewWithoutSlider listView;

    private static void showHelp(View view) {
        HtmlDialogs.showHtmlResourceDialog(view.getContext(), R.string.helpTxt_priceLevelEditRules);
    }

    private void onCloseClick(View view) {
        finish();
    }

    private void onAddClick(View view) {
        // Any selection is cleared before the dialog opens and again when it closes, so no row
        // stays highlighted across the edit.
        ProductPricingRule newEntity = ProductPricingRule.createWithNextId();
        ((PriceLevelRuleAdapter) listView.getAdapter()).setSelected(null);
        PriceLevelRuleEditDialog dialog = new PriceLevelRuleEditDialog(this);
        dialog.setRule(newEntity);
        dialog.show();
        // The listener is attached after show(); dismissal can only happen later from user input
        // on the same thread, so it is not missed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                DbManager.postProcessData();
                ((PriceLevelRuleAdapter) listView.getAdapter()).setSelected(null);
            }
        });
    }

    /**
     * Builds a fresh adapter each time, which is how a reset drops the rows of released rules.
     */
    private void resetAdapter() {
        PriceLevelRuleAdapter adapter = new PriceLevelRuleAdapter(ProductPriceLevelRuleEditActivity.this);
        listView.setAdapter(adapter);
    }

    private void onResetBtnClick(View view) {
        ActionDialog dialog = new ActionDialog(this);
        dialog.setTitle(R.string.lbl_reset);
        dialog.setMessageRes(R.string.txt_resetQuestion);
        dialog.setActionButtonTextRes(R.string.lbl_reset);
        dialog.setNeutralButtonTextRes(R.string.lbl_cancel);
        dialog.show();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                // Only result code 3 from the action button resets; cancelling or otherwise
                // dismissing leaves the rules untouched.
                if(dialog.getResultCode() == 3) {
                    // Iterates over a copy, so release() may alter the collection that
                    // getNotDeleted returns without disturbing the loop.
                    for(ProductPricingRule r: new ArrayList<>(ProductPricingRule.getNotDeleted())) {
                        r.release();
                    }
                    DbManager.postProcessData();
                    resetAdapter();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.enableThemeOverlay();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_pricelevel_rules_edit);

        ButtonWithScaledImage infoBtn = findViewById(R.id.infoBtn);
        listView = findViewById(R.id.priceLevelRulesListView);
        final TextView defaultHint = findViewById(R.id.defaultHint);
        View addBtn = findViewById(R.id.priceLevelRulesAddBtn);
        View closeBtn = findViewById(R.id.closeBtn);
        View resetBtn= findViewById(R.id.resetBtn);

        infoBtn.setOnClickListener(ProductPriceLevelRuleEditActivity::showHelp);
        listView.setItemsClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PriceLevelRuleAdapter adapter = (PriceLevelRuleAdapter) listView.getAdapter();
                ProductPricingRule rule = (ProductPricingRule) adapter.getItem(position);
                // Compared by identity: tapping the rule that is already selected deselects it,
                // and tapping any other rule selects that one.
                if(adapter.getSelected() == rule)  {
                    adapter.setSelected(null);
                }
                else {
                    adapter.setSelected(rule);
                }
            }
        });

        // "$1" in the hint is replaced by the default level's name. A second sentence naming the
        // first level from getAll() follows only when the two names differ. For example, default
        // "Retail" and first "Level 1" produce both sentences.
        String t = asBaseActivity().getString(R.string.txt_priceLevel_no_rule_infotext).replace("$1", PriceLevel.getDefault().getName());
        if(!PriceLevel.getDefault().getName().equals(PriceLevel.getAll()[0].getName())) {
            t += " " + asBaseActivity().getString(R.string.txt_priceLevel_no_rule_infotext2).replace("$1", PriceLevel.getAll()[0].getName());
        }
        defaultHint.setText(t);

        addBtn.setOnClickListener(this::onAddClick);
        closeBtn.setOnClickListener(this::onCloseClick);
        resetBtn.setOnClickListener(this::onResetBtnClick);
        // The adapter is installed last, after all listeners and the hint are set up.
        resetAdapter();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Also runs postProcessData when leaving the screen without dismissing a dialog, for
        // example via Close or Home.
        DbManager.postProcessData();
    }
}
