/*
 * A button that shows the labels of the chosen entities as its text. It draws a small caption at
 * the top-left and, when help text exists, a help icon at the top-right. A tap opens a
 * SelectionDialog over the entity list given to setEntities, which keeps only entities of the
 * chosen RecordType. When the dialog is dismissed, its result code decides whether the selection
 * is replaced, set to the default entity or handed to the additional button listener. Any change
 * from the dialog sets selectionPending until a caller reads the selection with resetPending set.
 * setEntities must run before the selection setters, because they look entities up in that list.
 */
package com.brideto.cashbox.view.general;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.brideto.cashbox.samposone.R;

import app.devices.printing.ContextManager;
import app.dialogs.SelectionDialog;
import app.dialogs.SelectionListAdapter;
import app.model.BaseEntity;
import app.model.RecordType;
import app.styleables.StyleableIds;
import app.ui2.HtmlDialogs;
import app.ui2.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Selection state is selectedList, which holds instances taken from entityList or the default
 * entity, together with the selectionPending flag.
 */
public class SelectionButtonWithLabel extends Button {
    private BaseAdapter listAdapter;
    private List entityList;
    private List selectedList;
    private boolean readonly = false;
    private boolean multiselect = false;
    private boolean allowEmpty = false;
    private String label = "";
    private String labelDialogTitle = "";
    private Drawable drawable = null;
    private AdditionalButtonListener additionalButtonListener;
    private String additionalButtonLabel = "";
    private Drawable additionalButtonDrawable = null;
    private final Paint labelPaint = new Paint();
    private Drawable helpIcon;
    private CharSequence helpText = "";
    /**
     * Set when the user changes the selection through the dialog. Cleared by setEntities and by
     * the getters and setters when resetPending is true.
     */
    private boolean selectionPending = false;
    protected SelectionChangedListener selectionListener;

    private boolean searchable = false;
    private boolean cancelable = true;
    private RecordType entityType = RecordType.NONE;
    private BaseEntity defaultEntity = null;

    final private int helpIconPadding;
    final private int helpIconSize;

    public SelectionButtonWithLabel(Context context) {
        this(context, null);
    }

