/*
 * Groups a flat list of map elements into rows of bucketSize items, so a vertical list shows them
 * as a grid. getCount reports the number of rows, and getView builds each row by asking the
 * subclass's getBucketElement for each element's view and wrapping it in an equal-weight frame.
 * enableAutoMeasure can reset bucketSize from the screen width in dip.
 */
package com.tech.buzen.medicalchineseapp;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Convert a simple list adapter to a horizontal list.
 */
public abstract class BucketListAdapter<Item> extends BaseAdapter {

    protected List<HashMap<String, Object>> elements;
    protected Activity ctx;
    protected Integer bucketSize;


    /**
     * Defaults to one element per row, which makes the adapter behave like a plain list.
     */
    public BucketListAdapter(Activity context,ArrayList<HashMap<String, Object>> elements) {
        this(context,elements,1);
    }

    public BucketListAdapter(Activity context,ArrayList<HashMap<String, Object>> elements, Integer bucketSize) {
        this.elements = elements;
        this.ctx = context;
        this.bucketSize = bucketSize;
    }

    /**
     * Fits as many elements as the screen allows, at least one: a 360dip screen with 100dip
     * elements gives 360/100 truncated to 3 per row.
     */
    public void enableAutoMeasure(float elementWidthDip) {
        float scrrenWidth = getScreenWidthInDip();

        if (elementWidthDip >= scrrenWidth) {
            bucketSize = 1;
        }
        else {
            bucketSize = (int)(scrrenWidth / elementWidthDip);
        }
    }

    @Override
    public int getCount() {
        // Ceiling division, which needs bucketSize of at least 1: with 7 elements and bucketSize
        // 3, (7+3-1)/3 = 3 rows, the last holding one element.
        return (elements.size() + bucketSize - 1) / bucketSize;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View currentView, ViewGroup parent) {
        // A new row is inflated on every call; currentView is not reused.
        ViewGroup bucket = (ViewGroup) View.inflate(ctx, R.layout.bucket, null);

        // add the bucket elements
        for (int i = position*bucketSize; i < position*bucketSize+ bucketSize; i++) {
            FrameLayout bucketElementFrame = new FrameLayout(ctx);

            LinearLayout.LayoutParams childParams =
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

            bucketElementFrame.setLayoutParams(childParams); //weight = 1
            bucketElementFrame.setPadding(3,0,3,0);
            // Get only the available elements.
            if (i < elements.size()) {
                bucketElementFrame.addView(getBucketElement(i, elements.get(i)));
            }

            // finish design
            bucket.addView(bucketElementFrame);
        }

        return bucket;
    }

    protected float getScreenWidthInDip() {
        // 300 is the width returned when the window manager or display lookup throws
        // NullPointerException.
        float scrrenWidth = 300;
        try {
            WindowManager wm = ctx.getWindowManager();
            android.util.DisplayMetrics metrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(metrics);
            scrrenWidth = metrics.widthPixels / metrics.density;
        }
        catch (NullPointerException e) {
            e.printStackTrace();
        }

        return scrrenWidth;
    }

    protected abstract View getBucketElement(int pos, HashMap<String, Object> element);
}
