/*
 * Exercises the IOBinder stub's two paths. When queryLocalInterface finds the local object,
 * asInterface returns the binder itself. Otherwise it wraps the binder in a proxy that sends
 * processBytes through transact. Reverser reverses its input, so {1, 2, 3} coming back as {3, 2,
 * 1} shows that the bytes make the round trip by either path.
 */
package com.evrivel.unreal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IOBinderTest {

	/**
	 * Reverses its input, so the reply shows that the call reached the real implementation.
	 */
	static class Reverser extends IOBinder.Stub {
		@Override
		public byte[] processBytes(byte[] in) {
			byte[] out = new byte[in.length];
			for (int i = 0; i < in.length; i++) out[i] = in[in.length - 1 - i];
			return out;
		}
	}

	@Test
	public void aLocalBinderIsCalledDirectly() throws Exception {
		Reverser local = new Reverser();
		IOBinder io = IOBinder.Stub.asInterface(local);
		assertSame(local, io);
		assertArrayEquals(new byte[] {3, 2, 1}, io.processBytes(new byte[] {1, 2, 3}));
		assertNull(IOBinder.Stub.asInterface(null));
	}

	@Test
	public void aBinderWithNoLocalInterfaceIsCalledThroughTheProxy() throws Exception {
		// Returning null from queryLocalInterface makes this in-process object look remote, so
		// asInterface has to build a proxy around it.
		Reverser remote = new Reverser() {
			@Override
			public IInterface queryLocalInterface(String descriptor) {
				return null;
			}
		};
		IOBinder io = IOBinder.Stub.asInterface(remote);
		assertNotSame(remote, io);
		assertSame(remote, io.asBinder());
		assertArrayEquals(new byte[] {3, 2, 1}, io.processBytes(new byte[] {1, 2, 3}));

		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		// The stub answers INTERFACE_TRANSACTION with its descriptor string.
		remote.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0);
		assertEquals("com.evrivel.unreal.IOBinder", reply.readString());
	}
}