    public SelectionButtonWithLabel(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.selectionButtonWithLabelStyle);
    }

    public SelectionButtonWithLabel(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, R.style.Local_Theme_Widget_SelectionButtonWithLabelStyle);
    }

    public SelectionButtonWithLabel(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        helpIconPadding = UiUtils.dpToPixels(context, 2);
        helpIconSize = UiUtils.getThemeDimensionPixelSize(getContext(), R.attr.helpIconSize);

        TypedArray attributes = getContext().obtainStyledAttributes(attrs, StyleableIds.SELECTION_BUTTON_WITH_LABEL, defStyle, defStyleRes);
        // Indices follow the order of StyleableIds.SELECTION_BUTTON_WITH_LABEL: 1 is the caption,
        // 0 is the help text and 2 is the read-only flag.
        setLabel(attributes.getString(1));
        helpText = attributes.getText(0);
        readonly = attributes.getBoolean(2, false);
        attributes.recycle();

        initView();
    }

    private void initView() {
        setGravity(Gravity.LEFT);
        setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
        setTextColor(UiUtils.getThemeColor(getContext(), R.attr.controlTextColor));
        setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.getThemeDimensionPixelSize(getContext(), R.attr.controlTextSize));

        labelPaint.setColor(UiUtils.getThemeColor(getContext(), R.attr.labelTextColor));
        labelPaint.setTextSize(UiUtils.getThemeDimensionPixelSize(getContext(), R.attr.labelTextSize));
        labelPaint.setAntiAlias(true);
        setMinimumHeight(UiUtils.getThemeDimensionPixelSize(getContext(), R.attr.fieldMinimumHeight));
        helpIcon = getContext().getDrawable(R.drawable.help);

        // The touch listener runs before click handling, so a touch consumed on the help icon does
        // not open the selection dialog.
        setOnTouchListener((v, event) -> onHelpTouch(v, event));
        setOnClickListener(v -> {
            onFieldClick(v);
        });
        setIsReadonly(readonly);
    }

    /**
     * Consumes only an ACTION_DOWN that falls inside the help icon's bounds, and only when help
     * text exists; any other touch returns false so normal clicks go on. The bounds are set in
     * onDraw, so the icon area is known only after the view has been drawn.
     */
    private boolean onHelpTouch(View v, MotionEvent event) {
        if (helpText != null && helpText.length() > 0) {
            if (event.getAction() == MotionEvent.ACTION_DOWN && helpIcon.getBounds().contains((int) event.getX(), (int) event.getY())) {
                HtmlDialogs.showHtmlDialog(getContext(), helpText);
                return true;
            }
        }
        return false;
    }

    private void onFieldClick(View v) {
        if (!readonly) {
            showSelectionDialog();
        }
    }

    /**
     * The extra second button appears only in single-select mode with a default entity. The
     * current selection is marked in the dialog before it is shown.
     */
    private void showSelectionDialog() {
        SelectionDialog dialog = new SelectionDialog(getContext());
        dialog.setTitle(labelDialogTitle);
        dialog.setTitleIcon(drawable);
        dialog.setAdapter(listAdapter);
        dialog.setMultiSelect(multiselect);
        dialog.setSelectButtonsVisible(allowEmpty);
        dialog.setSearchBoxVisible(cancelable);
        dialog.setHideList(searchable);
        dialog.setAdditionalText(additionalButtonLabel);
        dialog.setAdditionalIcon(additionalButtonDrawable);
        if (multiselect || defaultEntity == null) {
            dialog.setAdditional2Text(null);
            dialog.setAdditional2Icon(null);
        } else {
            dialog.setAdditional2Text(ContextManager.getString(R.string.lbl_remove));
            dialog.setAdditional2Icon(getContext().getDrawable(R.drawable.delete));
        }

        if (selectedList != null) {
            for (Object selectedEntity : selectedList) {
                dialog.setSelectedItem((BaseEntity) selectedEntity);
            }
        }
        dialog.show();
        dialog.setOnDismissListener(dialogInterface -> {
            onSelectionDialogDismissed(dialog, dialogInterface);
        });
    }

    private void onSelectionDialogDismissed(SelectionDialog dialog, DialogInterface dialogInterface) {
        // The result codes are handled as follows: 1 is confirm, 2 is a single item chosen, 4
        // means the default entity, and 3 means the additional button. Any other code leaves the
        // state unchanged.
        switch (dialog.getResultCode()) {
            case 1:
                if (multiselect) {
                    selectionPending = true;
                    selectedList = new ArrayList();
                    for (Object o : dialog.getSelectedItems()) {
                        selectedList.add((BaseEntity) o);
                    }
                    // Multi-select results are sorted by id; for example, picks with ids 7 and 3
                    // are stored as 3, 7.
                    Collections.sort(selectedList, (first, second) -> compareById((BaseEntity) first, (BaseEntity) second));
                    updateLabelText();
                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged(selectedList);
                    }
                } else {
                    // Confirming in single-select mode clears the pending flag and notifies
                    // onSelectionCleared. selectedList itself is left unchanged.
                    selectionPending = false;
                    if (selectionListener != null) {
                        selectionListener.onSelectionCleared();
                    }
                }
                break;
            case 2:
                selectionPending = true;
                selectedList = new ArrayList();
                // A null pick leaves an empty list, so getSelectedEntity will then return the
                // default entity.
                Object o = dialog.getSelectedItem();
                if (o != null) {
                    selectedList.add((BaseEntity) o);
                }
                updateLabelText();
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(selectedList);
                }
                break;
            case 4:
                // selecting the default entity
                selectionPending = true;
                selectedList = new ArrayList();
                selectedList.add(defaultEntity);
                updateLabelText();
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(selectedList);
                }
                break;
            case 3:
                if (additionalButtonListener != null) {
                    additionalButtonListener.onAdditionalButtonClick();
                }
                break;
        }
    }

    /**
     * Rebuilds the button text only when entities are loaded. Labels are joined with ", " and line
     * breaks are removed; for example, "A" and "B\nC" become "A, BC". An empty selection shows the
     * "all" text in multi-select mode and empty text otherwise.
     */
    private void updateLabelText() {
        if (entityList != null && entityList.size() > 0) {
            StringBuilder displayText = new StringBuilder();
            if (selectedList != null && selectedList.size() > 0) {
                for (Object entity : selectedList) {
                    if (displayText.length() > 0) {
                        displayText.append(", ");
                    }
                    displayText.append(((BaseEntity) entity).getLabel().replace("\n", ""));
                }
            } else {
                if (multiselect) {
                    displayText.append(getContext().getString(R.string.lbl_all));
                }
            }
            setText(displayText.toString());
        }
    }

    /**
     * Creates an empty list on first use instead of returning null. It returns the internal list
     * itself, so changes made by the caller affect this button's selection.
     */
    public List getSelectedList(boolean resetPending) {
        if (resetPending) {
            selectionPending = false;
        }
        if (selectedList == null) {
            selectedList = new ArrayList();
        }
        return selectedList;
    }

    /**
     * Returns the first selected entity, or the default entity (which may be null) when nothing is
     * selected.
     */
    public BaseEntity getSelectedEntity(boolean resetPending) {
        if (resetPending) {
            selectionPending = false;
        }
        if (selectedList == null || selectedList.size() < 1) {
            return defaultEntity;
        } else {
            return (BaseEntity) selectedList.get(0);
        }
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public boolean isSelectionPending() {
        return selectionPending;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.translate(0.0f, 0.0f);
        if (label != null) {
            int posX = UiUtils.dpToPixels(getContext(), 10);
            // The caption's baseline sits one text height plus 5 dp below the top, so the whole
            // caption fits above it, 10 dp from the left edge.
            int posY = (int) labelPaint.getTextSize() + UiUtils.dpToPixels(getContext(), 5);
            canvas.drawText(label, posX, posY, labelPaint);
        }

        if (helpText != null && helpText.length() > 0) {
            // The help icon is a square helpIconSize wide in the top-right corner, inset by the
            // padding. For example, a width of 300, a size of 24 and a padding of 2 give bounds of
            // 274, 2, 298 and 26, which onHelpTouch later tests against.
            helpIcon.setBounds(canvas.getWidth() - helpIconSize - helpIconPadding, helpIconPadding,
                    canvas.getWidth() - helpIconPadding, helpIconSize + helpIconPadding);
            helpIcon.draw(canvas);
        }
    }

    public void setEntities(RecordType entityType, List entityList, BaseEntity defaultEntity) {
        setEntities(entityType, entityList, defaultEntity, null);
    }

    /**
     * Resets the pending flag. It keeps only entities whose type matches entityType, sorts them if
     * a comparator is given and builds a new adapter over that filtered copy. An existing
     * selectedList is kept and only its text is redrawn.
     */
    public void setEntities(RecordType entityType, List entityList, BaseEntity defaultEntity, Comparator comparator) {
        selectionPending = false;

        this.entityType = entityType;
        this.defaultEntity = defaultEntity;

        this.entityList = new ArrayList();
        for (Object o : entityList) {
            if (((BaseEntity) o).getEntityType() == this.entityType) {
                this.entityList.add(o);
            }
        }
        if (comparator != null) {
            Collections.sort(this.entityList, comparator);
        }
        listAdapter = new SelectionListAdapter(getContext(), this.entityList);
        updateLabelText();
    }

    /**
     * Rebuilds the selection from the stored instances in entityList, matched by type and id, so
     * the dialog and the getters see the same objects the adapter holds. If entityList holds
     * duplicate ids, each one is added. The selection listener is not called.
     */
    public void setSelectedEntities(List entities, boolean resetPending) {
        if (resetPending) {
            selectionPending = false;
        }
        selectedList = new ArrayList();
        if (entities != null) {
            for (Object entity : entities) {
                if (((BaseEntity) entity).getEntityType() == entityType) {
                    for (Object o : entityList) {
                        if (((BaseEntity) o).getId() == ((BaseEntity) entity).getId()) {
                            selectedList.add((BaseEntity) o);
                        }
                    }
                }
            }
        }
        updateLabelText();
    }

    public void setSelectedEntity(BaseEntity entity, boolean resetPending) {
        if (resetPending) {
            selectionPending = false;
        }
        // A null entity leaves the current selection as it is; only the pending flag may be reset.
        if (entity == null) {
            return;
        }
        List entities = new ArrayList();
        entities.add(entity);
        setSelectedEntities(entities, resetPending);
    }

    /**
     * Selects the first entity with that id. If no entity matches, or no list is loaded, nothing
     * changes.
     */
    public void selectEntityById(long id, boolean resetPending) {
        if (entityList != null) {
            BaseEntity entity;
            for (Object o : entityList) {
                entity = (BaseEntity) o;
                if (entity != null && entity.getId() == id) {
                    setSelectedEntity(entity, resetPending);
                    return;
                }
            }
        }
    }


    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }


    /**
     * Padding is saved and applied again because setting a background resource can replace the
     * view's padding with that of the drawable.
     */
    public void setIsReadonly(boolean readonly) {
        this.readonly = readonly;
        int paddingTop = getPaddingTop();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        if (this.readonly) {
            setBackgroundResource(R.drawable.background_spinner_readonly);
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            setClickable(false);
        } else {
            setBackgroundResource(R.drawable.background_spinner_editable);
            setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            setClickable(true);
        }
    }

    public void setLabel(String label) {
        // The dialog title follows the caption while it is empty or still equal to the old
        // caption. Once a different title is set through setLabelSelectionDialog, later calls to
        // setLabel keep it.
        if (labelDialogTitle == null || labelDialogTitle.length() == 0 || labelDialogTitle.equals(this.label)) {
            labelDialogTitle = label;
        }
        this.label = label;
        invalidate();
    }

    public void openSelectionDialog() {
        showSelectionDialog();
    }

    public interface SelectionChangedListener {
        public void onSelectionChanged(List selected);

        public void onSelectionCleared();
    }

    public interface AdditionalButtonListener {
        public void onAdditionalButtonClick();
    }


    /**
     * Long.compare orders ids without the overflow that subtracting two long values and casting to
     * int could cause.
     */
    private static int compareById(BaseEntity first, BaseEntity second) {
        return Long.compare(first.getId(), second.getId());
    }

    public List getEntityList() {
        return entityList;
    }

    public void setAdditionalButtonDrawable(Drawable additionalButtonDrawable) {
        this.additionalButtonDrawable = additionalButtonDrawable;
    }

    public void setAdditionalButtonLabel(String additionalButtonLabel) {
        this.additionalButtonLabel = additionalButtonLabel;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setHelpText(CharSequence helpText) {
        this.helpText = helpText;
    }

    public void setLabelSelectionDialog(String labelSelectionDialog) {
        this.labelDialogTitle = labelSelectionDialog;
    }

    public void setMultiselect(boolean multiselect) {
        this.multiselect = multiselect;
    }

    public void setOnAdditionalButtonClickListener(AdditionalButtonListener listener) {
        this.additionalButtonListener = listener;
    }

    public void setOnSelectionChangedListener(SelectionChangedListener onSelectionChangedListener) {
        this.selectionListener = onSelectionChangedListener;
    }

}
