/*
 * Static setter for a controller's host; the shared type parameter makes the host's type match the
 * controller's bound.
 */
package com.dorronia.modules.broadcast.base;

public final class BroadcastControllerHelper<T extends BroadcastBase> {

    public static <T extends BroadcastBase>void setHost(BroadcastController<T> controller, T host){
        controller.host = host;
    }
}
