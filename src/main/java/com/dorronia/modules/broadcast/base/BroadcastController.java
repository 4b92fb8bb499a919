/*
 * Abstract session-model interactor for the broadcast presenter, keeping a public host reference
 * that BroadcastControllerHelper.setHost assigns.
 */
package com.dorronia.modules.broadcast.base;

import com.dorronia.modules.broadcast.main.BroadcastModuleContract;
import com.dorronia.mvp.base.BaseInteractor;

public abstract class BroadcastController<T extends BroadcastBase>
        extends BaseInteractor<BroadcastModuleContract.Presenter>
        implements BroadcastModuleContract.SessionModel {

    public T host;
}
