/*
 * Shows a fixed explanation of the pager system, rendered from an HTML string resource into the
 * introduction text view once the activity exists.
 */
package app.peripherals;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;

public class PeripheralPagerSystemFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_peripherals_pagersystem, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The single-argument Html.fromHtml is deprecated on newer Android versions, which is why
        // the warning is suppressed here.
        @SuppressWarnings("deprecation") TextView textView = getView().findViewById(R.id.introductionTextView);
        textView.setText(Html.fromHtml(getString(R.string.txt_pagerSystemExplanation)));

    }
}
