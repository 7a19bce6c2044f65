/*
 * Starts the app's launcher activity under Robolectric and prints a text picture of its screen. It
 * then replays the taps named in the taps system property, printing after each one what was
 * tapped, the URI of any started activity, any new toast and the new screen. GameActivityTest
 * shares its package-private helpers launcherIntent, start, screen and tap. tap idles the main
 * looper, so answers posted to handlers arrive before the screen is read.
 */
package com.mellario.david.fortconquer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the game as Android does, from the manifest's launcher entry, and prints its screen.
 * mvn -q test -Dtest=Launch -Dtaps="Shop;1000 coins;Back" then taps, in turn, the buttons whose text begins so
 * (Back is the device's back key).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		Activity game = start(launcherIntent());
		System.out.print(screen(game));
		// With no property set, the default "" splits into one empty string, which the next check
		// skips; "Shop;;Back" likewise skips its empty middle entry.
		for (String text : System.getProperty("taps", "").split(";")) {
			if (text.isEmpty()) {
				continue;
			}
			// Counting first means only a toast shown by this tap gets printed.
			int toasts = ShadowToast.shownToastCount();
			if (text.equals("Back")) {
				game.onBackPressed();
			} else {
				tap(game, text);
			}
			System.out.println("> tapped " + text + (game.isFinishing() ? ", the game finishes" : ""));
			// Takes the next started intent off Robolectric's queue; it is null when this tap
			// started nothing.
			Intent opened = shadowOf(game).getNextStartedActivity();
			if (opened != null) {
				System.out.println("> opens " + opened.getData());
			}
			if (ShadowToast.shownToastCount() > toasts) {
				System.out.println("> toast " + ShadowToast.getTextOfLatestToast());
			}
			System.out.print(screen(game));
		}
	}

	static Intent launcherIntent() {
		Context context = RuntimeEnvironment.getApplication();
		// Resolves the launcher entry declared in the manifest, the activity Android itself would
		// start.
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	static Activity start(Intent intent) throws ClassNotFoundException {
		// asSubclass throws ClassCastException if the launcher component is not an Activity.
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** what the screen shows, a line a view: texts, [buttons], (images), then a dialog on top */
	static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder("== " + activity.getTitle() + " ==\n");
		describe(activity.findViewById(android.R.id.content), sb);
		// Only the latest dialog is looked at, and it is left out once dismissed.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			sb.append("-- dialog --\n");
			describe(dialog.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	/** clicks the button whose text begins with text, and lets the answers arrive */
	static void tap(Activity activity, String text) {
		// Searches the activity's own window only; a dialog's buttons sit in the dialog's own
		// window and are not reached.
		Button button = find(activity.getWindow().getDecorView(), text);
		if (button == null) {
			throw new AssertionError("no button " + text + " on\n" + screen(activity));
		}
		button.performClick();
		// Runs the messages posted during the click, such as the payment answer, before the caller
		// reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void describe(View view, StringBuilder sb) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Button is tested before TextView because a Button is a TextView; an empty TextView, or
		// an ImageView with no drawable, prints nothing.
		if (view instanceof Button) {
			sb.append('[').append(((Button) view).getText()).append("]\n");
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
			ImageView image = (ImageView) view;
			sb.append("(image ").append(image.getDrawable().getIntrinsicWidth()).append('x')
					.append(image.getDrawable().getIntrinsicHeight()).append(")\n");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				describe(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	private static Button find(View view, String text) {
		// Prefix match, with the first hit in depth-first order winning: "1000 coins" finds "1000
		// coins + 200 bonus  ¥ 4.00".
		if (view instanceof Button && ((Button) view).getText().toString().startsWith(text)) {
			return (Button) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button button = find(((ViewGroup) view).getChildAt(i), text);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}
}
