package com.cyreno.djremix.karnasusayang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The screen Audio462597 as a person uses it. */
@RunWith(RobolectricTestRunner.class)
public class Audio462597Test {
	private ServiceHost host;
	private ActivityController<Audio462597> controller;
	private Audio462597 screen;

	@Before
	public void start() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		host = new ServiceHost();
		controller = Robolectric.buildActivity(Audio462597.class).setup();
		screen = controller.get();
		host.settle();
	}

	private View row(int index) {
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 2000);
		return rows.findViewHolderForAdapterPosition(index).itemView;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void startsWithTitleAndTheRowsOfItsArrays() {
		assertEquals("DJ Remix Hits", screen.getSupportActionBar().getTitle());
		String[] titles = screen.getResources().getStringArray(R.array.Audio462597_track_titles);
		assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertEquals(titles[1], ((TextView) row(1).findViewById(R.id.title_text)).getText().toString());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatToggleShowTheirStateAndKeepIt() {
		ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		ColorFilter shuffleOff = shuffle.getColorFilter();
		shuffle.performClick();
		repeat.performClick();
		assertNotEquals(shuffleOff, shuffle.getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		controller.pause().stop().destroy();
		screen = Robolectric.buildActivity(Audio462597.class).setup().get();
		host.settle();
		shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
		repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);
		assertNotEquals(shuffleOff, shuffle.getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		repeat.performClick();
		repeat.performClick();
		assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void shareSendsTheCurrentTrack() {
		row(0).performClick();
		host.settle();
		shadowOf(screen).clickMenuItem(R.id.share);
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Karna Su Sayang (Hits Mix)", sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
