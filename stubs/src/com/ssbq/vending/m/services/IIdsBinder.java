package com.ssbq.vending.m.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Stand-in for the vending app's ids service interface (its AIDL): one call, getIds, answering
 * the ids as a JSON string.
 */
public interface IIdsBinder extends IInterface {

    String DESCRIPTOR = "com.ssbq.vending.m.services.IIdsBinder";

    String getIds() throws RemoteException;

    abstract class Stub extends Binder implements IIdsBinder {

        static final int TRANSACTION_GET_IDS = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IIdsBinder asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IIdsBinder) {
                return (IIdsBinder) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_GET_IDS) {
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                reply.writeString(getIds());
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        static class Proxy implements IIdsBinder {

            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getIds() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_GET_IDS, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
