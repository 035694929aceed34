/*
 * Custom view that holds attachment display settings: whether to show the name and size, plus
 * name, size and icon. The constructor reads them from XML attributes and setters change them
 * afterwards. No drawing or measuring is overridden here, so the values reach the screen only
 * through code that reads the getters.
 */
package net.dorrilin.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

public class MessageAttachmentView extends View {
    private boolean mShowName;
    private boolean mShowSize;
    private int mIcon;
    private String mName;
    private float mSize;

    public MessageAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes not set in XML get defaults: false for both flags, a null name and a size of
        // 0. mIcon has no attribute and starts at 0.
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.MessageAttachmentView,
                0, 0);

        try {
            mShowName = a.getBoolean(R.styleable.MessageAttachmentView_showName, false);
            mShowSize = a.getBoolean(R.styleable.MessageAttachmentView_showFileSize, false);
            mName = a.getString(R.styleable.MessageAttachmentView_name);
            mSize = a.getFloat(R.styleable.MessageAttachmentView_fileSize, 0.0f);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            a.recycle();
        }
    }

    public int getIcon() { return mIcon;}
    /**
     * Each setter both invalidates and requests layout, because a change can alter both appearance
     * and size.
     */
    public void setIcon(int icon) {
        mIcon = icon;
        invalidate();
        requestLayout();
    }

    public boolean getShowName() { return mShowName; }
    public void setShowName(boolean showName) {
        mShowName = showName;
        invalidate();
        requestLayout();
    }

    public boolean getShowSize() { return mShowSize;}
    public void setShowSize(boolean showSize) {
        mShowSize = showSize;
        invalidate();
        requestLayout();
    }

    public String getName() { return mName;}
    public void setName(String name) {
        mName = name;
        invalidate();
        requestLayout();
    }

    public float getSize() { return mSize;}
    public void setSize(float size) {
        mSize = size;
        invalidate();
        requestLayout();
    }

}
