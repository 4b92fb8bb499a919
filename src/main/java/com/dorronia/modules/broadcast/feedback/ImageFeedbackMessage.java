/*
 * An image feedback message with type 0 builds an ImageView, and if the text starts with the
 * "@$LE" prefix, it sets an emoticon picked by the two digits that follow. getImageDrawable passes
 * that image to FeedbackContainer, and returns null when no emoticon was set.
 */
package com.dorronia.modules.broadcast.feedback;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.dorronia.pro.R;

public class ImageFeedbackMessage extends FeedbackMessage {

    private ImageView imageView;

    public ImageFeedbackMessage(Context context, String text, boolean broadcaster){
        super(0, broadcaster);

        imageView = new ImageView(context);

        if(text.startsWith("@$LE")){
            applyEmoticon(text, 4);
        }
    }

    /**
     * Parses the two characters at start and start + 1. For "@$LE22", that gives 22 and the e22
     * drawable. Numbers other than 10, 22, 24, 33 and 34 set nothing. Fewer than two characters
     * after the prefix throws StringIndexOutOfBoundsException, and non-digits throw
     * NumberFormatException.
     */
    private void applyEmoticon(String text, int start){

        int emoticonNo = Integer.parseInt(text.substring(start, start + 2));

        switch (emoticonNo){
            case 10:
                imageView.setImageResource(R.drawable.e10);
                break;
            case 22:
                imageView.setImageResource(R.drawable.e22);
                break;
            case 24:
                imageView.setImageResource(R.drawable.e24);
                break;
            case 33:
                imageView.setImageResource(R.drawable.e33);
                break;
            case 34:
                imageView.setImageResource(R.drawable.e34);
                break;
        }
    }

    public Drawable getImageDrawable(){
        return imageView.getDrawable();
    }
}
