package com.dorronia.modules.broadcast.base;

import com.dorronia.modules.broadcast.main.BroadcastInteractor;
import com.dorronia.modules.broadcast.main.BroadcastModuleContract;
import com.dorronia.mvp.base.BasePresenter;

public abstract class BroadcastPresenter<T extends BroadcastModuleContract.SessionScreenBase>
        extends BasePresenter<BroadcastInteractor, BroadcastModuleContract.CastScreen>
        implements BroadcastModuleContract.Presenter, BroadcastModuleContract.SessionView {

    /**
     * Assigned through BroadcastPresenterHelper.setScreen; stays null until that call, so
     * subclasses must not read it earlier.
     */
    protected T screen;
}
