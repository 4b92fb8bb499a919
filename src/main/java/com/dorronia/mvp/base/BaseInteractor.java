package com.dorronia.mvp.base;

/**
 * Base of the interactors: holds the presenter the interactor reports to. Public so the
 * component's injector (BaseModelInjector) can assign it; null until then.
 */
public abstract class BaseInteractor<P> {

    public P presenter;
}
