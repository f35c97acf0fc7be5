/*
 * Builds a filter bar from a toggle button and a grid whose adapter holds the filter widgets:
 * entity selection buttons, switches, and an optional date interval picker and search field placed
 * at the top. After the first layout the grid shrinks to the height of its first item, and the
 * toggle animates it between that height and the full measured height. Callers read the current
 * filter state through getSelectedEntities, getSelectedDateInterval and getSearchFieldContent.
 * They are notified through the per-filter listeners, the date listener and a search listener that
 * is debounced by one second.
 */
package com.brideto.cashbox.view.general;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;

import app.devices.printing.DateInterval;
import app.dialogs.ViewListAdapter;
import app.model.BaseEntity;
import app.model.RecordType;
import app.ui2.UiUtils;

import com.brideto.cashbox.samposone.R;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;

import java.util.ArrayList;
import java.util.List;

import dateinterval.DateSelectionListener;

public class FilterSelectionBox extends LinearLayout {
  /**
   * Receives the list a selection button reports whenever its selection changes.
   */
  public interface SelectionListener {
    void onSelectionChanged(List entities);
  }

  /**
   * Every selection button created, in creation order; getSelectedEntities walks this list.
   */
  private final List selectionButtons = new ArrayList();
  /**
   * One shared LayoutParams instance is given to every selection button, the date picker and the
   * search field.
   */
  private final ViewGroup.LayoutParams fullWidthParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

  private final ButtonWithScaledImage toggleButton;
  private final GridView gridView;
  private final ViewListAdapter filterAdapter = new ViewListAdapter(new ArrayList());

  private DateIntervalPicker dateIntervalPicker;
  private EditTextWithLabel searchField;
  private Runnable searchFieldUpdateListener = null;
  private DateSelectionListener dateSelectionListener = null;

  /**
   * Both heights stay at -1 until the first global layout measures them; measurePending makes the
   * collapse to one row happen only once.
   */
  private int collapsedHeight=-1;
  private int expandedHeight=-1;
  private boolean expanded=false;
  private boolean measurePending = true;

  /**
   * Kept as one instance so removeCallbacks can cancel the pending search run before it is posted
   * again.
   */
  private final Runnable searchRunnable = () -> runSearchListener();

