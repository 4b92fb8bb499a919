package com.dorronia.core.base;

import com.dorronia.support.BaseAlertActivity;

/**
 * Base of the cast screens: an alert activity driven by a view model, which the screen's component
 * injects (BaseActivityInjector) while the screen is created.
 */
public abstract class BaseCastActivity<VM> extends BaseAlertActivity {

    /**
     * Null until the component has injected it.
     */
    public VM viewModel;

    /**
     * Returns the module's name.
     *
     * @return module's name
     */
    protected abstract String getModuleName();
}
