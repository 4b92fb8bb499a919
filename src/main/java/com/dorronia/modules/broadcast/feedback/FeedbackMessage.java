/*
 * Base class for feedback items. The type code selects the rendering branch in
 * FeedbackContainer.addMessage, and the broadcaster flag chooses the broadcaster or viewer layout.
 */
package com.dorronia.modules.broadcast.feedback;

public class FeedbackMessage {

    private int type;
    private boolean broadcaster;

    public FeedbackMessage(int type, boolean broadcaster){
        this.type = type;
        this.broadcaster = broadcaster;
    }

    public boolean getBroadcaster(){
        return broadcaster;
    }

    public int getType(){
        return type;
    }
}
