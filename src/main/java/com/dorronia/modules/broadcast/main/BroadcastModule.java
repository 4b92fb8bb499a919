package com.dorronia.modules.broadcast.main;

import com.serenegiant.usb.USBMonitor;

/**
 * Provides the parts of one broadcast screen to DaggerBroadcastComponent. The view model, the
 * interactor and the session presenter are made once, here, so every factory hands out the same
 * instance: the activity is the view, the view model is both presenters, the interactor both models.
 */
public class BroadcastModule {

    private final BroadcastActivity activity;
    private final BroadcastViewModel viewModel;
    private final BroadcastInteractor interactor;
    private final BroadcastPresenter presenter;

    public BroadcastModule(BroadcastActivity activity, BroadcastConfig config) {
        this.activity = activity;
        viewModel = new BroadcastViewModel();
        interactor = new BroadcastInteractor(activity, config);
        presenter = new BroadcastPresenter(activity, config);
    }

    BroadcastViewModel provideViewModel() {
        return viewModel;
    }

    BroadcastInteractor provideInteractor() {
        return interactor;
    }

    BroadcastPresenter providePresenter() {
        return presenter;
    }

    BroadcastModuleContract.CastScreen provideView() {
        return activity;
    }

    BroadcastModuleContract.SessionScreen provideSessionScreen() {
        return activity;
    }

    BroadcastModuleContract.Presenter providePresenterContract() {
        return viewModel;
    }

    BroadcastModuleContract.SessionView provideSessionView() {
        return viewModel;
    }

    BroadcastModuleContract.SessionModel provideSessionModel() {
        return interactor;
    }

    /**
     * The monitor reports USB camera events to the session presenter.
     */
    USBMonitor provideUsbMonitor() {
        return new USBMonitor(activity, presenter);
    }
}
