/*
 * Defines a Binder interface that sends a byte array across processes and gets a byte array back.
 * Stub is the receiving side: subclasses implement processBytes, and onTransact routes transaction
 * code 1 into it. asInterface returns the local object when caller and service share a process,
 * otherwise a Proxy that parcels the bytes and transacts.
 */
package com.evrivel.unreal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IOBinder extends IInterface {

	public byte[] processBytes(byte[] buffer) throws RemoteException;

	public static abstract class Stub extends Binder implements IOBinder
	{
		public Stub()
		{
			this.attachInterface(this, "com.evrivel.unreal.IOBinder");
		}

		public static IOBinder asInterface(IBinder obj)
		{
			if(obj == null)
			{
				return null;
			}
			IInterface iin = obj.queryLocalInterface("com.evrivel.unreal.IOBinder");
			// A local hit lets calls skip parceling entirely.
			if(iin != null && iin instanceof IOBinder)
			{
				return((IOBinder)iin);
			}
			return new IOBinder.Stub.Proxy(obj);
		}

		public IBinder asBinder()
		{
			return(this);
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			// Only user transaction codes carry the interface token the Proxy writes, so only
			// those are checked.
			if(code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION)
			{
				data.enforceInterface("com.evrivel.unreal.IOBinder");
			}
			if(code == IBinder.INTERFACE_TRANSACTION)
			{
				reply.writeString("com.evrivel.unreal.IOBinder");
				return(true);
			}

			switch(code)
			{
			case IBinder.FIRST_CALL_TRANSACTION:
			{
				byte[] result = this.processBytes(data.createByteArray());
				reply.writeNoException();
				reply.writeByteArray(result);
				return(true);
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IOBinder {

			private IBinder remote;
			Proxy(IBinder iBinder) {
				this.remote = iBinder;
			}

			public byte[] processBytes(byte[] buffer) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken("com.evrivel.unreal.IOBinder");
					data.writeByteArray(buffer);
					// The code must match the case in onTransact; flags 0 makes the call wait for
					// the reply.
					this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
					// Rethrows any exception the remote side recorded before reading the byte
					// array.
					reply.readException();
					return reply.createByteArray();
				} finally {
					reply.recycle();
					data.recycle();
				}

			}

			public IBinder asBinder() {
				return remote;
			}
		}
	}

}
