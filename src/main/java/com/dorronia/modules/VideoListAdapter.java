package com.dorronia.modules;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.dorronia.pro.R;
import com.dorronia.support.Recording;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Adapter to load items into a video list.
 */
public class VideoListAdapter extends BaseAdapter
{
  /** Spinner for archive list. */
  static class SpinnerHolder
  {
    /** The spinner which provides the sort listing modes. */
    Spinner spinner;
  }

  /** For holding references to inflated views. */
  static class VideoHolder
  {
    /**
     * Cached views of a video row, stored as the row view's tag.
     */
    ImageView preview;
    TextView title;
    TextView date;
    TextView duration;
  }

  /** Inflater used to prepare views. */
  private LayoutInflater inflater;
  /** Context used to prepare views. */
  private Context context;
  /** List of videos. */
  private ArrayList<Recording> videos;
  /** Description word to use in dates. */
  private String descriptionLabel;
  /** Current sort mode, where 0 = latest, 1 = earliest, and 2 = duration. */
  private int sortMode;
  /** Selected spinner position. */
  private int selectedSortPosition;

  /**
   * Creates an adapter for the list of videos.
   *
   * @param context
   *           - context to use for the adapter.
   * @param sortMode
   *           - used to select mode to display in the dropdown.
   */
  public VideoListAdapter(Context context, String sortMode)
  {
    // The list always starts with an empty Recording at index 0 that is drawn as the sort spinner.
    this.context = context;
    inflater = LayoutInflater.from(context);
    videos = new ArrayList<Recording>();

    // Add an empty recording for the spinner
    videos.add(0, new Recording());

    descriptionLabel = context.getResources().getString(R.string.at_text_description);

    // The index is passed to the spinner's setSelection, so it must follow the order of the sort
    // array resource. Unknown values fall back to 0.
    if(sortMode.equals("Latest"))
      this.sortMode = 0;
    else if(sortMode.equals("Earliest"))
      this.sortMode = 1;
    else if(sortMode.equals("Duration"))
      this.sortMode = 2;
    else
      this.sortMode = 0;

    // The spinner starts at this mode, so only a different choice reloads the list.
    selectedSortPosition = this.sortMode;
  }// end of VideoListAdapter

  /**
   * Removes all videos but keeps the header at index 0. The count is at least 1 here, since the
   * constructor adds the header.
   */
  public void clearVideos()
  {
    if(getCount() > 0)
    {
      Recording header = videos.get(0);
      videos.clear();

      // Add back the empty recording for the spinner
      videos.add(0, header);
      notifyDataSetChanged();
    }// end of if
  }// end of clearVideos

  public void removeItem(int position)
  {
    // Removes by index: an Integer from removeItems is unboxed to int, not removed as an object.
    videos.remove(position);
  }// end of removeItem

  public void addVideo(Recording recording)
  {
    videos.add(recording);
  }//end of  addVideo

  /**
   * Removes items at the specified positions from the list of videos.
   * @param positions - comma separated list of positions to remove.
   */
  public void removeItems(String positions)
  {
    // Splits on commas with optional spaces around them. Each part must parse as an integer, or
    // parseInt throws.
    List<String> segments = Arrays.asList(positions.split("\\s*,\\s*"));
    ArrayList<Integer> positionsList = new ArrayList<Integer>();

    // Convert strings to integers
    for(String segment : segments)
      positionsList.add(Integer.parseInt(segment));

    // Order the values in descending order
    Collections.sort(positionsList, Collections.reverseOrder());

    // Remove the items from the list of videos
    for(int i = 0; i < positionsList.size(); i++)
      removeItem(positionsList.get(i));
  }// end of removeItems

  @Override
  public int getCount()
  {
    return videos.size();
  }// end of getCount

  @Override
  public Object getItem(int position)
  {
    return videos.get(position);
  }// end of getItem

  @Override
  public long getItemId(int position)
  {
    return position;
  }// end of getItemId

  @Override
  public int getItemViewType(int position)
  {
    // Type 0 is the spinner header and type 1 a video row. This matches getViewTypeCount, so a
    // recycled view always has the matching layout and tag.
    return position == 0 ? 0 : 1;
  }// end of getItemViewType

  @Override
  public View getView(int position, View view, ViewGroup parent)
  {
    // Check if the view type is the spinner
    if(position == 0)
    {
      if(view == null)
      {
        SpinnerHolder holder = new SpinnerHolder();
        view = inflater.inflate(R.layout.archive_sorting_spinner, null);

        // Populate the content of the spinner
        holder.spinner = view.findViewById(R.id.archive_sorting_spinner);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context, R.array.video_sorts,
            android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        holder.spinner.setAdapter(adapter);
        // false selects without animation.
        holder.spinner.setSelection(sortMode, false);

        // Listen for selections to reload with new list order
        holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {
          @Override
          public void onItemSelected(final AdapterView<?> parentView, View selectedView,
            int position, long id)
          {
            // Only load data if a new mode was specified
            if(selectedSortPosition != position)
            {
              selectedSortPosition = position;

              if(context instanceof TabsActivity)
              {
                TabsActivity activity = (TabsActivity)context;

                // Passes the displayed label of the chosen entry to the activity.
                activity.loadArchiveVideos(parentView.getItemAtPosition(position).toString(), true);
              }// end of if
            }// end of if
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {}
        });

        view.setTag(holder);
      }// end of if
    }// end of if
    else
    {
      VideoHolder holder;

      // Inflate a new view if none can be recycled
      if(view == null)
      {
        view = inflater.inflate(R.layout.archive_list_item, null);
        holder = new VideoHolder();

        holder.preview = view.findViewById(R.id.ali_video_preview);
        holder.title = view.findViewById(R.id.ali_video_title);
        holder.date = view.findViewById(R.id.ali_video_date);
        holder.duration = view.findViewById(R.id.ali_video_duration);

        view.setTag(holder);
      }// end of if
      else
      {
        holder = (VideoHolder)view.getTag();
      }// end of else

      // Load individual elements of the video list item
      if(!"0".equals(videos.get(position).getPreviewUrl()))
        Picasso.with(context).load(videos.get(position).getPreviewUrl()).into(holder.preview);
      else // a null path cancels a recycled row's earlier load and clears its image
        Picasso.with(context).load((String)null).into(holder.preview);

      Recording video = videos.get(position);
      holder.title.setText(video.getLocation());
      holder.date.setText(video.getDate() + " " + descriptionLabel + " " +
          videos.get(position).getTime());
      holder.duration.setText(video.getDuration());
    }// end of else

    return view;
  }// end of getView

  @Override
  public int getViewTypeCount()
  {
    return 2;
  }// end of getViewTypeCount
}// end of VideoListAdapter
