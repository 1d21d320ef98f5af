/*
 * Defines a Binder callback with one call, onAnimationFinished, sent one-way so the caller never
 * waits for the receiver. The receiving side extends Stub and implements the call. The sending
 * side gets its object from asInterface, which returns the local Stub when the binder lives in the
 * same process and otherwise a Proxy that writes the interface token and transacts. Default is an
 * implementation that does nothing.
 */
package com.miui.miwallpaper;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteAnimationFinishedCallback extends IInterface {
    public static final String DESCRIPTOR = "com.miui.miwallpaper.IRemoteAnimationFinishedCallback";

    public static class Default implements IRemoteAnimationFinishedCallback {
        public IBinder asBinder() {
            return null;
        }

        @Override // com.miui.miwallpaper.IRemoteAnimationFinishedCallback
        public void onAnimationFinished() throws RemoteException {
        }
    }

    void onAnimationFinished() throws RemoteException;

    public static abstract class Stub extends Binder implements IRemoteAnimationFinishedCallback {
        /**
         * Equals IBinder.FIRST_CALL_TRANSACTION, so onTransact checks the interface token before
         * handling it.
         */
        static final int TRANSACTION_onAnimationFinished = 1;

        private static class Proxy implements IRemoteAnimationFinishedCallback {
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return IRemoteAnimationFinishedCallback.DESCRIPTOR;
            }

            @Override // com.miui.miwallpaper.IRemoteAnimationFinishedCallback
            public void onAnimationFinished() throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(IRemoteAnimationFinishedCallback.DESCRIPTOR);
                    // FLAG_ONEWAY with a null reply parcel means transact returns without waiting,
                    // and nothing thrown by the receiver reaches this caller.
                    this.mRemote.transact(TRANSACTION_onAnimationFinished, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, IRemoteAnimationFinishedCallback.DESCRIPTOR);
        }

        public static IRemoteAnimationFinishedCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface(IRemoteAnimationFinishedCallback.DESCRIPTOR);
            // A local object that does not implement this interface falls back to a Proxy around
            // the same binder.
            return (localInterface == null || !(localInterface instanceof IRemoteAnimationFinishedCallback)) ? new Proxy(iBinder) : (IRemoteAnimationFinishedCallback) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                // Rejects calls whose parcel does not start with this descriptor, which is the
                // token the Proxy writes first.
                data.enforceInterface(IRemoteAnimationFinishedCallback.DESCRIPTOR);
            }
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString(IRemoteAnimationFinishedCallback.DESCRIPTOR);
                return true;
            }
            if (code != TRANSACTION_onAnimationFinished) {
                // Codes other than the single method and the descriptor query go to Binder's
                // default handling.
                return super.onTransact(code, data, reply, flags);
            }
            onAnimationFinished();
            return true;
        }
    }
}
