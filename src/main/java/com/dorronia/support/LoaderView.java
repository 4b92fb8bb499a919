/*
 * Shows a centred loading box with a frame animation in the middle and fades it in over one second
 * when it is created. hide fades the box out, then stops the animation and drops it.
 */
package com.dorronia.support;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dorronia.pro.R;

public class LoaderView extends FrameLayout {

    private ImageView imageView;
    private AnimationDrawable animation;

    public LoaderView(Context context) {
        super(context);
        setUp(context);
    }

    private void setUp(Context context) {
        // Converts 48dp to pixels using the screen density. At density 2.0 sideSize is 96, so the
        // box is 288 by 192 pixels and the image is 96 pixels square.
        int sideSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        this.setLayoutParams(new FrameLayout.LayoutParams(sideSize*3, sideSize*2, Gravity.CENTER));
        this.setBackgroundResource(R.drawable.recordings_loader_background_view);
        this.imageView = new ImageView(context);
        FrameLayout.LayoutParams imageViewParams = new FrameLayout.LayoutParams(sideSize, sideSize, Gravity.CENTER);
        this.imageView.setLayoutParams(imageViewParams);

        this.imageView.setBackgroundResource(R.drawable.loader_animation);
        // The cast only works if the loader_animation background is an animation-list drawable.
        // The drawable has to be set before it can be fetched and started.
        this.animation = (AnimationDrawable) this.imageView.getBackground();
        this.animation.start();
        this.addView(this.imageView);

        this.setAlpha(0);
        animate().alpha(1).setDuration(1000L);
    }

    public void hide() {
        // setListener(null) clears any listener still attached to the view's shared animator. hide
        // only fades the view; it does not remove it from its parent.
        animate().alpha(0).setDuration(1000L).setListener(null);

        animation.stop();
        animation = null;
        imageView = null;
    }
}
