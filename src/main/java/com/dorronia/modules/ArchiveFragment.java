package com.dorronia.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorronia.pro.R;
import com.dorronia.support.ApiClient;
import com.dorronia.support.LogUtils;
import com.dorronia.support.Recording;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Fragment used to display the archived videos. */
public class ArchiveFragment extends Fragment
    implements SwipeRefreshLayout.OnRefreshListener
{

  /** Listener for various events from this fragment. */
  public interface ArchiveFragmentListener
  {
    /**
     * Called when a video from the list has been selected.
     * @param video - the video that was selected.
     * @param position - the position of the video within the list.
     */
    void onVideoSelected(Recording video, int position, boolean showLeftButton,
        boolean showRightButton);

    /** Called to set whether the videos list needs refreshing. */
    void setNeedsRefresh(boolean needsRefresh);

    /** Called to determine if the videos list needs refreshing. */
    boolean needsRefresh();

    /** Called when the user enters or exits selection mode. */
    void applyTheme(boolean inSelectionMode);

    /** Called when we're about to show the selection action mode. */
    void onActionModePrepare();

    /** Called when the user has chosen to delete the selected videos. */
    void onDeleteRequested();
  }

  /** Adapter that loads videos into this fragment's list. */
  private VideoListAdapter adapter;
  /** The listener for events from this fragment. */
  private ArchiveFragmentListener listener;
  /** List of videos. */
  private ListView videoList;
  /** Text to display when there are no videos. */
  private TextView noVideosText;
  /** Swipe-to-refresh layout. */
  private SwipeRefreshLayout swipeRefresh;
  /** The action mode, set to non-null when it's displayed. */
  private ActionMode actionMode;
  /** Number of items that have been selected. */
  private int selectedCount = 0;
  /** Color to use for swipe refresh indicator. */
  private int themeColor = 0;
  /** Type of sorting to use for videos. */
  private String sortType = "Latest";
  private boolean hasLoadedVideos;
  /** Archive IDs of videos that have been selected for deletion. */
  private String archiveIds;
  /** Positions of videos that have been selected for deletion. */
  private String videoPositions;

  /** Handles multiple selection of videos in the list. */
  private class MultiChoiceCallback implements AbsListView.MultiChoiceModeListener
  {
    /** Menu used to display the options. */
    private Menu menu;

    /**
     * Share sends every checked video; delete only records the checked IDs and positions and hands
     * off to the listener, which is expected to call deleteSelected.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
      boolean handled = false;

      switch(item.getItemId())
      {
        case R.id.my_video_option_share:
          SparseBooleanArray selected = videoList.getCheckedItemPositions();
          int size = selected.size();

          // Process each selected item
          for(int i = 0; i < size; i++)
          {
            // See if this item is selected
            int key = selected.keyAt(i);

            // getCheckedItemPositions can keep entries for unchecked rows with a false value, so
            // each entry's value is checked, not just its key.
            if(selected.get(key))
              share(((Recording)adapter.getItem(key)).getShareUrl());
          }

          // Close the contextual action bar
          mode.finish();
          // Sharing closes the action mode here; the delete path leaves it open, and
          // deleteSelected closes it.
          handled = true;
          break;
        case R.id.my_video_option_delete:
          selected = videoList.getCheckedItemPositions();
          size = selected.size();

          // Process each selected item
          for(int i = 0; i < size; i++)
          {
            // See if this item is selected
            int key = selected.keyAt(i);

            if(selected.get(key))
            {
              // Builds comma-separated lists with a trailing comma that is trimmed below, e.g. IDs
              // 12 and 40 give "12,40," then "12,40". Positions are adapter positions, so they
              // count the header row at 0.
              archiveIds += ((Recording)adapter.getItem(key)).getArchiveId() + ",";
              videoPositions += key + ",";
            }
          }

          // Trim terminating commas
          archiveIds = archiveIds.substring(0, archiveIds.length() - 1);
          videoPositions = videoPositions.substring(0, videoPositions.length() - 1);

          // Let listener know videos were chosen for deletion
          if(listener != null)
            listener.onDeleteRequested();

          handled = true;
          break;
      }

      return handled;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
      // Kept so finishActionMode can close the action bar from outside the callback.
      actionMode = mode;
      this.menu = menu;

      // Display the menu resource
      MenuInflater inflater = mode.getMenuInflater();
      // The first item of this menu is the one that is hidden when more than one video is checked.
      inflater.inflate(R.menu.my_videos_options_menu, menu);

      // Let the listener know we're in selection mode now
      if(listener != null)
        listener.applyTheme(true);

      // Initialize locals
      archiveIds = "";
      // Reset for each new action mode so earlier selections don't carry over. onDestroyActionMode
      // leaves them alone, so deleteSelected can still read them after the mode is closed.
      videoPositions = "";

      return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode)
    {
      // Let the listener know we've exited selection mode
      if(listener != null)
        listener.applyTheme(false);

      // Reset the selected count
      selectedCount = 0;

      // Clear variables
      actionMode = null;
      menu = null;
    }

    @Override
    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked)
    {
      // Update count used to hide some buttons if more than one is selected
      if(checked)
        selectedCount++;
      else
        selectedCount--;

      // Update the title accordingly
      mode.setTitle(String.valueOf(selectedCount));

      // True for zero or one checked item. Two or more hides menu item 0.
      boolean single = selectedCount > 1 ? false : true;

      // Only show the first menu item when a single video is selected
      menu.getItem(0).setVisible(single);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
      if(listener != null)
        listener.onActionModePrepare();

      // False tells the framework the menu was not changed by this call.
      return false;
    }
  }// end of MultiChoiceCallback

  /**
   * The color goes into the arguments so it survives the fragment being recreated; onCreate reads
   * it back.
   */
  public static ArchiveFragment newInstance(int color)
  {
    ArchiveFragment fragment = new ArchiveFragment();
    Bundle args = new Bundle();

    args.putInt("theme_color", color);
    fragment.setArguments(args);

    return fragment;
  }// end of newInstance

  /**
   * Used to set the listener for this fragment.
   * @param context - context to use for extracting information.
   */
  private void setupFromContext(Context context)
  {
    // Make sure the activity implements the listener
    if(context instanceof ArchiveFragmentListener)
      listener = (ArchiveFragmentListener)context;
    else
    {
      // The host must implement the listener, or attaching fails here.
      throw new RuntimeException(context.toString()
          + " must implement ArchiveFragmentListener");
    }// end of if/else

    // Get default sort type
    sortType = PreferenceManager.getDefaultSharedPreferences(context).getString(
        "rec_sort_type", "Latest");

    // The adapter is built at attach time, before onCreateView hands it to the list, with the
    // header row already in place.
    adapter = new VideoListAdapter(context, sortType);
  }// end of setupFromContext

  private void trackScreen(String screen)
  {
    TabsActivity tabsActivity = getTabsActivity();
    if(tabsActivity != null)
      tabsActivity.sendScreenAnalytics(screen);
  }

  private TabsActivity getTabsActivity()
  {
    Activity activity = getActivity();
    // Null when detached or hosted by another activity type.
    return activity instanceof TabsActivity ? (TabsActivity)activity : null;
  }

  @Override
  public void onRefresh()
  {
    // A pull-to-refresh reloads with the current sort and does not store it.
    loadVideos(sortType, false);
  }// end of onRefresh

  /**
   * Used to share a specific URL via other apps.
   * @param shareUrl - string to send via other apps.
   */
  public void share(String shareUrl)
  {
    // Make sure the URL exists
    if(shareUrl == null || shareUrl.isEmpty())
      return;

    Intent shareIntent = new Intent();

    // Send the URL using Android's share
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.setType("text/plain");
    shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
    startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_broadcast_title)));
  }// end of share

  /**
   * Initiates an async task to load the archived videos.
   * @param sortType - type of sorting to use to load the videos.
   * @param saveSortType - set to true if the sort type should be saved.
   */
  public void loadVideos(final String sortType, final boolean saveSortType)
  {
    // getActivity is null when detached, and then nothing is loaded.
    final Context context = getActivity();

    if(context != null)
    {
      // Indicate that videos are being loaded
      swipeRefresh.setRefreshing(true);
      // clearVideos keeps the spinner header at position 0.
      adapter.clearVideos();
      noVideosText.setVisibility(View.GONE);

      // Disable list item clicks while videos with the new sort type load
      if(saveSortType)
      {
        // The list is enabled again only in the completion callback, and only when videos loaded.
        videoList.setEnabled(false);

        // Save the new sort type
        PreferenceManager.getDefaultSharedPreferences(
            context).edit().putString("rec_sort_type", sortType).commit();
        this.sortType = sortType;
      }// end of if

      final ApiClient client = new ApiClient(context);
      String request = client.buildUrl("getArchivedBroadcasts", "SORT_BY", sortType);

      // Send the web API request and process results asynchronously
      client.sendAsync(request, new Runnable() {
        @Override
        public void run()
        {
          try
          {
            // Get response
            JSONObject response = client.getResponse();

            // Retrieve number of videos
            final int count = response.getInt("COUNT");

            if(count > 0)
            {
              // Retrieve individual video information
              JSONArray videoArray = response.getJSONArray("VIDEOS");

              // Parse details of each video
              for(int i = 0; i < count; i++)
              {
                // getString and getInt throw JSONException on a missing key, which the catch below
                // handles. Videos are appended after the header, so video i ends up at adapter
                // position i + 1.
                JSONObject video = videoArray.getJSONObject(i);
                String url = video.getString("URL");
                String shareUrl = video.getString("SHARE_URL");
                String preview = video.getString("PREVIEW");
                String location = video.getString("DESCRIPTION");
                String date = video.getString("DATE");
                String time = video.getString("TIME");
                String archiveId = video.getString("ARCHIVE_ID");
                String duration = video.getString("DURATION");
                int deviceId = video.getInt("DID");

                // Show a default message when the location is not known
                if(location == null || location.isEmpty() || location.equals("NULL"))
                  location = getResources().getString(R.string.UNKNOWN_ADDRESS);

                // Add the video to the list
                adapter.addVideo(new Recording(false, false, false, i + 1, -1, -1, deviceId,
                    url, shareUrl, preview, location, date, time,
                    archiveId, duration));
              }// end of for

              // True only when COUNT is positive and every entry parsed. A count of zero is shown
              // the same way as a failure.
              hasLoadedVideos = true;
            }// end of if
            else
              hasLoadedVideos = false;
          }// end of try
          catch(JSONException e)
          {
            // Marking the client failed makes the completion callback clear the list and show the
            // empty message.
            client.markFailed();
            hasLoadedVideos = false;
            LogUtils.logException(e);
          }// end of catch
          catch(NullPointerException e)
          {
            client.markFailed();
            hasLoadedVideos = false;
            LogUtils.logException(e);
          }// end of catch
        }// end of run
      }, new Runnable() {
        @Override
        public void run()
        {
          // Update refresh indicator
          swipeRefresh.setRefreshing(false);

          // Refresh the list if videos loaded correctly, otherwise display an error
          if(client.getSuccess() && hasLoadedVideos)
          {
            // Enable list item clicks, also after a failed sort change left them disabled
            videoList.setEnabled(true);

            // The second callback reads hasLoadedVideos and the client's success flag, both set by
            // the first callback.
            adapter.notifyDataSetChanged();
          }// end of if
          else
          {
            // Clear the archived videos list
            adapter.clearVideos();

            // Notify user no archived videos exist
            noVideosText.setVisibility(View.VISIBLE);
          }// end of else
        }// end of run
      });
    }// end of if
  }// end of loadVideos

  /**
   * Closes the selection action bar if one is showing. Calling it with none open does nothing.
   */
  public void finishActionMode()
  {
    if(actionMode != null)
    {
      actionMode.finish();
      actionMode = null;
    }// end of if
  }// end of finishActionMode

  /**
   * Initiates an async task to delete the selected videos.
   */
  public void deleteSelected()
  {
    finishActionMode();

    // Deletion works on the archiveIds and videoPositions gathered in the action mode's delete
    // option.
    final ApiClient client = new ApiClient(getActivity());
    String request = client.buildUrl("removeMyVideo", "IS_ALL", "0");

    // The parameter gets the raw comma list. The query string below gets the URL-encoded form,
    // e.g. "12,40" becomes "12%2C40".
    client.putParam("ARCHIVE_ID", archiveIds);

    // Encode for URL
    try
    {
      archiveIds = URLEncoder.encode(archiveIds, "UTF-8");
    }
    catch(final UnsupportedEncodingException ex)
    {
      LogUtils.logException(ex);
    }// end of catch

    request += "&ARCHIVE_ID=" + archiveIds;

    // Send the web API request and process results asynchronously
    client.sendAsync(request, null, null);

    // Removes rows in descending order, so earlier indices stay valid.
    adapter.removeItems(videoPositions);
    // After this, a count of 1 means only the spinner header is left, so the empty message is
    // shown.
    adapter.notifyDataSetChanged();

    // Display the no videos message
    if(adapter.getCount() == 1)
      noVideosText.setVisibility(View.VISIBLE);
  }// end of deleteSelected

  @SuppressWarnings("deprecation")
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    // Older OS versions use this deprecated method
    if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M)
      setupFromContext(activity);
  }// end of onAttach with Activity

  /**
   * Sets the listener, reads the stored sort type and builds the adapter.
   */
  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);

    // Newer OS versions should use this method
    setupFromContext(context);
  }// end of onAttach(Context)

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Arguments are null when the fragment was not made through newInstance, and then themeColor
    // stays 0.
    Bundle args = getArguments();

    if(args != null)
    {
      // Get theme color to use for swipe-to-refresh indicator
      themeColor = args.getInt("theme_color");
    }// end of if

    // Indicate this fragment has menu items
    setHasOptionsMenu(true);
  }// end of onCreate

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.fragment_archive, container,
        false);

    // Setup swipe-to-refresh layout
    swipeRefresh = view.findViewById(R.id.fa_swiperefresh);
    swipeRefresh.setColorSchemeColors(themeColor);
    swipeRefresh.setOnRefreshListener(this);

    noVideosText = view.findViewById(R.id.fa_no_videos_text);

    videoList = view.findViewById(R.id.fa_videos_list);
    videoList.setAdapter(adapter);

    // Pass item clicks on to the listener
    videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> list, View item, int position, long id)
      {
        // Cancel loading indicator
        swipeRefresh.setRefreshing(false);

        // The position is passed as is, counting the header row.
        if(listener != null)
          listener.onVideoSelected((Recording)list.getAdapter().getItem(position), position, false, false);
      }// end of onItemClick
    });

    // Setup multiple selection action mode
    videoList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
    // A long press starts the contextual action mode handled by MultiChoiceCallback.
    videoList.setMultiChoiceModeListener( new MultiChoiceCallback() );

    return view;
  }// end of onCreateView

  @Override
  public void onDetach()
  {
    super.onDetach();
    // Cleared on detach, so every use checks for null first.
    listener = null;
  }// end of onDetach

  @Override
  public void onResume()
  {
    super.onResume();
  }// end of onResume

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    // The pager may call this before onCreateView, so the view fields can still be null here.
    super.setUserVisibleHint(isVisibleToUser);

    if(isVisibleToUser)
    {
      // Refresh the list if the listener requests it
      if(listener != null && listener.needsRefresh())
      {
        loadVideos(sortType, false);
        // The flag is cleared after reloading so later visits don't reload again.
        listener.setNeedsRefresh(false);
      }

      // Only called when the tab becomes visible.
      trackScreen("EntArchiveScreen");
    }// end of if
    else
    {
      // Finish any action mode that exists
      finishActionMode();

      // The layout may not have been created yet
      if(swipeRefresh != null)
        swipeRefresh.setRefreshing(false);
    }// end of else
  }// end of setUserVisibleHint
}// end of ArchiveFragment
