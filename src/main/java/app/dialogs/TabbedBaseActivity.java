/*
 * Base activity that shows a column of tab buttons beside a fragment area, with a title, optional
 * bar buttons and a close button. Subclasses supply the tab count, the TabInfo for each tab and a
 * fragment for each position. onCreate converts the dp sizes, builds the tab column and selects
 * the saved or first tab. Every tab click goes through selectTab, which marks the tab, swaps the
 * fragment and updates the header. The selected index is saved with the instance state, and a
 * title or icon set before the views exist is cached and applied in onCreate.
 */
package app.dialogs;

import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.TitleTextView;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.TextViewWithScaledImage;

import java.util.ArrayList;
import java.util.List;

import app.ui2.UiUtils;

public abstract class TabbedBaseActivity extends BaseThemedActivity {
    private TitleTextView titleView;
    private TextViewWithScaledImage tabTitleView;
    private ConstraintLayout rootLayout;
    private ViewGroup tabContainer;
    private ButtonWithScaledImage closeButton;

    /**
     * Pixel sizes stay 0 until onCreate converts them, so tab buttons must not be built before
     * then.
     */
    private int tabMinHeight = 0;
    private int verticalPadding = 0;
    private int bottomPadding = 0;
    private int horizontalPadding = 0;
    private int iconSize = 0;
    private int tabWidth = 0;
    private int iconOnlyWidth = 0;

    /**
     * Holds only the buttons from addBarButton; the tab buttons themselves live in tabContainer.
     */
    private final List<ButtonWithScaledImage> tabButtons = new ArrayList<>();

    /**
     * Starts at -1 so the first selectTab(0) is not skipped by the equality check.
     */
    private int selectedIndex = -1;
    /**
     * Title and icon are cached so that values set before onCreate are applied once titleView
     * exists.
     */
    private CharSequence title = null;
    private Drawable icon = null;
    /**
     * Replaced by the dialog layout in applyTheme; onCreate inflates whichever id is current at
     * that point.
     */
    private int layoutId = R.layout.activity_tabbed_base;


    private ButtonWithScaledImage createTabButton(int position, TabInfo info) {
        ButtonWithScaledImage result = new ButtonWithScaledImage(this);
        result.setBackgroundResource(R.drawable.background_menubutton);
        // The full button has no left padding, 15 dp at the top and 5 dp at the bottom, and is at
        // least 80 dp tall.
        result.setPadding(0, verticalPadding, horizontalPadding, bottomPadding);
        result.setMinimumHeight(tabMinHeight);
        result.setOnClickListener(v -> onTabClick(v));
        // onTabClick reads the position back from this tag.
        result.setTag(position);

        if(info.iconRes != 0) result.setDrawable(UiUtils.getDrawable(this, info.iconRes));
        result.setDrawablePosition(1);
        result.setDrawablePadding(0);
        if(info.labelRes != 0) result.setText(info.labelRes);
        return result;
    }

    /**
     * Compact variant: shows only the icon at 20 dp with no label, uses equal top and bottom
     * padding and has no minimum height.
     */
    private ButtonWithScaledImage createCompactTabButton(int position, TabInfo info) {
        ButtonWithScaledImage result = new ButtonWithScaledImage(this);
        result.setBackgroundResource(R.drawable.background_menubutton);
        result.setPadding(0, verticalPadding, horizontalPadding, verticalPadding);
        result.setOnClickListener(v -> onTabClick(v));
        result.setTag(position);

        if(info.iconRes != 0) result.setDrawable(UiUtils.getDrawable(this, info.iconRes));
        result.setDrawablePosition(1);
        result.setDrawableSize(iconSize, iconSize);
        result.setDrawablePadding(0);
        return result;
    }



    private void onCloseClick(View v) {
        // A press that only hides the keyboard does not finish the activity.
        if(!hideKeyboard(true)) finish();
    }

    private void onTabClick(View v) {
        Object tag = v.getTag();
        if(tag instanceof Integer) {
            selectTab((int)tag);
        }
    }

    /**
     * Must be called after onCreate, because rootLayout and closeButton are still null before it.
     */
    protected final void addBarButton(int labelRessourceId, int iconRessourceId, View.OnClickListener onClickListener) {
        ButtonWithScaledImage button = new ButtonWithScaledImage(this);
        button.setBackground(UiUtils.getDrawable(this, R.drawable.background_simplebutton_transparent));
        button.setDrawablePosition(2);
        button.setDrawable(UiUtils.getDrawable(this, iconRessourceId));
        button.setText(labelRessourceId);
        button.setOnClickListener(onClickListener);
        // A generated id lets the next bar button reference this one through endToStart.
        button.setId(View.generateViewId());

        // chain the new button to the close button or to the previously added button
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, 0);
        lp.topToTop = R.id.buttonBar;
        lp.bottomToBottom = R.id.buttonBar;
        lp.endToStart = tabButtons.isEmpty() ? closeButton.getId() : tabButtons.get(tabButtons.size() - 1).getId();