  public FilterSelectionBox(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FilterSelectionBox(Context context, AttributeSet attrs, int defStyleAttr) {
    this(context, attrs, defStyleAttr, 0);
  }

  public FilterSelectionBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    setOrientation(HORIZONTAL);

    // The toggle sits on the left with a fixed 40 dp width and starts with the expand icon.
    toggleButton = new ButtonWithScaledImage(context, null);
    toggleButton.setBackground(UiUtils.getDrawable(context, R.drawable.background_simplebutton_transparent));
    toggleButton.setDrawable(UiUtils.getDrawable(context, R.drawable.more));
    toggleButton.setDrawablePosition(0);
    int verticalPadding = UiUtils.dpToPixels(context, 15);
    toggleButton.setPadding(0, verticalPadding, 0, verticalPadding);
    int margins = UiUtils.dpToPixels(context, 20);
    toggleButton.setDrawableSize(margins, margins);
    toggleButton.setOnClickListener(v -> onToggleClick(v));
    LayoutParams toggleButtonParams = new LayoutParams(UiUtils.dpToPixels(context, 40), LayoutParams.MATCH_PARENT);
    toggleButtonParams.rightMargin = UiUtils.dpToPixels(context, 5);
    addView(toggleButton, toggleButtonParams);

    gridView = new GridView(context, null);
    gridView.setGravity(Gravity.CENTER_VERTICAL);
    gridView.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
    gridView.setNumColumns(GridView.AUTO_FIT);
    gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
    gridView.setColumnWidth(UiUtils.dpToPixels(context, 200));
    gridView.setHorizontalSpacing(UiUtils.dpToPixels(context, 5));
    gridView.setVerticalSpacing(UiUtils.dpToPixels(context, 5));
    gridView.setAdapter(filterAdapter);
    // Zero width with weight 1 lets the grid take all the width left beside the toggle.
    LayoutParams gridviewParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
    addView(gridView, gridviewParams);
    // Runs only after the first layout, because the listener removes itself at the end whatever
    // happened; filters added later are not measured again.
    gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // The grid is still wrap-content here, so its measured height covers all rows and becomes
        // the expanded height.
        if (expandedHeight <= 0) expandedHeight = gridView.getMeasuredHeight();
        Adapter itemAdapter = gridView.getAdapter();
        // The collapsed height is the height of the adapter's first item view; with no items yet
        // it stays -1 and the grid is never collapsed.
        if (collapsedHeight <= 0 && itemAdapter != null && itemAdapter.getCount() > 0) {
          View firstItemView = itemAdapter.getView(0, null, gridView);
          if (firstItemView != null) collapsedHeight = firstItemView.getHeight();
          if (measurePending) {
            gridView.getLayoutParams().height = collapsedHeight;
            // Setting the adapter again makes the grid lay out at the new height.
            gridView.setAdapter(gridView.getAdapter());
            expanded = false;
            measurePending = false;
            // If everything already fits in one row, say expanded 120 against collapsed 120, the
            // toggle is hidden; with 360 against 120 it is shown.
            if (expandedHeight<=collapsedHeight) toggleButton.setVisibility(View.GONE);
            else toggleButton.setVisibility(View.VISIBLE);
          }
        }
        gridView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }
    });
  }

  private SelectionButtonWithLabel addSelectionButton(RecordType entityType, List entities, String entityName, boolean readonly,
                                                      SelectionListener selectionListener) {
    SelectionButtonWithLabel button = createSelectionButton(entityType, entities, entityName, selectionListener);
    button.setIsReadonly(readonly);
    filterAdapter.addView(button);
    return button;
  }

  /**
   * Builds a single-line, ellipsized, multiselect button that allows an empty selection, loads it
   * with the given entities and registers it in selectionButtons. The listener may be null, in
   * which case selection changes are simply dropped.
   */
  private SelectionButtonWithLabel createSelectionButton(RecordType entityType, List entities, String entityName,
                                                    SelectionListener selectionListener) {
    SelectionButtonWithLabel button = new SelectionButtonWithLabel(getContext());
    button.setSingleLine(true);
    button.setMaxLines(1);
    button.setEllipsize(TextUtils.TruncateAt.END);
    button.setLayoutParams(fullWidthParams);
    button.setLabel(entityName);
    button.setMultiselect(true);
    button.setAllowEmpty(true);
    button.setEntities(entityType, entities, null);
    button.setOnSelectionChangedListener(new SelectionButtonWithLabel.SelectionChangedListener() {
      @Override
      public void onSelectionChanged(List entities) {
        if (selectionListener != null) {
          selectionListener.onSelectionChanged(entities);
        }
      }

      @Override
      public void onSelectionCleared() {
        // not used
      }
    });
    selectionButtons.add(button);
    return button;
  }


  /**
   * Flips expanded at the click, before the animation runs, and animates the grid height between
   * the two measured values over 1000 ms. For example, with collapsed 120 and expanded 360,
   * expanding animates from 120 to 360.
   */
  private void onToggleClick(View button) {
    ValueAnimator animator;
    if (!expanded) {
      // expand
      animator = ValueAnimator.ofInt(collapsedHeight, expandedHeight);
      expanded = true;
    } else {
      // collapse
      gridView.setSelection(0);
      animator = ValueAnimator.ofInt(expandedHeight, collapsedHeight);
      expanded = false;
    }

    animator.addUpdateListener(valueAnimator -> applyAnimatedHeight(valueAnimator));
    animator.addListener(new Animator.AnimatorListener() {
      @Override
      public void onAnimationStart(Animator animation) {
      }

      @Override
      public void onAnimationEnd(Animator animation) {
        // re-setting the adapter forces the grid to repaint
        gridView.setAdapter(gridView.getAdapter());
        // The icon is chosen from the already flipped flag, so it shows less after expanding and
        // more after collapsing.
        if (expanded) {
          toggleButton.setDrawables(null, null, null,
                                    UiUtils.getDrawable(FilterSelectionBox.this.getContext(), R.drawable.less));
        } else {
          toggleButton.setDrawables(null, null, null,
                                    UiUtils.getDrawable(FilterSelectionBox.this.getContext(), R.drawable.more));
        }
        toggleButton.requestLayout();
      }

      @Override
      public void onAnimationCancel(Animator animation) {
      }

      @Override
      public void onAnimationRepeat(Animator animation) {
      }
    });

    animator.setDuration(1000);
    animator.start();
  }

  /**
   * Called on every animation frame; setting the layout params again makes the grid lay out at the
   * new height.
   */
  private void applyAnimatedHeight(ValueAnimator valueAnimator) {
    int height = (int)valueAnimator.getAnimatedValue();
    ViewGroup.LayoutParams layoutParams = gridView.getLayoutParams();
    layoutParams.height = height;
    gridView.setLayoutParams(layoutParams);
  }

  public String getSearchFieldContent() {
    // Empty when no search field is shown.
    return (searchField == null ? "" : searchField.getText().toString());
  }

  public DateInterval getSelectedDateInterval() {
    // Without a picker the filter covers ALL dates.
    if (dateIntervalPicker != null) {
      return dateIntervalPicker.getDateInterval();
    }
    else {
      return DateInterval.ALL;
    }
  }

  /**
   * Concatenates each button's current selection in the order the buttons were added, without
   * marking it as a new baseline. An entity chosen in two buttons appears twice.
   */
  public List<BaseEntity> getSelectedEntities() {
    List<BaseEntity> selectedEntities = new ArrayList<>();
    for (SelectionButtonWithLabel selectionButton : (List<SelectionButtonWithLabel>)selectionButtons) {
      selectedEntities.addAll(selectionButton.getSelectedList(false));
    }
    return selectedEntities;
  }

  public void addFilter(RecordType entityType, List entityList, SelectionListener listener) {
    // Uses the record type's plural name as label, editable, with nothing preselected.
    addFilterWithSelection(entityType, entityList, false, null, listener);
  }

  public void addLabeledFilter(RecordType entityType, List entityList,
                               String entityName, boolean readonly, BaseEntity selectedEntity,
                               SelectionListener selectionListener) {
    SelectionButtonWithLabel selectionButton = addSelectionButton(entityType, entityList, entityName, readonly, selectionListener);
    // An entity with id -1 is treated as no selection; any other entity is preselected and set as
    // the baseline.
    if (selectedEntity != null && selectedEntity.getId() != -1) {
      selectionButton.setSelectedEntity(selectedEntity, true);
    }
  }

  public void addFilterWithSelection(RecordType entityType, List entityList,
                                     boolean readonly, BaseEntity selectedEntity, SelectionListener selectionListener) {
    SelectionButtonWithLabel selectionButton = addSelectionButton(entityType, entityList,
                                                                  entityType.getPluralName(), readonly, selectionListener);
    if (selectedEntity != null && selectedEntity.getId() != -1) {
      selectionButton.setSelectedEntity(selectedEntity, true);
    }
  }

  public SwitchWithLabel addSwitch(String name, boolean initiallyChecked, CompoundButton.OnCheckedChangeListener listener) {
    SwitchWithLabel switchView = new SwitchWithLabel(getContext());
    switchView.setLabel(name);
    // The initial state is applied before the listener is attached, so the listener only sees
    // later changes.
    switchView.setCheckedQuietly(initiallyChecked, true);
    switchView.setOnCheckedChangeListener(listener);
    filterAdapter.addView(switchView);
    return switchView;
  }

  public void setDateIntervalChangedListener(DateSelectionListener listener) {
    // Stored so a picker created later also gets it, and applied right away to a picker already
    // shown.
    this.dateSelectionListener = listener;
    if (this.dateIntervalPicker != null) {
      dateIntervalPicker.setOnDateSelectionChangeListener(listener);
    }
  }

  public void showDateInterval(boolean show) {
    // Shows or hides the picker with view type 0, range mode visible and THIS_MONTH preselected.
    updateDateIntervalPicker(show, 0, true, DateInterval.THIS_MONTH);
  }

  /**
   * Creates the picker only when none exists, so while one is shown the other arguments are
   * ignored. It is inserted at position 0, as is the search field, so whichever is added later
   * ends up first. Hiding drops the instance, so the next show builds a fresh picker with the new
   * arguments.
   */
  public void updateDateIntervalPicker(boolean show, int dateViewType, boolean rangeModeVisible, DateInterval selectedDateInterval) {
    if (show && dateIntervalPicker == null) {
      dateIntervalPicker = new DateIntervalPicker(getContext(), dateViewType, rangeModeVisible);
      dateIntervalPicker.setLayoutParams(fullWidthParams);
      if (selectedDateInterval != null) dateIntervalPicker.setDateInterval(selectedDateInterval);
      dateIntervalPicker.setOnDateSelectionChangeListener(dateSelectionListener);
      filterAdapter.insertView(dateIntervalPicker, 0);
    } else if (! show && dateIntervalPicker != null) {
      filterAdapter.removeView(dateIntervalPicker);
      dateIntervalPicker = null;
    }
  }

  /**
   * Same create-once, remove-and-drop pattern as the date picker; the field is inserted at the top
   * of the grid.
   */
  public void setSearchFieldVisible(boolean show) {
    if (show && searchField == null) {
      searchField = new EditTextWithLabel(getContext());
      searchField.setLayoutParams(fullWidthParams);
      searchField.setInputType(InputType.TYPE_CLASS_TEXT);
      searchField.setMaxLines(1);
      searchField.setLabel(getContext().getString(R.string.lbl_searchTip));
      searchField.setHint(getContext().getString(R.string.lbl_searchTip));
      searchField.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
          // Debounce: every edit cancels the pending run and schedules a new one 1000 ms later, so
          // typing abc quickly triggers one search a second after the last key.
          FilterSelectionBox.this.removeCallbacks(FilterSelectionBox.this.searchRunnable);
          FilterSelectionBox.this.postDelayed(FilterSelectionBox.this.searchRunnable, 1000);
        }
      });
      filterAdapter.insertView(searchField, 0);
    }
    else if (!show && searchField != null) {
      filterAdapter.removeView(searchField);
      searchField = null;
    }
  }

  private void runSearchListener() {
    // The listener may be unset, in which case the run is skipped.
    if (searchFieldUpdateListener != null) searchFieldUpdateListener.run();
  }

  public void setSearchFieldUpdateListener(Runnable searchFieldUpdateListener) {
    this.searchFieldUpdateListener = searchFieldUpdateListener;
  }


}
