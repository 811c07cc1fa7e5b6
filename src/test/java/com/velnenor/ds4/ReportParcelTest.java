/*
 * Checks that MotionReport and TouchReport read their fields from a Parcel in a set order and
 * write them back so their CREATOR can read them again. Each test fills a Parcel with counting
 * values and rewinds it. It then reads a report, writes that report to a second Parcel, reads it
 * again, and compares fields and timestamps. Robolectric supplies Parcel off-device.
 */
package com.velnenor.ds4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportParcelTest {

	/**
	 * Reads start at the current data position, which sits after the last write, so resetting to 0
	 * lets CREATOR see the first value.
	 */
	private static Parcel rewound(Parcel p) {
		p.setDataPosition(0);
		return p;
	}

	private static float[] values(MotionReport m) {
		return new float[] {m.orientation.x, m.orientation.y, m.orientation.z, m.orientation.w,
				m.acceleration.x, m.acceleration.y, m.acceleration.z,
				m.angularVelocity.x, m.angularVelocity.y, m.angularVelocity.z};
	}

	private static int[] values(TouchReport t) {
		return new int[] {t.contactCount, t.touchPoint1.id, t.touchPoint1.x, t.touchPoint1.y,
				t.touchPoint2.id, t.touchPoint2.x, t.touchPoint2.y};
	}

	@Test
	public void motionReportGoesThroughAParcelAndBack() {
		Parcel in = Parcel.obtain();
		// Values 1 to 10 mark each float's slot, and 11 the trailing timestamp.
		for (int i = 1; i <= 10; i++) in.writeFloat(i);
		in.writeLong(11L);
		MotionReport read = MotionReport.CREATOR.createFromParcel(rewound(in));
		// The parcel holds the orientation's w first.
		assertArrayEquals(new float[] {2, 3, 4, 1, 5, 6, 7, 8, 9, 10}, values(read), 0f);
		assertEquals(11L, read.timestamp);

		Parcel out = Parcel.obtain();
		read.writeToParcel(out, 0);
		MotionReport back = MotionReport.CREATOR.createFromParcel(rewound(out));
		// A tolerance of 0 means the floats must match exactly after the second round trip.
		assertArrayEquals(values(read), values(back), 0f);
		assertEquals(11L, back.timestamp);
	}

	@Test
	public void touchReportGoesThroughAParcelAndBack() {
		Parcel in = Parcel.obtain();
		// Here the read order equals the write order: contactCount first, then id, x and y of each
		// point.
		for (int i = 1; i <= 7; i++) in.writeInt(i);
		in.writeLong(8L);
		TouchReport read = TouchReport.CREATOR.createFromParcel(rewound(in));
		assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7}, values(read));
		assertEquals(8L, read.timestamp);

		Parcel out = Parcel.obtain();
		read.writeToParcel(out, 0);
		TouchReport back = TouchReport.CREATOR.createFromParcel(rewound(out));
		assertArrayEquals(values(read), values(back));
		assertEquals(8L, back.timestamp);
	}
}
