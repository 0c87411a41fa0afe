/*
 * ImageView subclass that adds no behaviour of its own; the two-argument constructor is the one
 * layout inflation calls.
 */
package fr.syvelio.androidnativeplugin2019;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The image view of a full-screen gallery page.
 */
public class TouchImageView extends ImageView {

    public TouchImageView(Context context) {
        super(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
