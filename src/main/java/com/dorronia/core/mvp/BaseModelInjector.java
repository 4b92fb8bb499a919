package com.dorronia.core.mvp;

import com.dorronia.mvp.base.BaseInteractor;

/**
 * Static setter the generated component uses to give an interactor its presenter.
 */
public final class BaseModelInjector {

    public static <P> void injectPresenter(BaseInteractor<P> interactor, P presenter) {
        interactor.presenter = presenter;
    }
}
