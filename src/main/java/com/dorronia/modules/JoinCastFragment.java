/*
 * Shows whether a live broadcast can be joined and, when asked, joins one as a viewer. The
 * creation arguments seed the shown status, and a type of 10 starts the join from onCreate. A join
 * first asks the server whether the session exists, then requests the broadcaster's connection
 * details and opens BroadcastActivity with them. Any failed step shows the offline state and tells
 * the attached JoinCastListener instead. The host context must implement that listener, and it is
 * dropped again on detach.
 */
package com.dorronia.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorronia.modules.broadcast.main.BroadcastActivity;
import com.dorronia.modules.broadcast.main.BroadcastConfig;
import com.dorronia.pro.R;
import com.dorronia.support.ApiClient;
import com.dorronia.support.LogUtils;
import com.dorronia.support.SessionStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live broadcast viewer.
 */
public class JoinCastFragment extends android.support.v4.app.Fragment
{
	/**
	 * Last status shown. It starts from the arguments and is reapplied to fresh views in
	 * onCreateView, but updateStatus only changes it once the views exist.
	 */
	private boolean liveCastStatus;
	private int onlineColor;
	private int offlineColor;
	private String connectingText;
	private String noLiveText;
	private int type;
	private String sessionId;
	private int serverDid;
	private String castLoadingMsg;
	private int barThemeColor;
	/**
	 * Null until onCreateView. updateStatus checks only this view and expects statusText to be set
	 * alongside it.
	 */
	private ImageView statusImage;
	private TextView statusText;
	private JoinCastListener listener;

	public interface JoinCastListener
	{
		void onCastSessionEnded();

		void onLiveCastReset();
	}

