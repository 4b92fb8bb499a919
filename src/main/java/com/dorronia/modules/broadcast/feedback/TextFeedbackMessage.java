/*
 * A text feedback message has type 1 and carries the string that FeedbackContainer shows in its
 * text layout.
 */
package com.dorronia.modules.broadcast.feedback;

public class TextFeedbackMessage extends FeedbackMessage {

    private String text;

    public TextFeedbackMessage(String text, boolean broadcaster){
        super(1, broadcaster);

        this.text = text;
    }

    public String getText(){

        return text;
    }
}
