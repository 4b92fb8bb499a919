package com.dorronia.core.mvp;

import com.dorronia.core.base.BaseCastActivity;

/**
 * Static setter the generated component uses to give an activity its view model.
 */
public final class BaseActivityInjector {

    public static <VM> void injectPresenter(BaseCastActivity<VM> activity, VM viewModel) {
        activity.viewModel = viewModel;
    }
}