	/**
	 * The keys written here must match those read back in onCreate. The values live in the
	 * argument bundle, so a recreated fragment can read them again.
	 */
	public static JoinCastFragment newInstance(boolean liveCastStatus, int type, int barThemeColor, int serverDid,
	                                            String sessionId, String castLoadingMsg)
	{
		JoinCastFragment fragment = new JoinCastFragment();

		Bundle args = new Bundle();
		args.putBoolean("live_cast_status", liveCastStatus);
		args.putInt("type", type);
		args.putInt("bar_theme_color", barThemeColor);
		args.putInt("server_did", serverDid);
		args.putString("session_id", sessionId);
		args.putString("cast_loading_msg", castLoadingMsg);

		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Reset the cast. Updates the status to offline and notifies the listener.
	 */
	private void resetCast()
	{
		// The offline state is shown before the listener is told. onCastSessionEnded is always sent
		// before onLiveCastReset, and neither is sent once onDetach has cleared the listener.
		updateStatus(false);

		// notify listener
		if (listener != null)
		{
			listener.onCastSessionEnded();
			listener.onLiveCastReset();
		}
	}

	/**
	 * Join a live broadcast. Should be called after a successful session check.
	 */
	private void joinBroadcast(final Context context, final int serverDid)
	{
		// mark the session as a client
		final SessionStore session = SessionStore.getInstance();
		session.isBroadcaster = false;
		session.role = "client";

		// A new client is made for each join. Its key-value store carries the parsed reply from
		// the response runnable to the completion runnable.
		final ApiClient api = new ApiClient(context);

		// This is preset to 0 before the request. The completion check therefore falls through to
		// resetCast whenever parsing never reached the live branch.
		api.putInt("IS_CAST_LIVE", 0);

		api.sendAsync(api.buildUrl("joinLiveBroadcaster", "SERVER_DID", String.valueOf(serverDid)), new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					JSONObject result = api.getResponse();

					String sessionId = result.getString("SESSION_ID");

					// An id must have at least two characters to count as live. For example, "7"
					// leaves IS_CAST_LIVE at 0 and the cast is reset.
					if (sessionId != null && sessionId.length() > 1)
					{
						api.putInt("IS_CAST_LIVE", 1);

						session.sessionId = result.getString("SESSION_ID");
						api.putString("BROADCASTER_ID", result.getString("BROADCASTER_ID"));
						api.putString("SESSION_TOKEN", result.getString("SESSION_TOKEN"));
						api.putString("ADDRESS", result.getString("ADDRESS"));
						api.putInt("SERVER_USER_ID", result.getInt("SERVER_USER_ID"));
					}
				}
				catch (JSONException e)
				{
					// Clearing the store also removes IS_CAST_LIVE, so it is written again as 0 to
					// keep the completion check false.
					api.clear();
					api.putInt("IS_CAST_LIVE", 0);
					LogUtils.logException(e);
				}
				catch (NullPointerException e)
				{
					api.clear();
					api.putInt("IS_CAST_LIVE", 0);
					LogUtils.logException(e);
				}
			}
		}, new Runnable()
		{
			@Override
			public void run()
			{
				// The completion step decides only by the stored flag and does not read the
				// response again.
				if (api.getInt("IS_CAST_LIVE") == 1)
				{
					int serverUserID = api.getInt("SERVER_USER_ID");
					String broadcasterID = api.getString("BROADCASTER_ID");
					String address = api.getString("ADDRESS");
					String sessionToken = api.getString("SESSION_TOKEN");
					String castMessage = context.getString(R.string.CONNECTING_TO_LIVE_STREAM);

					// Only the fields stored by the response runnable, plus the fixed client role
					// and the bar color, go into the config handed to BroadcastActivity.
					BroadcastConfig params = new BroadcastConfig.Builder()
							.setColor(barThemeColor)
							.setBroadcaster(false).setRole("client")
							.setServerUserId(serverUserID).setBroadcasterId(broadcasterID).setAddress(address).setSessionToken(sessionToken).build();

					Intent broadcastIntent = new Intent(context, BroadcastActivity.class);

					broadcastIntent.putExtra("cast_params", params);
					broadcastIntent.putExtra("cast_loading_msg", castMessage);

					context.startActivity(broadcastIntent);
				}
				else
				{
					resetCast();
				}
			}
		});
	}

	/**
	 * Load the texts and colors and bind the listener from the attached context.
	 */
	private void bindContext(Context context)
	{
		// The texts and colors are cached here so updateStatus can run without a context.
		connectingText = context.getString(R.string.connecting_to_broadcast_text);
		noLiveText = context.getString(R.string.no_live_broadcast_text);
		offlineColor = android.support.v4.content.ContextCompat.getColor(context, R.color.logoRed);
		onlineColor = android.support.v4.content.ContextCompat.getColor(context, R.color.logoGreen);

		// A host that does not implement the listener fails at attach time rather than when a join
		// ends.
		if (context instanceof JoinCastListener)
			listener = (JoinCastListener) context;
		else
			throw new RuntimeException(context.toString() + " must implement JoinCastFragmentListener");
	}

	private void setBackgroundTint(View view, int color)
	{
		// Only shape, gradient and plain color backgrounds are recolored. Any other background, or
		// none, keeps its color while the icon still changes.
		Drawable bgDrawable = view.getBackground();

		if (bgDrawable instanceof ShapeDrawable)
		{
			((ShapeDrawable)bgDrawable).getPaint().setColor(color);
		}
		else if (bgDrawable instanceof GradientDrawable)
		{
			((GradientDrawable)bgDrawable).setColor(color);
		}
		else if (bgDrawable instanceof ColorDrawable)
		{
			((ColorDrawable)bgDrawable).setColor(color);
		}
	}

	/**
	 * Pass the given screen tag to the TabsActivity, if attached to one.
	 */
	private void trackScreen(String tag)
	{
		// Returns null for any other host, so tracking is skipped outside TabsActivity.
		TabsActivity tabsActivity = getTabsActivity();

		if (tabsActivity != null)
			tabsActivity.sendScreenAnalytics(tag);
	}

	/**
	 * Update broadcast join status to show images and text.
	 */
	private void updateStatus(boolean liveCastStatus)
	{
		if (statusImage != null)
		{
			int imageRes;
			int color;
			String statusStr;

			if (liveCastStatus) // live
			{
				imageRes = R.drawable.ic_broadcast_cam;
				color = onlineColor;
				statusStr = connectingText;
			}
			else // not live
			{
				imageRes = R.drawable.ic_no_live_broadcast;
				color = offlineColor;
				statusStr = noLiveText;
			}

			setBackgroundTint(statusImage, color);
			statusImage.setImageResource(imageRes);
			statusText.setText(statusStr);

			this.liveCastStatus = liveCastStatus;
		}
	}

	private TabsActivity getTabsActivity()
	{
		android.support.v4.app.FragmentActivity activity = getActivity();
		if (activity instanceof TabsActivity)
			return (TabsActivity) activity;

		return null;
	}

	private void checkExistingSession(final String sessionId, final int serverDid)
	{
		SessionStore session = SessionStore.getInstance();
		session.isBroadcaster = false;
		session.role = "client";

		// The activity is kept for the join, as the fragment may be detached by the time the
		// answer comes, e.g. when the screen turns.
		final Context context = getActivity();
		final ApiClient api = new ApiClient(context);

		// No response runnable is given, so the outcome is judged only by getSuccess on
		// completion. A missing session goes straight to resetCast without the join request.
		api.sendAsync(api.buildUrl("is_session_exists", "SESSION_ID", sessionId), null, new Runnable()
		{
			@Override
			public void run()
			{
				if (api.getSuccess())
				{
					joinBroadcast(context, serverDid);
				}
				else
				{
					resetCast();
				}
			}
		});
	}

	/**
	 * Join a live cast namely with a sessionId and serverDid.
	 */
	public void joinCast(String sessionId, int serverDid)
	{
		// When called from onCreate, the views do not exist yet, so this has no visible effect.
		// onCreateView then shows the status from the arguments.
		updateStatus(true);

		checkExistingSession(sessionId, serverDid);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// only bind here below API level 23
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			// From API 23 the Context overload does the binding. A second bind would only reassign
			// the same values.
			bindContext(activity);
		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		bindContext(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// When there are no arguments, every field keeps its default. type is then 0, so no join
		// starts.
		Bundle args = getArguments();
		if (args != null)
		{
			this.liveCastStatus = args.getBoolean("live_cast_status");
			this.type = args.getInt("type");
			this.barThemeColor = args.getInt("bar_theme_color");
			this.serverDid = args.getInt("server_did");
			this.sessionId = args.getString("session_id");
			this.castLoadingMsg = args.getString("cast_loading_msg");
		}

		// 10 is the only type that joins a cast on creation. Other values just show the stored
		// status.
		if (type == 10) // joinBroadcast
		{
			joinCast(sessionId, serverDid);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout must contain both status views, because updateStatus writes to them as soon
		// as statusImage is set.
		View view = inflater.inflate(R.layout.fragment_viewer, container, false);

		// main views
		statusText = view.findViewById(R.id.vf_tv_live_cast_status);
		statusImage = view.findViewById(R.id.vf_img_live_cast_status);

		updateStatus(liveCastStatus);

		return view;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// After this, a late server reply still updates the views through resetCast but no longer
		// notifies the host.
		listener = null;
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Leaving the screen always shows the offline state, whatever the last join result was.
		updateStatus(false);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		// A screen is reported only on becoming visible. Hiding the fragment sends nothing.
		super.setUserVisibleHint(isVisibleToUser);

		// user viewing the broadcast connect card
		if (isVisibleToUser)
			trackScreen("JoinBroadcastScreen");
	}
}
