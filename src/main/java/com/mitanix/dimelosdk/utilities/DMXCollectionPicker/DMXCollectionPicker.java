/*
 * Lays out a list of quick-reply items as rounded, tappable text chips that wrap onto as many
 * horizontal rows as the measured width needs, inside a vertical container. Drawing waits for the
 * first global layout pass. Before then, setItems only stores the list. After it, drawItemView
 * rebuilds every row from mItems each time it runs. A tap is accepted only while the checked-item
 * map is empty: it marks the item, restyles its chip and reports it to the click listener after a
 * short delay. Style setters only store values, so changes show up on the next drawItemView.
 */
package com.mitanix.dimelosdk.utilities.DMXCollectionPicker;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitanix.dimelosdk.R;
import com.mitanix.dimelosdk.utilities.DMXUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DMXCollectionPicker extends LinearLayout {
    /**
     * Extra slack, in dp, added to every row-fit test in drawItemView, so an item moves to a new
     * row a little before it would exactly fill the width.
     */
    public static final int LAYOUT_WIDTH_OFFSET = 3;
    private List<DMXItem> mItems = new ArrayList<>();
    /**
     * Items whose uuid is a key here are drawn as selected. The click handler adds to this map and
     * refuses further taps once it holds any entry. setCheckedItems swaps in the caller's map
     * itself.
     */
    private HashMap<String,Object> mCheckedItems = new HashMap<>();
    private LayoutInflater mInflater;
    private int mItemHorizontalMargin = R.dimen.rc_quick_replies_horizontal_spacing;
    private int mItemVerticalMargin = R.dimen.rc_quick_replies_vertical_spacing;
    private int textPaddingLeft = R.dimen.rc_quick_replies_item_left_padding;
    private int textPaddingRight = R.dimen.rc_quick_replies_item_right_padding;
    private int gravity = Gravity.RIGHT;
    private int borderWidth = R.dimen.rc_quick_replies_border_width;
    private int borderColor = R.color.rc_quick_replies_border_color;
    private int textSize = R.dimen.rc_quick_replies_text_size;
    private int selectedBorderColor = R.color.rc_quick_replies_tapped_border_color;
    private int textPaddingTop = R.dimen.rc_quick_replies_item_top_padding;
    private int textPaddingBottom = R.dimen.rc_quick_replies_item_bottom_padding;
    private int mLayoutBackgroundColorNormal = R.color.rc_quick_Replies_background_color;
    private int mLayoutBackgroundColorPressed = R.color.rc_quick_Replies_tapped_background_color;
    private int mTextColor = R.color.rc_quick_replies_text_color;
    private int mSelectedTextColor = R.color.rc_quick_replies_tapped_text_color;
    private Typeface textFont;
    /**
     * Corner radius in pixels, shared by both background states of every chip.
     */
    private int mRadius = 60;

    /**
     * Row currently receiving chips. addItemView creates a new one when this is null or a line
     * break is asked for, and clearUi resets it.
     */
    private LinearLayout mRow;


    private ViewTreeObserver mViewTreeObserver;
    /**
     * Stays false until the first global layout callback, and drawItemView does nothing while it
     * is false.
     */
    private boolean mInitialized;
    /**
     * Width recorded by onSizeChanged and used as the row limit in drawItemView.
     */
    private int mWidth;

    private OnItemClickListener mClickListener;

    public DMXCollectionPicker(Context context) {
        this(context, null);
    }

    public DMXCollectionPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DMXCollectionPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setOrientation(VERTICAL);
        setGravity(gravity);

        mViewTreeObserver = getViewTreeObserver();
        // Runs on every layout pass of the tree. Only the first one triggers drawing, by which
        // time onSizeChanged has set mWidth for a laid-out view.
        mViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (!mInitialized) {
                    mInitialized = true; // 防止重复初始化, 此方法不可删除
                    drawItemView();
                }
            }
        });
    }

    private void clearUi() {
        removeAllViews();
        mRow = null;
    }

    /**
     * Measures each item as its text width plus horizontal padding. It appends the chip to the
     * current row, or starts a new row when the running width plus the item plus the slack reaches
     * mWidth. Example: mWidth 500, padding 20 in total, spacing m and widths 200, 200, 150. The
     * first chip goes in at 220. The second fits with margins, making the running width 420 + m.
     * The third, at 420 + m + 150 plus slack, is over 500 and opens row two.
     */
    public void drawItemView() {
        if (mInitialized) {
            clearUi();

            // Running width of the current row, starting from the container's own horizontal
            // padding.
            float flexibleSpace = getPaddingLeft() + getPaddingRight();
            // Index of the item that opened the current row. The else branch can only see it equal
            // to i for item 0, so the first chip and every chip that opens a row get no horizontal
            // margins.
            int itemRowIndex = 0;
            for (int i = 0; i < mItems.size(); i++) {
                LinearLayout.LayoutParams lp = getItemLayoutParams();
                final DMXItem item = mItems.get(i);
                // Selection is only ever switched on here, never cleared, so an item keeps its
                // flag across redraws even after it leaves the map.
                if (mCheckedItems != null && mCheckedItems.containsKey(item.uuid)) {
                    item.isSelected = true;
                }
                final View itemLayout = createItemView(item);
                final TextView tv = itemLayout.findViewById(R.id.item_text_view);
                tv.setText(item.text);
                tv.setPadding(textPaddingLeft, textPaddingTop, textPaddingRight, textPaddingBottom);
                tv.setTextColor(item.isSelected ? mSelectedTextColor : mTextColor);
                if (textFont != null) {
                    tv.setTypeface(textFont);
                }
                // textSize is applied as raw pixels.
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                final int position = i;
                itemLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //add if statement to only allow one option to be selected
                        if (mCheckedItems.size() == 0) {
                            // Toggles the item. Only a selected result adds it to the map, so
                            // tapping an item still flagged selected while the map is empty turns
                            // it off and leaves the map empty.
                            item.isSelected = !item.isSelected;
                            if (item.isSelected) {
                                mCheckedItems.put(item.uuid, item);
                            }
                            // The text switches to the selected colour whatever the toggle
                            // produced.
                            tv.setTextColor(mSelectedTextColor);
                            if (isJellyBeanAndAbove()) {
                                itemLayout.setBackground(getSelector(item));
                            } else {
                                itemLayout.setBackgroundDrawable(getSelector(item));
                            }
                            //Delay click to show tapped effect
                            (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                                public void run() {
                                    // The listener is read when the delayed task runs, 300 ms
                                    // after the tap, not at tap time.
                                    if (mClickListener != null) {
                                        mClickListener.onClick(item, position);
                                    }
                                }
                            }, 300);
                        }
                    }
                });
                // Width used for row fitting. It leaves out the chip's own margins and any border.
                float itemWidth = tv.getPaint().measureText(item.text) + textPaddingLeft + textPaddingRight;
                if (i == mItems.size() - 1) {
                    // The last chip drops its bottom margin, so no vertical spacing is left under
                    // the final row.
                    lp.bottomMargin = 0;
                }
                // The margins of the chip being tested are not part of this sum. They are added to
                // the running width only after the chip is placed.
                if (mWidth <= (flexibleSpace + itemWidth + DMXUtils.dpToPx(LAYOUT_WIDTH_OFFSET))) {
                    itemRowIndex = i;
                    flexibleSpace = getPaddingLeft() + getPaddingRight();

                    addItemView(itemLayout, lp, true, i);
                } else {
                    if (i != itemRowIndex) {
                        // Half the spacing goes on each side, so two neighbours sit a full spacing
                        // apart. With integer division an odd value such as 15 gives 7 per side,
                        // and 14 is added below.
                        lp.leftMargin = mItemHorizontalMargin / 2;
                        lp.rightMargin = mItemHorizontalMargin / 2;
                        flexibleSpace += mItemHorizontalMargin / 2 * 2;
                    }
                    addItemView(itemLayout, lp, false, i);
                }
                flexibleSpace += itemWidth;
            }
        }
    }

    private View createItemView(DMXItem item) {
        // Inflated with this as parent only to get layout params, not attached. addItemView
        // attaches it to a row.
        View view = mInflater.inflate(R.layout.mitanix_quick_replies_item, this, false);
        if(isJellyBeanAndAbove()) {
            // setBackground exists from API 16. Older releases use setBackgroundDrawable.
            view.setBackground(getSelector(item));
        } else {
            view.setBackgroundDrawable(getSelector(item));
        }
        return view;
    }

    private LinearLayout.LayoutParams getItemLayoutParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Half the vertical spacing goes above and below each chip, so chips in adjacent rows sit
        // a full spacing apart.
        lp.topMargin = mItemVerticalMargin / 2;
        lp.bottomMargin = mItemVerticalMargin / 2;
        return lp;
    }

    private void addItemView(View view, LinearLayout.LayoutParams lp, boolean isNewLine, int index) {
        // A first chip that fits arrives with isNewLine false, so the null check is what creates
        // the first row.
        if (mRow == null || isNewLine) {
            mRow = new LinearLayout(getContext());
            mRow.setGravity(gravity);
            mRow.setOrientation(HORIZONTAL);
            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            mRow.setLayoutParams(linearParams);
            addView(mRow);
        }
        mRow.addView(view, lp);
    }

    public void clearItems() {
        mItems.clear();
    }

    public void clearCheckedItems() {
        mCheckedItems.clear();
    }

    public List<DMXItem> getItems() {
        return mItems;
    }

    /**
     * Keeps the caller's list itself, so getItems returns that same list. It redraws at once only
     * if the first layout has already happened.
     */
    public void setItems(List<DMXItem> items) {
        mItems = items;
        drawItemView();
    }

    public HashMap<String,Object> getCheckedItems() {
        return mCheckedItems;
    }

    public void setCheckedItems(HashMap<String,Object> checkedItems) {
        mCheckedItems = checkedItems;
    }

    public void setItemHorizontalMargin(int itemHorizontalMargin) {
        // Only the two spacing setters convert from dp. The other setters store their values as
        // given.
        mItemHorizontalMargin = DMXUtils.dpToPx(itemHorizontalMargin);
    }

    public void setItemVerticalMargin(int itemVerticalMargin) {
        mItemVerticalMargin = DMXUtils.dpToPx(itemVerticalMargin);
    }

    public int getGravity() {
        return gravity;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;

    }

    public void setBorderWidth(int width) {
        this.borderWidth = width;
    }

    public void setBorderColor(int color) {
        this.borderColor = color;
    }

    public void setSelectedBorderColor(int color) {
        this.selectedBorderColor = color;
    }

    public void setTextPaddingTop(int paddingTop) {
        this.textPaddingTop = paddingTop;
    }

    public void setTextPaddingBottom(int paddingBottom) {
        this.textPaddingBottom = paddingBottom;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setLayoutBackgroundColorNormal(int color) {
        this.mLayoutBackgroundColorNormal = color;
    }

    public void setLayoutBackgroundColorPressed(int color) {
        this.mLayoutBackgroundColorPressed = color;
    }

    public void setSelectedTextColor(int color) {
        this.mSelectedTextColor = color;
    }

    public void setTextColor(int color) {
        this.mTextColor = color;
    }

    public void setTextPaddingLeft(int paddingLeft) {
        this.textPaddingLeft = paddingLeft;
    }

    public void setTextPaddingRight(int paddingRight) {
        this.textPaddingRight = paddingRight;
    }

    public void setTextFont(Typeface font) {
        this.textFont = font;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mClickListener = listener;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only records the width. Rows already on screen are not rewrapped.
        mWidth = w;
    }

    public interface OnItemClickListener {
        /**
         * Response item click.
         */
        void onClick(DMXItem item, int position);
    }

    /**
     * A fresh drawable is built on each call.
     */
    private StateListDrawable getSelector(DMXItem item) {
        if (item.isSelected) {
            return getSelectorSelected();
        } else {
            return getSelectorNormal();
        }
    }

    /**
     * Unselected chip: normal colours and border by default, and the tapped colours with the
     * selected border only while the view is in the selected state.
     */
    private StateListDrawable getSelectorNormal() {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable pressDrawable = new GradientDrawable();
        pressDrawable.setColor(mLayoutBackgroundColorPressed);
        pressDrawable.setCornerRadius(mRadius);
        pressDrawable.setStroke(borderWidth, selectedBorderColor);
        states.addState(new int[]{android.R.attr.state_selected}, pressDrawable);
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setColor(mLayoutBackgroundColorNormal);
        normalDrawable.setCornerRadius(mRadius);
        normalDrawable.setStroke(borderWidth, borderColor);
        // The empty state set matches any state, so it must be added after the selected entry or
        // it would always win.
        states.addState(new int[]{}, normalDrawable);

        return states;
    }

    /**
     * Mirror of getSelectorNormal: the tapped colours and selected border by default, and the
     * normal ones only in the selected state.
     */
    private StateListDrawable getSelectorSelected() {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable pressDrawable = new GradientDrawable();
        pressDrawable.setColor(mLayoutBackgroundColorNormal);
        pressDrawable.setCornerRadius(mRadius);
        pressDrawable.setStroke(borderWidth, borderColor);
        states.addState(new int[]{android.R.attr.state_selected}, pressDrawable);
        GradientDrawable normalDrawable = new GradientDrawable();
        normalDrawable.setColor(mLayoutBackgroundColorPressed);
        normalDrawable.setCornerRadius(mRadius);
        normalDrawable.setStroke(borderWidth, selectedBorderColor);
        states.addState(new int[]{}, normalDrawable);

        return states;
    }

    private boolean isJellyBeanAndAbove() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
    }
}
