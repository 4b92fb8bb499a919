package com.dorronia.modules.broadcast.main;

import com.serenegiant.usb.USBMonitor;
import com.dorronia.core.mvp.BaseActivityInjector;
import com.dorronia.core.mvp.BaseModelInjector;
import com.dorronia.core.mvp.BasePresenterInjector;
import com.dorronia.modules.broadcast.base.BroadcastBaseHelper;
import com.dorronia.modules.broadcast.base.BroadcastControllerHelper;
import com.dorronia.modules.broadcast.base.BroadcastPresenterHelper;

/**
 * Instances are created only through builder(), since the constructor is private. All providers
 * are wired once in initialize.
 */
public final class DaggerBroadcastComponent implements BroadcastBinder {
  private javax.a.a_2<BroadcastModuleContract.View2> viewProvider;

  private javax.a.a_2<BroadcastInteractor> interactorProvider;

  private javax.a.a_2<BroadcastViewModel> viewModelProvider;

  private javax.a.a_2<BroadcastModuleContract.TBView> tbViewProvider;

  private javax.a.a_2<BroadcastModuleContract.TBInteractorDelegate> interactorDelegateProvider;

  private javax.a.a_2<BroadcastModuleContract.TBPresenter> tbPresenterProvider;

  private javax.a.a_2<BroadcastModuleContract.Presenter> presenterProvider;

  private javax.a.a_2<BroadcastPresenter> broadcastPresenterProvider;

  private javax.a.a_2<USBMonitor> usbMonitorProvider;

  private DaggerBroadcastComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Every factory reads builder.module, which build() has already checked for null. Each provider
   * field is named for the type it yields, not for its factory: PresenterFactory feeds
   * viewModelProvider and ConfigFactory feeds broadcastPresenterProvider.
   */
  private void initialize(final Builder builder) {
    this.viewModelProvider = b.a.a_2.a(PresenterFactory.create(builder.module));
    this.interactorProvider = b.a.a_2.a(InteractorFactory.create(builder.module));
    this.viewProvider = b.a.a_2.a(ViewFactory.create(builder.module));
    this.tbViewProvider = b.a.a_2.a(TBViewFactory.create(builder.module));
    this.presenterProvider = b.a.a_2.a(PresenterContractFactory.create(builder.module));
    this.broadcastPresenterProvider = b.a.a_2.a(ConfigFactory.create(builder.module));
    this.interactorDelegateProvider = b.a.a_2.a(InteractorDelegateFactory.create(builder.module));
    this.tbPresenterProvider = b.a.a_2.a(TBPresenterFactory.create(builder.module));
    this.usbMonitorProvider = b.a.a_2.a(UsbMonitorFactory.create(builder.module));
  }

  @Override
  public void setActivity(BroadcastActivity activity) {
    injectActivity(activity);
  }

  @Override
  public void setCameraController(BroadcastInteractor f) {
    injectFragment(f);
  }

  @Override
  public void setStreamController(BroadcastViewModel broadcastViewModel) {
    injectViewModel(broadcastViewModel);
  }

  @Override
  public void setSessionController(BroadcastPresenter broadcastPresenter) {
    injectPresenter(broadcastPresenter);
  }

  private BroadcastActivity injectActivity(BroadcastActivity instance) {
    BaseActivityInjector.injectPresenter(instance, viewModelProvider.b());
    return instance;
  }

  private BroadcastInteractor injectFragment(BroadcastInteractor instance) {
    BaseModelInjector.injectPresenter(instance, presenterProvider.b());
    BroadcastControllerHelper.setHost(instance, broadcastPresenterProvider.b());
    return instance;
  }

  private BroadcastViewModel injectViewModel(BroadcastViewModel instance) {
    BasePresenterInjector.injectModel(instance, interactorProvider.b());
    BasePresenterInjector.injectView(instance, viewProvider.b());
    BroadcastPresenterHelper.setPresenter(instance, tbViewProvider.b());
    return instance;
  }

  private BroadcastPresenter injectPresenter(BroadcastPresenter instance) {
    BroadcastBaseHelper.setModel(instance, interactorDelegateProvider.b());
    BroadcastBaseHelper.setView(instance, tbPresenterProvider.b());
    BroadcastBaseHelper.setMonitor(instance, usbMonitorProvider.b());
    return instance;
  }

  public static final class Builder {
    private BroadcastModule module;

    private Builder() {
    }

    public BroadcastBinder build() {
      // Fails at build time with an IllegalStateException naming BroadcastModule, so a null module
      // never reaches the factories.
      if (module == null) {
        throw new IllegalStateException(BroadcastModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerBroadcastComponent(this);
    }

    public Builder module(BroadcastModule module) {
      this.module = b.a.c_2.a(module);
      return this;
    }
  }
}
