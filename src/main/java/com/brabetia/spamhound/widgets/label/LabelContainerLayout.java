/*
 * Shows label names and a colored flag icon as inflated child views. It places them left to right
 * and starts a new row when the next child would pass the padded width. setLabel, setLabelList,
 * setFlag and addLabel all go through onAddItem, which inflates a child, records its text view in
 * mChildViews and inserts the child at a position. Clicks reach OnMarkItemClick as a label or flag
 * click, with the position. getChildLines, called from onMeasure, sets mChildHeight to the
 * smallest child height, and onLayout uses that value, so measuring must happen before layout.
 */
package com.brabetia.spamhound.widgets.label;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brabetia.spamhound.R;
import com.brabetia.spamhound.datamodel.new_data.flag.FlagEnum;
import com.brabetia.spamhound.datamodel.new_data.labels.local.LabelEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LabelContainerLayout extends ViewGroup {
    /**
     * Lower bound that setLabelMaxLength enforces.
     */
    private static final int LABEL_MIN_LENGTH = 3;


    private FlagEnum mFlag;
    private List<LabelEntity> labelList;
    private int mVerticalInterval;
    private int mHorizontalInterval;

    private float mLabelBorderWidth;

    private float mLabelBorderRadius;

    private float mLabelTextSize;

    /**
     * Child view measure height
     */
    private int mChildHeight;

    /**
     * Left and top of each child as pairs at 2*i and 2*i+1, rebuilt on every layout pass.
     */
    private int[] mViewPos;

    private LayoutInflater mInflater;

    /**
     * Text view of each added item in insertion order; its size is the append position for new
     * items.
     */
    private List<View> mChildViews;

    private int mGravity;
    private int mMaxLines;

    private int mLabelMaxLength;
    private int mLabelHorizontalPadding;
    private int mLabelVerticalPadding;

    private OnMarkItemClick onMarkItemClick;
    private RectF mRectF;
    private int colorLabelText;

    public LabelContainerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public LabelContainerLayout(Context context) {
        // Chains to the three-argument constructor with defStyle 0.
        this(context, null);
    }

    public LabelContainerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    {
        // The instance initializer runs before init, so these defaults are in place as fallbacks;
        // the border radius and text size here are dp and sp values that init converts to pixels.
        mVerticalInterval = 5;
        mHorizontalInterval = 5;
        mGravity = Gravity.LEFT;
        mMaxLines = 0;

        mLabelMaxLength = 23;

        mLabelBorderWidth = 0.5f;
        mLabelBorderRadius = 6;
        mLabelTextSize = 12;

        mLabelHorizontalPadding = 20;
        mLabelVerticalPadding = 17;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Label text color is resolved once and reused for every label child.
        colorLabelText = context.getResources().getColor(R.color.colorLabelText);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabelContainerLayout, defStyle, 0);
        // With no attribute set, the default is converted; at density 2 the radius becomes 6*2+0.5
        // = 12.5 px.
        mLabelBorderRadius = a.getDimension(R.styleable.LabelContainerLayout_label_border_radius, dp2px(context, mLabelBorderRadius));
        // With no attribute set, 12 sp at scaledDensity 3 becomes 36 px.
        mLabelTextSize = a.getDimension(R.styleable.LabelContainerLayout_label_text_size, sp2px(context, mLabelTextSize));
        a.recycle();

        mRectF = new RectF();
        mChildViews = new ArrayList<View>();
        // Lets a ViewGroup have its own drawing pass called.
        setWillNotDraw(false);

        // Runs the defaults through the setters so they are clamped: padding to at least the
        // ceiled border width and max length to at least 3.
        setLabelMaxLength(mLabelMaxLength);
        setLabelHorizontalPadding(mLabelHorizontalPadding);
        setLabelVerticalPadding(mLabelVerticalPadding);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children must be measured first, because getChildLines reads their measured widths and
        // this view's width, which super.onMeasure set.
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        final int childCount = getChildCount();
        int lines = childCount == 0 ? 0 : getChildLines(childCount);

        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        if (childCount == 0) {
            setMeasuredDimension(0, 0);
        } else if (modeHeight == MeasureSpec.UNSPECIFIED || modeHeight == MeasureSpec.AT_MOST) {

            // Rows plus gaps between rows plus padding; for example child height 40, interval 5, 3
            // rows and padding 8 and 8 give 45*3-5+16 = 146.
            setMeasuredDimension(
                    sizeWidth,
                    (mChildHeight + mVerticalInterval)*lines - mVerticalInterval
                            + getPaddingBottom() + getPaddingTop());
        } else {
            // In EXACTLY mode the parent's size is used as given.
            setMeasuredDimension(sizeWidth, sizeHeight);
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps mRectF matching the view's current bounds.
        mRectF.set(0, 0, w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int childCount = getChildCount();
        if (childCount <= 0) return;

        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop();
        int left = getPaddingLeft();
        mViewPos = new int[2 * childCount];

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // A GONE child takes no room in the row and does not move left.
            if (child.getVisibility() == View.GONE) continue;

            int cw = child.getMeasuredWidth();
            // Wrap test. With a content width of 300, 140-wide children and an interval of 5, the
            // second child sits at 145 and ends at 285. The third would end at 430, so it moves to
            // a new row with top raised by mChildHeight+5.
            if (left + cw - getPaddingLeft() > width) {
                left = getPaddingLeft();
                top += (mChildHeight + mVerticalInterval);
            }
            mViewPos[2 * i] = left;
            mViewPos[2 * i + 1] = top;

            left += (cw + mHorizontalInterval);
        }

        for (int i = 0; i < mViewPos.length / 2; i++) {
            View child = getChildAt(i);
            // Every child gets mChildHeight as its height, meaning the smallest measured height,
            // not its own.
            child.layout(mViewPos[i * 2], mViewPos[i * 2 + 1], mViewPos[i * 2] + child.getMeasuredWidth(), mViewPos[i * 2 + 1] + mChildHeight);
        }

    }


    /**
     * Counts rows with a width-overflow test like onLayout's and records the smallest child height
     * in mChildHeight.
     */
    private int getChildLines(int childCount) {
        int used = 0;
        int lines = 1;
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth() + mHorizontalInterval;
            int h = child.getMeasuredHeight();
            if (i == 0) {
                mChildHeight = h;
            }
            mChildHeight = Math.min(mChildHeight, h);
            used += w;

            // The interval after the last item on a row does not count. On overflow, the row
            // restarts holding only the overflowing child's width.
            if (used - mHorizontalInterval > width) {
                used = w;
                lines++;
            }
        }
        // A positive mMaxLines replaces the counted rows; the default 0 keeps the count.
        return (mMaxLines > 0) ? mMaxLines : lines;
    }


    private void onSetLabel() {
        // A null list throws; an empty list returns without invalidating.
        if (labelList == null) {
            throw new RuntimeException("NullPointer exception! LabelList is empty");
        }
        if (labelList.size() == 0) return;

        for (int i = 0; i < labelList.size(); i++) {
            // Each label is appended after the existing items; nothing is cleared here, so only
            // setLabel(List) replaces earlier items.
            onAddItem(labelList.get(i).getLabelName(), mChildViews.size());
        }

        postInvalidate();
    }

    private void onSetFlag() {
        if (mFlag == null) {
            throw new RuntimeException("NullPointer exception! FlagList is empty");
        }

        // The flag is appended after any labels and tinted with the flag's color.
        onAddItem(getContext().getString(mFlag.getNameRes()),
                mChildViews.size(),
                ContextCompat.getColor(getContext(), mFlag.getColorRes()));

        postInvalidate();
    }


    private void onAddItem(String item, final int position, int flagColor) {
        // A position outside 0 to the current item count is ignored.
        if (position < 0 || position > mChildViews.size()) {
            return;
        }

        View labelItem = mInflater.inflate(R.layout.label_view_group, null, true);
        // The view id becomes the insert position.
        labelItem.setId(position);
        TextView textView = labelItem.findViewById(R.id.tv_label_item_contain);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) textView.getLayoutParams();
        params.setMargins(1,1,1,1);

        // A flagColor of -1 marks a text label; any other value shows the tinted flag image and
        // hides the text.
        if (flagColor == -1) {
            labelItem.setBackground(getContext().getResources().getDrawable(R.color.colorLabelBackground));
            textView.setTextColor(colorLabelText);

            textView.setText(item);
            textView.setLayoutParams(params);

        } else {
            // The flag gets an extra left margin only when there are no labels, that is, when it
            // is the first item.
            if (labelList == null || labelList.isEmpty()) {
                params.setMargins(getResources().getDimensionPixelOffset(R.dimen.flag_left_offset),1,1,1);
            }
            textView.setVisibility(GONE);
            ImageView imageView = labelItem.findViewById(R.id.iv_flag_image);
            imageView.setVisibility(VISIBLE);
            imageView.setColorFilter(flagColor);
            imageView.setLayoutParams(params);
        }

        // The listener reports the position captured when the item was added.
        labelItem.setOnClickListener(view -> {
            if (onMarkItemClick != null) {
                if (flagColor == -1) {
                    onMarkItemClick.onLabelClick(position);
                } else {
                    onMarkItemClick.onFlagClick(position);
                }
            }
        });
        // The text view is recorded even for a flag, where it is hidden.
        mChildViews.add(position, textView);

        if (position < mChildViews.size()) {
            // Items at and after the insert point get their new index as tag.
            for (int i = position; i < mChildViews.size(); i++) {
                mChildViews.get(i).setTag(i);
            }
        } else {
            labelItem.setTag(position);
        }
        labelItem.setTag(position);
        // Inserting at the same position keeps the child order aligned with mChildViews.
        addView(labelItem, position);
    }

    private void onAddItem(String item, final int position) {
        onAddItem(item, position, -1);
    }

    private int ceilLabelBorderWidth() {
        // Rounds the border width up, so 0.5 becomes 1.
        return (int) Math.ceil(mLabelBorderWidth);
    }


    public void setLabel(LabelEntity... labels) {
        // Arrays.asList gives a fixed-size list backed by the argument array.
        labelList = Arrays.asList(labels);
        onSetLabel();
    }

    public void setLabelList(List<LabelEntity> labelList) {
        if (labelList != null) {
            this.labelList = labelList;
            onSetLabel();
        }
    }

    public void setFlag(FlagEnum flag) {
        if (flag != null) {
            this.mFlag = flag;
            onSetFlag();
        }
    }

    public LabelEntity getLabel(int position) {
        return labelList.get(position);
    }

    public FlagEnum getFlag() {
        return mFlag;
    }

    public void addLabel(String label) {
        // Appends after all current items.
        addLabel(label, mChildViews.size());
    }

    public void addLabel(String item, int position) {
        onAddItem(item, position);
        postInvalidate();
    }

    public void removeAll() {
        // Clears the tracked text views and the children; labelList and mFlag are kept.
        mChildViews.clear();
        removeAllViews();
        postInvalidate();
    }

    public List<LabelEntity> getLabels() {
        return labelList;
    }

    public void setLabel(List<LabelEntity> mLabels) {
        // Replaces what is shown: the tracked text views and the child views are cleared, and the
        // new labels are added from the start.
        removeAll();
        this.labelList = mLabels;
        onSetLabel();
    }


    public int getGravity() {
        return mGravity;
    }

    public void setGravity(int gravity) {
        this.mGravity = gravity;
    }




    /**
     * set level label text max length
     *
     * @param maxLength length
     */
    public void setLabelMaxLength(int maxLength) {
        // A length below 3, such as 2, is raised to 3.
        mLabelMaxLength = maxLength < LABEL_MIN_LENGTH ? LABEL_MIN_LENGTH : maxLength;
    }

    /**
     * set level label horizontal padding
     *
     * @param padding horizontal padding
     */
    public void setLabelHorizontalPadding(int padding) {
        // A padding below the ceiled border width, such as 0, becomes 1.
        padding = padding < ceilLabelBorderWidth() ? ceilLabelBorderWidth() : padding;
        mLabelHorizontalPadding = padding;
    }

    /**
     * set level label vertical padding
     *
     * @param padding vertical padding
     */
    public void setLabelVerticalPadding(int padding) {
        padding = padding < ceilLabelBorderWidth() ? ceilLabelBorderWidth() : padding;
        mLabelVerticalPadding = padding;
    }

    /**
     * Converter dp to px.
     */
    public float dp2px(Context context, float value) {
        // The added 0.5 makes a later truncation to int round to the nearest pixel.
        return value * context.getResources().getDisplayMetrics().density + 0.5f;
    }


    /**
     * Converter sp to px.
     */
    public float sp2px(Context context, float value) {
        return value * context.getResources().getDisplayMetrics().scaledDensity;
    }

    public void setOnMarkItemClick(OnMarkItemClick onMarkItemClick) {
        // May be null, in which case clicks do nothing.
        this.onMarkItemClick = onMarkItemClick;
    }
}
