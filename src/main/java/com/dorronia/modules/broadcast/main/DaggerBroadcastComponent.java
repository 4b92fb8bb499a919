/*
 * Builds a broadcast object graph from one BroadcastModule and fills four kinds of object, the
 * activity, interactor, view model and session presenter, with their dependencies. Each provider
 * wraps a module factory in DoubleCheck, so every dependency is made once per component and then
 * shared by all later injections. The set methods perform member injection on an object created
 * elsewhere.
 */
package com.dorronia.modules.broadcast.main;

import com.serenegiant.usb.USBMonitor;
import com.dorronia.core.mvp.BaseActivityInjector;
import com.dorronia.core.mvp.BaseModelInjector;
import com.dorronia.core.mvp.BasePresenterInjector;
import com.dorronia.modules.broadcast.base.BroadcastBaseHelper;
import com.dorronia.modules.broadcast.base.BroadcastControllerHelper;
import com.dorronia.modules.broadcast.base.BroadcastPresenterHelper;

public final class DaggerBroadcastComponent implements BroadcastBinder {
  private javax.inject.Provider<BroadcastModuleContract.CastScreen> viewProvider;

  private javax.inject.Provider<BroadcastInteractor> interactorProvider;

  private javax.inject.Provider<BroadcastViewModel> viewModelProvider;

  private javax.inject.Provider<BroadcastModuleContract.SessionScreen> sessionScreenProvider;

  private javax.inject.Provider<BroadcastModuleContract.SessionModel> sessionModelProvider;

  private javax.inject.Provider<BroadcastModuleContract.SessionView> sessionViewProvider;

  private javax.inject.Provider<BroadcastModuleContract.Presenter> presenterProvider;

  private javax.inject.Provider<BroadcastPresenter> broadcastPresenterProvider;

  private javax.inject.Provider<USBMonitor> usbMonitorProvider;

  /**
   * Reached only from Builder.build, which has already rejected a missing module.
   */
  private DaggerBroadcastComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Every factory reads builder.module, which build() has already checked for null. Each provider
   * field is named for the type it yields.
   */
  private void initialize(final Builder builder) {
    // DoubleCheck defers each factory until the first get() and then caches the result, so the
    // order of these lines does not decide creation order.
    this.viewModelProvider = dagger.internal.DoubleCheck.provider(ViewModelFactory.create(builder.module));
    this.interactorProvider = dagger.internal.DoubleCheck.provider(InteractorFactory.create(builder.module));
    this.viewProvider = dagger.internal.DoubleCheck.provider(ViewFactory.create(builder.module));
    this.sessionScreenProvider = dagger.internal.DoubleCheck.provider(SessionScreenFactory.create(builder.module));
    this.presenterProvider = dagger.internal.DoubleCheck.provider(PresenterContractFactory.create(builder.module));
    this.broadcastPresenterProvider = dagger.internal.DoubleCheck.provider(BroadcastPresenterFactory.create(builder.module));
    this.sessionModelProvider = dagger.internal.DoubleCheck.provider(SessionModelFactory.create(builder.module));
    this.sessionViewProvider = dagger.internal.DoubleCheck.provider(SessionViewFactory.create(builder.module));
    this.usbMonitorProvider = dagger.internal.DoubleCheck.provider(UsbMonitorFactory.create(builder.module));
  }

  /**
   * The set methods keep no reference to the argument, and the instance returned by the inject
   * helpers is discarded.
   */
  @Override
  public void setActivity(BroadcastActivity activity) {
    injectActivity(activity);
  }

  @Override
  public void setInteractor(BroadcastInteractor interactor) {
    injectInteractor(interactor);
  }

  @Override
  public void setViewModel(BroadcastViewModel broadcastViewModel) {
    injectViewModel(broadcastViewModel);
  }

  @Override
  public void setSessionPresenter(BroadcastPresenter broadcastPresenter) {
    injectPresenter(broadcastPresenter);
  }

  private BroadcastActivity injectActivity(BroadcastActivity instance) {
    // The same cached view model goes to every activity injected through this component.
    BaseActivityInjector.injectPresenter(instance, viewModelProvider.get());
    return instance;
  }

  private BroadcastInteractor injectInteractor(BroadcastInteractor instance) {
    BaseModelInjector.injectPresenter(instance, presenterProvider.get());
    // The interactor gets two module objects, one typed as the Presenter contract and one as
    // BroadcastPresenter.
    BroadcastControllerHelper.setHost(instance, broadcastPresenterProvider.get());
    return instance;
  }

  private BroadcastViewModel injectViewModel(BroadcastViewModel instance) {
    // The view model gets three separate objects, an interactor, a CastScreen and a SessionScreen,
    // each cached by its provider.
    BasePresenterInjector.injectModel(instance, interactorProvider.get());
    BasePresenterInjector.injectView(instance, viewProvider.get());
    BroadcastPresenterHelper.setScreen(instance, sessionScreenProvider.get());
    return instance;
  }

  private BroadcastPresenter injectPresenter(BroadcastPresenter instance) {
    BroadcastBaseHelper.setModel(instance, sessionModelProvider.get());
    BroadcastBaseHelper.setView(instance, sessionViewProvider.get());
    // The USB monitor is cached like the others, so every presenter injected here shares one
    // monitor.
    BroadcastBaseHelper.setMonitor(instance, usbMonitorProvider.get());
    return instance;
  }

  public static final class Builder {
    private BroadcastModule module;

    private Builder() {
    }

    public BroadcastBinder build() {
      // Fails with an IllegalStateException naming the module class if module() was never called.
      if (module == null) {
        throw new IllegalStateException(BroadcastModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerBroadcastComponent(this);
    }

    public Builder module(BroadcastModule module) {
      // A null module fails here at once with NullPointerException, so the check in build() only
      // catches the case where module() was never called.
      this.module = dagger.internal.Preconditions.checkNotNull(module);
      return this;
    }
  }
}
