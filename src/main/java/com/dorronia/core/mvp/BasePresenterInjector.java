package com.dorronia.core.mvp;

import com.dorronia.mvp.base.BasePresenter;

/**
 * Static setters the generated component uses to give a presenter its model and its view. Each
 * call replaces any earlier value.
 */
public final class BasePresenterInjector {

    public static <M, V> void injectModel(BasePresenter<M, V> presenter, M model) {
        presenter.model = model;
    }

    public static <M, V> void injectView(BasePresenter<M, V> presenter, V view) {
        presenter.view = view;
    }
}
