/*
 * Stand-in for the vendor video service's codec-resource callback (a device HAL interface):
 * the app subclasses Stub; the versioned-interface methods stay abstract.
 */
package vendor.xiaomi.hardware.videoservice.resourcemanager;

import android.os.IInterface;
import android.os.RemoteException;

import vendor.xiaomi.hardware.videoservice.Parcel;

public interface IVideoServiceCodecResourceListener extends IInterface {
    void onClientRecycled(Parcel[] clientInfo) throws RemoteException;

    int getInterfaceVersion() throws RemoteException;

    String getInterfaceHash() throws RemoteException;

    abstract class Stub extends android.os.Binder implements IVideoServiceCodecResourceListener {
        @Override
        public android.os.IBinder asBinder() {
            return this;
        }
    }
}