        tabButtons.add(button);
        rootLayout.addView(button, lp);
    }

    protected final void selectTab(int index) {
        // Reselecting the current tab returns early, so no new fragment is created.
        if(index == selectedIndex) return;

        // Relies on child index matching tab position, which holds because rebuildTabs adds the
        // children in order.
        for(int x=0; x<tabContainer.getChildCount(); x++) {
            View child = tabContainer.getChildAt(x);
            child.setSelected(x==index);
        }

        // Each selection builds a new fragment from createFragment and replaces the previous one.
        getFragmentManager().beginTransaction().replace(R.id.fragmentContainer, createFragment(index)).commit();
        TabInfo info = getTabInfo(index);
        // A header id of 0 leaves the previous header text or icon in place.
        if(info.headerTitleRes != 0) tabTitleView.setText(info.headerTitleRes);
        if(info.headerIconRes != 0) {
            tabTitleView.setCompoundDrawables(UiUtils.getDrawable(this, info.headerIconRes), null, null, null);
            tabTitleView.setDrawableColor(tabTitleView.getCurrentTextColor());
        }
        selectedIndex = index;
    }

    /**
     * Besides the size, this applies the themed dialog background and border padding; it must run
     * after onCreate.
     */
    protected void setContentSize(int width, int height) {
        ViewGroup.LayoutParams lp = rootLayout.getLayoutParams();
        lp.width = width;
        lp.height = height;
        rootLayout.setLayoutParams(lp);

        int resourceId = UiUtils.getThemeResourceId(this, R.attr.dialogBackgroundDrawable);
        rootLayout.setBackground(UiUtils.getDrawable(this, resourceId));
        int padding = UiUtils.getThemeDimensionPixelSize(this, R.attr.dialogBorderWidth);
        rootLayout.setPadding(padding,padding,padding,padding);
    }


    protected final void setTitleIcon(Drawable icon) {
        this.icon = icon;
        if(titleView != null) {
            titleView.setCompoundDrawables(icon, null, null, null);
            titleView.setDrawableColor(titleView.getCurrentTextColor());
        }
    }

    protected final void setTitleText(CharSequence text) {
        this.title = text;
        if(titleView != null) {
            titleView.setText(text);
            // A null text hides the title view entirely.
            if(text != null) titleView.setVisibility(View.VISIBLE);
            else titleView.setVisibility(View.GONE);
        }
    }

    protected abstract Fragment createFragment(int position);

    protected final void rebuildTabs() {
        tabContainer.removeAllViews();
        // isTablet picks a 50 dp icon-only column; otherwise the column is 150 dp wide with
        // labels.
        boolean compactMode = isTablet();

        ViewGroup.LayoutParams lp = tabContainer.getLayoutParams();
        if (compactMode) {
            lp.width = iconOnlyWidth;
        }
        else {
            lp.width = tabWidth;
        }
        tabContainer.setLayoutParams(lp);

        for (int position = 0, count = getTabCount(); position < count; position++) {
            View view;
            if (compactMode) {
                view = createCompactTabButton(position, getTabInfo(position));
            } else {
                view = createTabButton(position, getTabInfo(position));
            }
            // Keeps the highlight after a rebuild; on the first build selectedIndex is -1, so no
            // tab is marked.
            view.setSelected(position==selectedIndex);
            tabContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        layoutId = R.layout.activity_tabbed_base_dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses layoutId as left by applyTheme.
        setContentView(layoutId);

        tabMinHeight = UiUtils.dpToPixels(this, 80);
        verticalPadding = UiUtils.dpToPixels(this, 15);
        bottomPadding = UiUtils.dpToPixels(this, 5);
        horizontalPadding = UiUtils.getThemeDimensionPixelSize(this, R.attr.listviewDetailScreenDistance);
        iconSize = UiUtils.dpToPixels(this, 20);
        tabWidth = UiUtils.dpToPixels(this,150);
        iconOnlyWidth = UiUtils.dpToPixels(this,50);

        rootLayout = findViewById(R.id.root);
        titleView = findViewById(R.id.titleTextView);
        titleView.setText(title);
        titleView.setCompoundDrawables(icon, null, null, null);

        tabTitleView = findViewById(R.id.tabTitleTextView);
        tabContainer = findViewById(R.id.tabContainer);
        closeButton = findViewById(R.id.closeBtn);
        closeButton.setOnClickListener(v -> onCloseClick(v));

        // Example: after a restore that saved tab 2, tab 2 is selected; a fresh start selects tab
        // 0. The tabs are rebuilt first so selectTab has children to mark.
        int initialPosition = (savedInstanceState != null ? savedInstanceState.getInt("currentPosition", 0) : 0);
        rebuildTabs();
        selectTab(initialPosition);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentPosition", selectedIndex);
    }

    protected abstract int getTabCount();
    protected abstract TabInfo getTabInfo(int position);


    /**
     * In this class an id of 0 means unset for the icon, label, header icon and header title;
     * tabId is not read here.
     */
    public final static class TabInfo {
        public final int tabId;
        public final int iconRes;
        public final int labelRes;
        public final int headerIconRes;
        public final int headerTitleRes;

        public TabInfo(int tabId, int iconRes, int labelRes, int headerIconRes, int headerTitleRes) {
            this.tabId = tabId;
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            this.headerIconRes = headerIconRes;
            this.headerTitleRes = headerTitleRes;
        }
    }
}
