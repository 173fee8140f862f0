/*
 * Drives a prompt that asks the user either to share the app with friends or to rate it.
 * updateCounter runs per launch: it reads a run counter, a stored day and a don't-show flag from
 * the default shared preferences, and sets two static flags. showIfDue then requests dialog 44
 * once while the due flag is set, and createDialog builds an AlertDialog whose message depends on
 * showFriendsMessage. Every button finishes the activity. Sharing, rating or refusing stores
 * dont_show_thanks, and from then on updateCounter stops counting.
 */
package ru.dalvalia.android.utils.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import java.util.Calendar;

import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.SystemUtils;

public class ThanksDialog
{
	/**
	 * Set by updateCounter once the run count read from preferences is above 3, and cleared by
	 * showIfDue, so each updateCounter call leads to at most one dialog request.
	 */
	private static boolean thanksShown = false;
	/**
	 * True selects the share message and false the rating message; updateCounter derives it from
	 * the parity of the stored day.
	 */
	private static boolean showFriendsMessage = true;

	/**
	 * The share intent carries a subject and a store link. The prompt is marked as done even when
	 * starting the chooser throws, because the exception is logged and execution continues.
	 */
	public static void shareApp(final Activity activity)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.msg_thanks_email_1));
			// A hash of the package name picks which of the two store links goes into the shared
			// text.
			if (activity.getPackageName().hashCode() != 1577592006)
			{
				intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.msg_thanks_email_2) + " https://market.android.com/details?id=ru.dalvalia.android.collage");
			}
			else
				intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.msg_thanks_email_2) + " https://market.android.com/details?id=ru.dalvalia.android.collagefree");
			activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
		}
		catch (Throwable e)
		{
			DebugLog.logError(e);
		}
		markDontShow(activity);
	}

	/**
	 * Returns null for a null activity. Both variants are non-cancelable, so the user must pick a
	 * button. The neutral button only finishes the activity and leaves the prompt eligible on
	 * later launches.
	 */
	public static Dialog createDialog(final Activity activity)
	{
		AlertDialog dialog = null;
		if (activity != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.app_name);
			OnClickListener listenerLetter = new OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					activity.finish();
				}
			};
			OnClickListener listenerCancel = new OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					markDontShow(activity);
					activity.finish();
				}
			};
			if (showFriendsMessage)
			{
				OnClickListener listenerFriends = new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						shareApp(activity);
						activity.finish();
					}
				};
				builder.setCancelable(false);
				builder.setMessage(R.string.msg_thanks_friends);
				builder.setPositiveButton(R.string.label_thanks_yes, listenerFriends);
				builder.setNeutralButton(R.string.label_thanks_no, listenerLetter);
				builder.setNegativeButton(R.string.label_thanks_dont, listenerCancel);
			}
			else
			{
				OnClickListener listenerRating = new OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						SystemUtils.openUrl(activity, "market://details?id=ru.dalvalia.android.collagefree");
						markDontShow(activity);
						activity.finish();
					}
				};
				builder.setCancelable(false);
				builder.setMessage(R.string.msg_thanks_rating);
				builder.setPositiveButton(R.string.label_thanks_yes, listenerRating);
				builder.setNeutralButton(R.string.label_thanks_no, listenerLetter);
				builder.setNegativeButton(R.string.label_thanks_dont, listenerCancel);
			}
			dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * Writes dont_show_thanks=true synchronously with commit; any exception is logged and
	 * swallowed.
	 */
	private static void markDontShow(Context context)
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			if (prefs != null)
			{
				Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putBoolean("dont_show_thanks", true);
					editor.commit();
				}
			}
		}
		catch (Throwable e)
		{
			DebugLog.logError(e);
		}
	}

	/**
	 * Example: if the stored thanks_run is 3 and no flag is set, 4 is written back and runNumber 3
	 * leaves thanksShown false; on the next launch runNumber is 4, which sets it true. Once
	 * dont_show_thanks is stored, runNumber is forced to 0 and nothing is written.
	 */
	public static void updateCounter(Activity activity)
	{
		if (activity != null)
		{
			boolean run = false;
			Calendar calendar = Calendar.getInstance();
			int runNumber = 1, dayCurrent = calendar.get(Calendar.DATE), dayPrev = dayCurrent;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			if (prefs != null)
			{
				// On first run thanks_day is absent, so today's day of the month is used. It is
				// written back unchanged below, so that first day is kept for all later runs.
				dayPrev = prefs.getInt("thanks_day", dayPrev);
				runNumber = prefs.getInt("thanks_run", 1);
				run = prefs.getBoolean("dont_show_thanks", false);
				if (!run)
				{
					Editor editor = prefs.edit();
					if (editor != null)
					{
						editor.putInt("thanks_day", dayPrev);
						editor.putInt("thanks_run", runNumber + 1);
						editor.commit();
					}
				}
				else
					runNumber = 0;
			}
			thanksShown = runNumber > 3;
			// An even stored day of the month selects the share message; for example, day 14 gives
			// true and day 15 gives false.
			showFriendsMessage = (dayPrev % 2) == 0;
		}
	}

	/**
	 * Returns true only when it requested the dialog. The flag is cleared first, so a second call
	 * in the same run shows nothing.
	 */
	public static boolean showIfDue(Activity activity)
	{
		boolean shown = false;
		if (thanksShown && (activity != null))
		{
			thanksShown = false;
			activity.showDialog(44);
			shown = true;
		}
		return shown;
	}
}
