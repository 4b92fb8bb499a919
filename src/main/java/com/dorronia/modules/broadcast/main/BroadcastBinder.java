package com.dorronia.modules.broadcast.main;

/**
 * The component binder interface used to maintain all of
 * the needed references for the camera broadcast feature.
 */
public interface BroadcastBinder {

    /**
     * Each setter hands the binder one component used by the camera broadcast feature.
     */
    void setActivity(BroadcastActivity activity);
    void setInteractor(BroadcastInteractor interactor);
    void setViewModel(BroadcastViewModel viewModel);
    void setSessionPresenter(BroadcastPresenter presenter);
}
