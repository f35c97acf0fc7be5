/*
 * Shows the customers of one customer group as movable tiles on a floor-plan canvas, optionally
 * with decoration images, and can write the arrangement back as JSON. The setters for group data,
 * layout JSON and zoom post a single redraw to the UI thread. The redrawScheduled flag makes a
 * burst of such calls collapse into one rebuild, which reads the latest fields when it runs. A
 * rebuild sizes the canvas to the background image, places the child views stored in the JSON at
 * positions given as percentages of canvas width, and then stacks any group customers the JSON did
 * not place. In edit mode a toolbar appears and tiles can be dragged via DragData and
 * DragListener. In that mode getLayoutData serialises the current positions in the same percentage
 * format.
 */
package com.brideto.cashbox.view.customeroverview;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Build;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideto.cashbox.samposone.R;
import com.brideto.commonslib.view.ButtonWithScaledImage;

import app.core.AppLog;
import app.devices.printing.ContextManager;
import app.dialogs.AssetImageSelectionDialog;
import app.model.Customer;
import app.model.CustomerGroup;
import app.overview.CustomerOverviewEditDialog;
import app.overview.ImageOverviewItemView;
import app.overview.OverviewItemView;
import app.ui2.UiUtils;
import app.util.ImageHelper;
import app.util.Utility;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerOverviewDisplayView extends LinearLayout {
    /**
     * Pixel size used for a tile whose saved width or height is missing or not positive, and for
     * each unplaced customer tile; 100dp converted in the constructor.
     */
    private final int defaultItemSize;
    /**
     * 50dp in pixels; when a tile is dropped it may stick out past each canvas edge by at most
     * this much.
     */
    private final int smallItemSize;
    private final int maxSize = 100;

    /**
     * Canvas scale, where 1 means 100 percent; changed only through setZoomPercentage.
     */
    private float zoomFactor;
    private boolean editMode;

    private CustomerGroup customerData;
    /**
     * Statistics handed to every customer tile in bind; despite the name it is unrelated to the
     * DragData holder used while dragging.
     */
    private CustomerReceiptStatistics dragData;
    private ItemClickListener itemClickListener;
    /**
     * Last JSON given to setLayoutData, or a snapshot taken in edit mode before a zoom change;
     * null or blank means no saved layout.
     */
    private String layoutData;

    private View bottomOverlayView;
    private final ViewGroup toolbar;
    private final ViewGroup scrollContainer;
    private final ImageView backgroundView;
    private final FrameLayout canvasContainer;
    /**
     * True from the moment a redraw is posted until redrawLayout finishes, so setter calls in
     * between rely on the pending redraw instead of posting another.
     */
    private final AtomicBoolean redrawScheduled = new AtomicBoolean(false);

    /**
     * Touch position inside the tile at ACTION_DOWN, used to keep the same point of the tile under
     * the finger while dragging.
     */
    private final Point touchOffset = new Point();

    /**
     * Screen coordinates of the last ACTION_DOWN; movement beyond 6 px from here turns a press
     * into a drag.
     */
    private float downRawX = -1;
    private float downRawY = -1;
    /**
     * Pending long-press callback. A non-null value means the press has not moved, been cancelled
     * or reached the long-press delay, which is what ACTION_UP checks to decide on a click.
     */
    private Runnable longPressRunnable = null;
    private Vibrator vibrator = null;


    public CustomerOverviewDisplayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomerOverviewDisplayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.zoomFactor = 1f;
        this.editMode = false;
        // The group found for id -1 serves until setCustomerData is called; each redraw uses
        // whatever group is stored here when it runs.
        this.customerData = CustomerGroup.findById(-1);
        this.dragData = CustomerReceiptStatistics.createEmpty();
        this.itemClickListener = null;
        this.layoutData = null;
        this.bottomOverlayView = null;

        setOrientation(LinearLayout.VERTICAL);
        defaultItemSize = UiUtils.dpToPixels(getContext(), 100);
        smallItemSize = UiUtils.dpToPixels(getContext(), 50);

        var inflater = LayoutInflater.from(context);
        // attachToRoot true adds the inflated views as children of this LinearLayout, which is why
        // the findViewById calls below find them.
        inflater.inflate(R.layout.fragment_customer_overview_display, this, true);

        final ViewGroup toolbar = findViewById(R.id.toolbar);
        final ButtonWithScaledImage backgroundButton = findViewById(R.id.layoutBackgroundBtn);
        final ButtonWithScaledImage editButton = findViewById(R.id.layoutCustomerEditBtn);
        final ButtonWithScaledImage addButton = findViewById(R.id.layoutItemAddBtn);
        final ViewGroup scrollContainer = findViewById(R.id.layoutScrollContainer);
        final ImageView backgroundImageView = findViewById(R.id.backgroundImageView);
        final FrameLayout canvasContainer = findViewById(R.id.canvasContainer);

        backgroundButton.setOnClickListener(this::onBackgroundButtonClick);
        addButton.setOnClickListener(this::onAddItemClick);
        editButton.setOnClickListener(this::onEditButtonClick);
        // Drops are handled on the canvas container, so event coordinates in DragListener are
        // relative to it and map directly to FrameLayout margins.
        canvasContainer.setOnDragListener(new DragListener());

        this.toolbar = toolbar;
        this.scrollContainer = scrollContainer;
        this.backgroundView = backgroundImageView;
        this.canvasContainer = canvasContainer;
        // The toolbar stays hidden until setEditModeEnabled(true).
        toolbar.setVisibility(View.GONE);
    }

    /**
     * updateCanvasSize adds this view's measured height below the background so content can scroll
     * clear of the overlay; it only counts for canvas sizing done after it is set.
     */
    public void setBottomOverlayView(View bottomOverlayView) {
        this.bottomOverlayView = bottomOverlayView;
    }


    /**
     * The file name is also stored as the view's tag. getLayoutData saves it and the background
     * dialog preselects it, so the tag must stay in step with the image.
     */
    private void setBackgroundImage(String imageFileName) {
        var imgBitmap = ImageHelper.loadImage(getContext(), imageFileName, -1, -1);
        backgroundView.setImageBitmap(imgBitmap);
        backgroundView.setTag(imageFileName);
    }

    private void redrawCurrentLayout() {
        redrawLayout(layoutData);
    }

    /**
     * Rebuilds all canvas children from scratch: JSON-placed views first, then every customer of
     * the group that the JSON did not place. It touches views, so it runs on the UI thread, which
     * the posting setters provide.
     */
    private void redrawLayout(String layoutData) {
        this.redrawScheduled.set(true);

        this.canvasContainer.removeAllViews();
        // loadLayoutJson removes each customer it places from this list, so whatever remains
        // afterwards is still to be shown.
        List<Customer> uncoveredCustomers = this.customerData.getProducts();

        if (layoutData == null || layoutData.isBlank()) {
            // just add all customers
            setBackgroundImage("file:///android_asset/backgrounds_floor/FloorWood2Hor.jpg");
            // Sizing must happen after the background is set, because the canvas dimensions derive
            // from the image aspect ratio.
            updateCanvasSize();
        } else {
            // load layout data
            try {
                loadLayoutJson(layoutData, uncoveredCustomers);
            } catch (JSONException e) {
                AppLog.errorThrowable("CustomerOverviewDisplayView.redrawLayoutNow: Error reading JSON layout data.", e);
                var tView = new TextView(getContext());
                tView.setText(R.string.lbl_graphicalEditor_error);
                tView.setTextColor(UiUtils.getColor(getContext(), R.color.ppm_red_normal));
                var params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                canvasContainer.addView(tView, params);
            }
        }

        // add unconvered customers
        int offset = 0;
        // Unplaced customers are stacked diagonally, the first at 10,10 px, the next at 30,30,
        // then 50,50, so each stays partly visible; each is highlighted and gets the touch
        // handler.
        for (var customer : uncoveredCustomers) {
            var v = new CustomerOverviewItemView(getContext());
            v.bind(customer, dragData);
            v.setHighlighted(true);
            v.setImageVisible(true);
            v.refresh();
            v.setOnTouchListener(this::onItemTouch);

            var params = new FrameLayout.LayoutParams(defaultItemSize, defaultItemSize);
            params.leftMargin = params.topMargin = 10 + offset;
            canvasContainer.addView(v, params);
            offset += 20;
        }

        // Cleared last, so from here on the next setter call posts a new redraw.
        this.redrawScheduled.set(false);
    }

    /**
     * Sizes the background and canvas so the image aspect ratio is kept while covering the scroll
     * container. Example with a 2:1 image in a 1200x800 container: height 800 gives width 1600,
     * which is wide enough, so 1600x800. In a 2000x800 container, width 1600 is too narrow, so
     * width becomes 2000 and height 1000.
     */
    private void updateCanvasSize() {
        int height;
        int width;

        // calculate height/width from background image
        if (backgroundView.getDrawable() != null) {
            var ratio = (float) backgroundView.getDrawable().getIntrinsicWidth() / (float) backgroundView.getDrawable().getIntrinsicHeight();
            if (ratio >= 1f) {
                // landscape format
                height = scrollContainer.getMeasuredHeight();
                width = (int) (height * ratio);
                if (width < scrollContainer.getWidth()) {
                    width = scrollContainer.getWidth();
                    height = (int) (width / ratio);
                }
            } else {
                // portrait format
                width = scrollContainer.getMeasuredWidth();
                height = (int) (width / ratio);
                if (height < scrollContainer.getHeight()) {
                    height = scrollContainer.getHeight();
                    width = (int) (height * ratio);
                }
            }
        }
        else {
            // no background image --> take as is
            width = scrollContainer.getMeasuredWidth();
            height = scrollContainer.getMeasuredHeight();
        }

        int bottomOverlayHeight = bottomOverlayView != null ? bottomOverlayView.getMeasuredHeight() : 0;
        // Below 100 percent the background keeps its unzoomed size while only the canvas shrinks;
        // above it both grow. The overlay height is added to the background only. Example at 50
        // percent with 1600x800: background 1600 by 800 plus overlay, canvas 800x400.
        int scaledWidth = zoomFactor <= 1f ? width : (int) (width * zoomFactor);
        int scaledHeight = zoomFactor <= 1f ? height + bottomOverlayHeight : (int) (height * zoomFactor) + bottomOverlayHeight;
        int contentWidth = (int) (width * zoomFactor);
        int contentHeight = (int) (height * zoomFactor);

        // loadLayoutJson reads the canvas width set here back from the layout params to convert
        // percentages, so this must run before any child views are placed.
        var layoutParams = backgroundView.getLayoutParams();
        layoutParams.width = scaledWidth;
        layoutParams.height = scaledHeight;
        backgroundView.setLayoutParams(layoutParams);

        layoutParams = canvasContainer.getLayoutParams();
        layoutParams.width = contentWidth;
        layoutParams.height = contentHeight;
        canvasContainer.setLayoutParams(layoutParams);
    }


        /**
         * Lets the user pick a floor background from two asset folders or the gallery,
         * preselecting the current one from the background tag.
         */
        @SuppressWarnings("unused")
    private void onBackgroundButtonClick(View v) {

        var dialog = new AssetImageSelectionDialog(getContext());
        dialog.addAssetImage("backgrounds_floor", ContextManager.getString(R.string.lbl_background) + " 1");
        dialog.addAssetImage("backgrounds", ContextManager.getString(R.string.lbl_background) + " 2");
        dialog.addGalleryEntry();
        dialog.setIconSize(180);
        dialog.setShowLabels(false);
        dialog.setSelectedImage((String) backgroundView.getTag());

        dialog.setOnDismissListener((d) -> this.onBackgroundSelected(dialog, d));
        dialog.show();
    }

    /**
     * Runs on every dismissal and applies whatever the dialog reports as selected, then re-fits
     * the canvas to the new image's aspect ratio.
     */
    private void onBackgroundSelected(AssetImageSelectionDialog dlg, DialogInterface d) {
        String key = dlg.getSelectedImage();
        setBackgroundImage(key);
        updateCanvasSize();
    }


    @SuppressWarnings("unused")
    private void onEditButtonClick(View v) {
        if (this.itemClickListener != null) {
            this.itemClickListener.onEditRequested();
        }
    }


    /**
     * Opens a picker for decoration, object and icon images; the chosen image becomes a new
     * movable tile.
     */
    @SuppressWarnings("unused")
    private void onAddItemClick(View v) {
        var dialog = new AssetImageSelectionDialog(getContext());
        dialog.addAssetImage("decoration", ContextManager.getString(R.string.lbl_decoration));
        dialog.addAssetImage("objects", ContextManager.getString(R.string.lbl_objects));
        dialog.addAssetImage("icons", ContextManager.getString(R.string.lbl_icons));
        dialog.addGalleryEntry();
        dialog.setIconSize(100);
        dialog.setShowLabels(false);

        dialog.setOnDismissListener((d) -> this.onDecorationSelected(dialog, d));
        dialog.show();
    }

    /**
     * The new tile starts at the top-left of the canvas at the default size. FrameLayout converts
     * the plain ViewGroup.LayoutParams into FrameLayout.LayoutParams when the tile is added, which
     * dragging and getLayoutData rely on when they cast.
     */
    private void onDecorationSelected(AssetImageSelectionDialog dlg, DialogInterface d) {
        String key = dlg.getSelectedImage();
        var item = new ImageOverviewItemView(getContext());
        item.setLayoutParams(new ViewGroup.LayoutParams(defaultItemSize, defaultItemSize));
        item.setImagePath(key);
        item.setImageVisible(true);
        item.setHighlighted(false);
        item.refresh();
        item.setOnTouchListener(this::onItemTouch);
        canvasContainer.addView(item);
    }

    /**
     * Starts a system drag of a tile with a shadow that matches its current scale and rotation.
     * The view and grab point are handed to DragListener through the DragData singleton.
     */
    private void startDragging(View view) {
        if(view == null) {
            AppLog.warnTagged("Speedy", "CustomerOverviewDisplayView.startDragging: view is NULL. Do nothing");
            return;
        }

        var r = Math.toRadians(view.getRotation());

        // width/height of rotated image
        int ivWidth = (int) (view.getWidth() * view.getScaleX());
        int ivHeight = (int) (view.getHeight() * view.getScaleY());
        double sinAbs = Math.abs(Math.sin(r));
        double cosAbs = Math.abs(Math.cos(r));
        int width = (int) (ivWidth * cosAbs + ivHeight * sinAbs);
        int height = (int) (ivWidth * sinAbs + ivHeight * cosAbs);

        // render rotated content
        var shadowBuilder = new View.DragShadowBuilder(view) {
            // The shadow canvas has the bounding-box size. The view is therefore scaled and
            // rotated about the box centre and shifted so its unrotated frame is centred before
            // the default drawing.
            @Override
            public void onDrawShadow(Canvas canvas) {
                // center of the image
                canvas.scale(view.getScaleX(), view.getScaleY(), width / 2, height / 2);
                canvas.rotate(view.getRotation(), width / 2, height / 2);
                canvas.translate((width - view.getWidth()) / 2, (height - view.getHeight()) / 2);
                super.onDrawShadow(canvas);
            }

            // set size and offset for the dragged image
            @Override
            public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {

                // Puts the shadow touch point where the finger holds the tile: the touch offset is
                // rotated with the view about the tile centre, then shifted by the gap between the
                // bounding box and the unrotated view.
                outShadowSize.set(width, height);
                var p = new Point(ivWidth / 2, ivHeight / 2);
                var pr = UiUtils.rotatePoint(touchOffset, p, view.getRotation());

                var xOffs = (width - view.getWidth()) / 2;
                var yOffs = (height - view.getHeight()) / 2;

                pr = UiUtils.offsetPoint(pr, xOffs, yOffs);

                outShadowTouchPoint.set(pr.x, pr.y);
            }
        };

        // The same rotated grab point, without the bounding-box shift, is what DragListener
        // subtracts from the drop position to get the new margins.
        var p = new Point(ivWidth / 2, ivHeight / 2);
        var pr = UiUtils.rotatePoint(touchOffset, p, view.getRotation());

        // Transfer data
        DragData data = DragData.getInstance();
        // One shared holder is passed as the drag's local state and read by the listener; starting
        // another drag overwrites it.
        data.view = view;
        data.touchPoint = pr;

        // Create draggable view
        boolean started;
        // startDragAndDrop exists only from API 24 (N); older devices use the deprecated startDrag
        // with the same arguments.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            started = view.startDrag(null, shadowBuilder, data, 0);
        else
            started = view.startDragAndDrop(null, shadowBuilder, data, 0);

        if(!started) {
            AppLog.warnTagged("Speedy", "CustomerOverviewDisplayView.startDragging: "
                    + (Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? "view.startDrag()" : "view.startDragAndDrop()")
                    + " failed!");
        }
    }

    /**
     * Shared touch handler for all tiles. A short tap is a click, holding still for 2 seconds is a
     * long press, and moving more than 6 px cancels both and, in edit mode, starts a drag. Always
     * returns true so the tile receives the whole gesture.
     */
    private boolean onItemTouch(View view, MotionEvent motionEvent) {
        switch(motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = motionEvent.getRawX();
                downRawY = motionEvent.getRawY();
                touchOffset.x = (int) motionEvent.getX();
                touchOffset.y = (int) motionEvent.getY();

                longPressRunnable = () -> performLongPress(view);
                // Posted on this view, so cancelLongPressRunnable removes it from the same queue.
                this.postDelayed(longPressRunnable, 2000);

                view.setPressed(true);
                break;

            case MotionEvent.ACTION_MOVE:
                // The 6 px dead zone around the down position absorbs finger jitter so taps are
                // not mistaken for drags.
                if (motionEvent.getRawX() < downRawX - 6 || motionEvent.getRawX() > downRawX + 6 ||
                        motionEvent.getRawY() < downRawY - 6 || motionEvent.getRawY() > downRawY + 6) {
                    view.setPressed(false);
                    cancelLongPressRunnable();

                    if (editMode) {
                        AppLog.debugTagged("Speedy", "Start dragging...");
                        startDragging(view);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                view.setPressed(false);
                // A null runnable here means the long press already fired or the press moved, so
                // no click is reported.
                if(longPressRunnable != null) {
                    cancelLongPressRunnable();
                    onItemClicked(view);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false);
                cancelLongPressRunnable();
                break;
        }
        return true;
    }

    /**
     * Runs 2 seconds after ACTION_DOWN; a press already released by movement or cancellation ends
     * here without effect.
     */
    private void performLongPress(View view) {
        this.longPressRunnable = null;
        if(!view.isPressed())
            return;

        // The vibrator is looked up once and cached; any exception while vibrating is swallowed so
        // the long-press action still runs.
        if(vibrator == null && getContext() != null) {
            vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        }
        try {
            vibrator.vibrate(100);
        } catch (Exception e) { /* unable to vibrate */ }

        onLongPressAction(view);
    }

    private void cancelLongPressRunnable() {
        if(longPressRunnable != null) {
            this.removeCallbacks(longPressRunnable);
            longPressRunnable = null;
        }
    }

    private void onLongPressAction(View view) {
    }

    /**
     * In edit mode any tile opens the edit dialog, which also gets the zoom factor. Otherwise only
     * selectable customer tiles are reported to the listener, and other tiles do nothing.
     */
    private void onItemClicked(View view) {
        if (!(view instanceof OverviewItemView))
            return;

        if(this.editMode) {
            var dlg = new CustomerOverviewEditDialog(getContext());
            dlg.bind((OverviewItemView) view, zoomFactor);
            dlg.show();
        } else if (((OverviewItemView) view).isSelectable()) {
            if (view instanceof CustomerOverviewItemView && this.itemClickListener != null) {
                itemClickListener.onCustomerSelected(((CustomerOverviewItemView) view).getCustomerContext());
            }
        }
    }

    /**
     * Reads layout.background.imagePath plus the layout.childViews array, where each child has a
     * type and geometry in percent of canvas width. A missing layout object falls back to the
     * default floor background with no children.
     */
    private void loadLayoutJson(String layoutData, List<Customer> uncoveredCustomers) throws JSONException {

        // parse layout
        var json = new JSONObject(layoutData);
        var layoutJson = json.optJSONObject("layout");
        if (layoutJson == null) {
            // no data
            setBackgroundImage("file:///android_asset/backgrounds_floor/FloorWood2Hor.jpg");
            updateCanvasSize();
            return;
        }

        var bgJson = layoutJson.optJSONObject("background");
        // update background
        if (bgJson != null) {
            String key = bgJson.optString("imagePath", "file:///android_asset/backgrounds_floor/FloorWood2Hor.jpg");
            setBackgroundImage(key);
        } else {
            setBackgroundImage("file:///android_asset/backgrounds_floor/FloorWood2Hor.jpg");
        }
        // Must precede the geometry below, which reads the canvas width from the layout params
        // this call sets.
        updateCanvasSize();

        // load sub views
        int canvasWidth = (int)canvasContainer.getLayoutParams().width;
        canvasContainer.removeAllViews();
        var childViewData = layoutJson.getJSONArray("childViews");
        for (int i = 0; i < childViewData.length(); i++) {
            var childProperties = childViewData.getJSONObject(i);
            OverviewItemView childView;

            switch (childProperties.optString("type", "")) {
                case "cust":
                    // An unparsable ID becomes -1 before lookup. Entries whose customer has id -1
                    // or belongs to another group are skipped.
                    var customer = Customer.findById(Utility.parseLongOrDefault(childProperties.getString("customerID"), -1));
                    if (customer.getId() == -1 || customer.getCustomerGroupId() != this.customerData.getId()) {
                        // ignore customer
                        continue;
                    }
                    var customerItem = new CustomerOverviewItemView(getContext());
                    childView = customerItem;
                    customerItem.bind(customer, dragData);
                    // Removing the customer here keeps redrawLayout from adding a second, stacked
                    // tile for it.
                    uncoveredCustomers.remove(customer);
                    break;
                case "img":
                    var imageItem = new ImageOverviewItemView(getContext());
                    childView = imageItem;
                    imageItem.setImagePath(childProperties.optString("imagePath", ""));
                    break;
                // Unknown or missing types are skipped.
                default:
                    continue;
            }

            childView.setHighlighted(childProperties.optBoolean("showBg", false));
            childView.setImageVisible(childProperties.optBoolean("showImg", true));
            childView.setTransparency(childProperties.optInt("alpha", 0));
            // Text size is stored relative to canvas width too: the default 10 on a 1600 px canvas
            // gives 160.
            childView.setTextSizeSp((float)(childProperties.optDouble("textsize", 10) * (double)canvasWidth / 100));

            childView.refresh();

            // dragging, clicking
            if (editMode) {
                childView.setClickable(true);
                childView.setOnTouchListener(this::onItemTouch);
            }
            else if (childView.isSelectable()) {
                childView.setClickable(true);
                childView.setOnTouchListener(this::onItemTouch);
            }
            else {
                childView.setClickable(false);
                childView.setFocusable(false);
            }

            var params = new FrameLayout.LayoutParams(0, 0);
            // All four values scale by canvas width, y and height included, so proportions do not
            // depend on canvas height. Example: x=25 on a 1600 px canvas gives a left margin of
            // 400 px.
            params.leftMargin = (int) (childProperties.optDouble("x", 0) * (double)canvasWidth / 100);
            params.topMargin = (int) (childProperties.optDouble("y", 0) * (double)canvasWidth / 100);
            params.width = (int) (childProperties.optDouble("width", 0) * (double)canvasWidth / 100);
            params.height = (int) (childProperties.optDouble("height", 0) * (double)canvasWidth / 100);
            // Missing, zero or negative sizes fall back to the 100dp default.
            if (params.width <= 0) params.width = defaultItemSize;
            if (params.height <= 0) params.height = defaultItemSize;

            // Rotation is stored in whole degrees.
            childView.setRotation(childProperties.optInt("rotation", 0));

            canvasContainer.addView(childView, params);
        }

    }


    // ------------------ Get/Set data -------------------------------------------------------------

    public interface ItemClickListener {
        /**
         * Called when the toolbar's edit button is tapped.
         */
        void onEditRequested();

        /**
         * Called outside edit mode when a selectable customer tile is tapped.
         */
        void onCustomerSelected(Customer customer);
    }

    public void setOnItemClickedListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Stores the group and its statistics and schedules a redraw unless one is already pending; a
     * pending one picks up these values because it reads the fields when it runs.
     */
    public void setCustomerData(CustomerGroup customers, CustomerReceiptStatistics statistics) {
        this.customerData = customers;
        this.dragData = statistics;
        if (this.redrawScheduled.compareAndSet(false, true)) {
            this.canvasContainer.post(this::redrawCurrentLayout);
        }
    }

    /**
     * Serialises the current canvas in the format loadLayoutJson reads, converting pixel positions
     * back to percent of canvas width with six decimals. Example: a 400 px margin on a 1600 px
     * canvas is saved as 25. Returns an empty string if the JSON cannot be built, which
     * setLayoutData treats like no layout.
     */
    public String getLayoutData() {
        try {
            var json = new JSONObject();
            var layout = new JSONObject();

            var bg = new JSONObject();
            bg.put("imagePath", backgroundView.getTag());
            layout.put("background", bg);

            // Loading converts with the layout-params width set by updateCanvasSize and saving
            // with the laid-out width, so values round-trip only where the two agree.
            int widthPx = canvasContainer.getWidth();

            var childViews = new JSONArray();
            for (int ch = 0; ch < canvasContainer.getChildCount(); ch++) {
                // Only OverviewItemView children are saved, so the error label from a failed parse
                // is not written out.
                if (canvasContainer.getChildAt(ch) instanceof OverviewItemView) {
                    var view = (OverviewItemView) canvasContainer.getChildAt(ch);

                    var vJson = new JSONObject();
                    vJson.put("type", view.getTypeName());

                    vJson.put("showBg", view.isHighlighted());
                    vJson.put("showImg", view.isImageVisible());
                    vJson.put("alpha", view.getTransparency());
                    vJson.put("textsize", Utility.roundDouble(view.getTextSizeSp() / widthPx * 100.0, 6));
                    vJson.put("x", Utility.roundDouble(((FrameLayout.LayoutParams) view.getLayoutParams()).leftMargin * 100.0 / (double) widthPx, 6));
                    vJson.put("y", Utility.roundDouble(((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin * 100.0 / (double) widthPx, 6));
                    vJson.put("width", Utility.roundDouble(view.getWidth() * 100.0 / (double) widthPx, 6));
                    vJson.put("height", Utility.roundDouble(view.getHeight() * 100.0 / (double) widthPx, 6));
                    vJson.put("rotation", (int) view.getRotation());
                    // The object is already in the array, so the type-specific fields added below
                    // still appear in the output.
                    childViews.put(vJson);

                    // parse type-specific fields
                    switch (view.getTypeName()) {
                        case "cust":
                            vJson.put("customerID", ((CustomerOverviewItemView) view).getCustomerContext().getId());
                            break;
                        case "img":
                            vJson.put("imagePath", ((ImageOverviewItemView) view).getImagePath());
                            break;
                    }
                }
            }
            layout.put("childViews", childViews);
            json.put("layout", layout);

            return json.toString();
        } catch (JSONException e) {
            AppLog.errorThrowable("CustomerOverviewDisplayView.getLayoutData: JSON error when assembling layout data.", e);
        }
        return "";
    }

    /**
     * Touch listeners are assigned during a redraw, so tiles built before this call keep the
     * handling chosen then until the next redraw.
     */
    public void setEditModeEnabled(boolean editable) {
        this.editMode = editable;

        if (this.toolbar != null) {
            this.toolbar.setVisibility(this.editMode ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stores the JSON and schedules a redraw unless one is pending.
     */
    public void setLayoutData(String layoutData) {
        this.layoutData = layoutData;
        if (this.redrawScheduled.compareAndSet(false, true)) {
            this.canvasContainer.post(this::redrawCurrentLayout);
        }
    }

    /**
     * Zoom
     */
    public void setZoomPercentage(int zoomPercent) {
        // Negative values become 5 percent and values above 1000 are capped; 0 to 1000 pass
        // unchanged, so 150 gives a factor of 1.5.
        if (zoomPercent < 0) {
            zoomPercent = 5;
        }
        if (zoomPercent > 1000) {
            zoomPercent = 1000;
        }

        zoomFactor = (float) zoomPercent / 100f;

        if (this.redrawScheduled.compareAndSet(false, true)) {
            // In edit mode the current tile positions are captured first, because the rebuild
            // recreates every tile from layoutData and would otherwise lose moves made since the
            // last load. Percent-based positions let the same snapshot be drawn at the new zoom.
            if (this.editMode) {
                this.layoutData = getLayoutData();
            }
            // The lambda reads the layoutData field when it runs, not when it is posted.
            this.canvasContainer.post(() -> this.redrawLayout(layoutData));
        }
    }


    // -------------------- Drag&Drop -----------------------------------------------------------------

    static private class DragData {
        /**
         * Its fields are set by startDragging and cleared by DragListener once the tile is placed
         * or the drag ends.
         */
        private static final DragData instance = new DragData();

        public View view = null;
        public Point touchPoint = null;

        public static DragData getInstance() {
            return instance;
        }
    }

    private class DragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            var dragData = DragData.getInstance();

            switch(event.getAction()) {
                // Returning false outside edit mode tells the system the canvas takes no part, so
                // it gets no further events for this drag. Otherwise the original tile is hidden
                // while its shadow moves.
                case DragEvent.ACTION_DRAG_STARTED:
                    // notify if dragging is possible
                    if(!editMode)
                        return false;

                    dragData.view.setVisibility(View.GONE);

                    return true;

                case DragEvent.ACTION_DRAG_ENTERED:
                    return true;

                case DragEvent.ACTION_DRAG_LOCATION:
                    break;

                case DragEvent.ACTION_DROP:
                // Drop and exit both place the tile and clear the holder, so whichever arrives
                // first positions it and the other is ignored.
                case DragEvent.ACTION_DRAG_EXITED:
                    // the dragged view may already have been placed
                    if (dragData.view == null)
                        break;

                    var params = (FrameLayout.LayoutParams) dragData.view.getLayoutParams();

                    // Subtracting the grab point keeps the part of the tile the finger held under
                    // the drop point.
                    params.topMargin = (int) (event.getY()) - dragData.touchPoint.y;
                    params.leftMargin = (int) (event.getX()) - dragData.touchPoint.x;

                    int w = v.getWidth();
                    int h = v.getHeight();
                    // Clamping lets a tile overhang each canvas edge by at most smallItemSize.
                    // Example with a 1000 px canvas, a 100 px tile and smallItemSize 50: a left
                    // margin of 980 would reach 1080, past 1050, so it becomes 950.
                    if(params.topMargin < -smallItemSize)
                        params.topMargin = -smallItemSize;
                    if(params.leftMargin < -smallItemSize)
                        params.leftMargin = -smallItemSize;
                    if(params.topMargin + dragData.view.getHeight() > h + smallItemSize)
                        params.topMargin = h - dragData.view.getHeight() + smallItemSize;
                    if(params.leftMargin + dragData.view.getWidth() > w + smallItemSize)
                        params.leftMargin = w - dragData.view.getWidth() + smallItemSize;

                    dragData.view.setLayoutParams(params);
                    dragData.view.setVisibility(View.VISIBLE);
                    dragData.view = null;

                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    // If the drag failed and no drop or exit placed the tile, it is shown again at
                    // its old position.
                    boolean result = event.getResult();
                    if(!result && dragData.view != null) {
                        dragData.view.setVisibility(View.VISIBLE);
                    }
                    dragData.view = null;
                    return true;

                default:
                    return false;
            }

            return true;
        }
    }
}
