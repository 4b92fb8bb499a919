package com.dorronia.modules;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorronia.pro.R;

/** Fragment used to manage messages. */
public class EnterpriseChatFragment extends Fragment
{
  /** Tab number of this fragment. */
  private int tabNumber;
  /** Type of this fragment. */
  private int type;

  /**
   * Returns null when detached. A host that is not a TabsActivity makes this cast throw.
   */
  private TabsActivity getTabsActivity()
  {
    return (TabsActivity) getActivity();
  }

  /**
   * Stores the tab number with type fixed at -1. onCreate reads both back.
   */
  public static EnterpriseChatFragment newInstance(int tabNumber)
  {
    EnterpriseChatFragment fragment = new EnterpriseChatFragment();
    Bundle args = new Bundle();

    args.putInt("tab_number", tabNumber);
    args.putInt("type", -1);

    fragment.setArguments(args);

    return fragment;
  }// end of newInstance

  private void trackScreen(String screen)
  {
    TabsActivity tabsActivity = getTabsActivity();
    if(tabsActivity != null)
      tabsActivity.sendScreenAnalytics(screen);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
  }// end of onAttach(Activity)

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
  }// end of onAttach(Context)

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();

    // Without arguments both fields keep their default of 0.
    if(args != null)
    {
      // Retrieve tab number
      tabNumber = args.getInt("tab_number");
      type = args.getInt("type");
    }// end of if
  }// end of onCreate

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_chat_enterprise, container,
        false);
  }// end of onCreateView

  @Override
  public void onDetach()
  {
    super.onDetach();
  }// end of onDetach

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    super.setUserVisibleHint(isVisibleToUser);

    // Only runs when the tab becomes visible. trackScreen skips the call while no activity is
    // attached.
    if(isVisibleToUser)
    {
      trackScreen("EnterpriseChatScreen");
    }// end of if
  }// end of setUserVisibleHint
}// end of EnterpriseChatFragment
