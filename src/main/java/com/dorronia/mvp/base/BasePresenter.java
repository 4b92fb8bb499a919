package com.dorronia.mvp.base;

/**
 * Base of the presenters: holds the model the presenter drives and the view it updates. Both are
 * public so the component's injectors (BasePresenterInjector) can assign them.
 */
public abstract class BasePresenter<M, V> {

    public M model;
    public V view;

    /**
     * Gives the presenter the view it updates, replacing any earlier one.
     */
    public void attachView(V view) {
        this.view = view;
    }
}
