package com.mivorio.dev546104.app982002;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioItemTest {
	@Test
	public void parcelRoundTripKeepsEveryField() {
		AudioItem item = new AudioItem("https://example.com/a.mp3", "Title", "Description", AudioItem.Source.REMOTE);
		item.artist = "Artist";
		item.album = "Album";
		item.year = "1999";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(item, 0);
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		parcel.recycle();
		assertEquals(item.uri + item.title + item.description + item.artist + item.album + item.year,
				copy.uri + copy.title + copy.description + copy.artist + copy.album + copy.year);
		assertEquals(AudioItem.Source.REMOTE, copy.source);
	}
}
