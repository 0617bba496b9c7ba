package com.renrodor.podcast;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start example (run explicitly, not a test): starts the app as the launcher does, with
 * AndroidSystem playing the system's part and the podcast host stand-in serving the feed, waits
 * until the list shows the feed's episodes and prints each row.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		AndroidSystem sys = AndroidSystem.start();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClass(RuntimeEnvironment.getApplication(), Podcast32965.class);
		Podcast32965 main = sys.launch(Podcast32965.class, launcher);
		RecyclerView list = main.findViewById(R.id.recycler);
		assertTrue("the list shows no episodes", sys.runUntil(
			() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 20000));

		// Lays the list out tall enough for every row.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		System.out.println("Episodes: " + list.getAdapter().getItemCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			List<String> texts = new ArrayList<>();
			collect(list.getChildAt(i), texts);
			System.out.println(String.join(" | ", texts));
		}
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
