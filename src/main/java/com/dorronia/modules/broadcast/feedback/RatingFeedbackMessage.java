/*
 * A rating feedback message always has type 2 and is never from the broadcaster; it supplies a
 * float to the rating bar.
 */
package com.dorronia.modules.broadcast.feedback;

public class RatingFeedbackMessage extends FeedbackMessage {

    private float rating;

    protected RatingFeedbackMessage() {
        super(2, false);
    }

    public float getRating(){
        return rating;
    }
}
