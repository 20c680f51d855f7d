/*
 * Lets a client call readFile and writeFile over Binder as if they were local. asInterface returns
 * the service's own object when it lives in the same process and wraps a remote binder in Proxy
 * otherwise. Proxy writes the interface token and arguments into a Parcel, transacts with a fixed
 * code, and reads back the result. Stub.onTransact reverses the same steps on the service side, so
 * both sides must agree on the descriptor, the codes and the field order.
 */
package com.meldara.code.dev;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the system NvRAMAgent service, in the shape aidl generates.
 */
public interface NvRAMAgent extends IInterface {

	byte[] readFile(int fileId) throws RemoteException;

	int writeFile(int fileId, byte[] buff) throws RemoteException;

	abstract class Stub extends Binder implements NvRAMAgent {
		/**
		 * Written by Proxy and checked by enforceInterface, so a caller using another descriptor
		 * is rejected.
		 */
		private static final String DESCRIPTOR = "NvRAMAgent";
		/**
		 * The codes are positions counted from FIRST_CALL_TRANSACTION, and client and service must
		 * number them alike.
		 */
		static final int TRANSACTION_readFile = IBinder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_writeFile = IBinder.FIRST_CALL_TRANSACTION + 1;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder returns null. A same-process service is returned directly, with no Parcel
		 * round trip.
		 */
		public static NvRAMAgent asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof NvRAMAgent) {
				return (NvRAMAgent) iin;
			}
			return new Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case TRANSACTION_readFile: {
					data.enforceInterface(DESCRIPTOR);
					byte[] result = readFile(data.readInt());
					reply.writeNoException();
					// A null array is written with a length of -1, and createByteArray on the
					// client side turns it back into null.
					reply.writeByteArray(result);
					return true;
				}
				case TRANSACTION_writeFile: {
					data.enforceInterface(DESCRIPTOR);
					// The id is read before the array because Proxy.writeFile writes them in that
					// order.
					int fileId = data.readInt();
					int result = writeFile(fileId, data.createByteArray());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements NvRAMAgent {
			private final IBinder remote;

			Proxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return remote;
			}

			@Override
			public byte[] readFile(int fileId) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				// Both parcels are recycled in finally, even when transact or readException
				// throws.
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(fileId);
					remote.transact(TRANSACTION_readFile, data, reply, 0);
					// Rethrows an exception written by the service; writeNoException on the
					// service side lets the result be read.
					reply.readException();
					return reply.createByteArray();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public int writeFile(int fileId, byte[] buff) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(fileId);
					data.writeByteArray(buff);
					remote.transact(TRANSACTION_writeFile, data, reply, 0);
					reply.readException();
					return reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
