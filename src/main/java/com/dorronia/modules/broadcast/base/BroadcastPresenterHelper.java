package com.dorronia.modules.broadcast.base;

import com.dorronia.modules.broadcast.main.BroadcastModuleContract;

public final class BroadcastPresenterHelper <T extends BroadcastModuleContract.SessionScreenBase> {

    /**
     * Package access lets this static helper assign the protected screen field.
     */
    public static <T extends BroadcastModuleContract.SessionScreenBase> void setScreen(BroadcastPresenter<T> broadcastPresenter, T screen){
        broadcastPresenter.screen = screen;
    }
}
