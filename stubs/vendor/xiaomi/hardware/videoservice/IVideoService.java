/*
 * Stand-in for the vendor video service HAL (a device service). No such service runs off the
 * device: asInterface gives null for a missing binder, and a binder that is not this interface's
 * gives null too, so CodecController takes its "no service" path.
 */
package vendor.xiaomi.hardware.videoservice;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import vendor.xiaomi.hardware.videoservice.resourcemanager.IVideoServiceCodecResourceListener;

public interface IVideoService extends IInterface {
    String DESCRIPTOR = "vendor.xiaomi.hardware.videoservice.IVideoService";

    void registerCodecResourceListener(Parcel[] clientInfo, int[] types,
            IVideoServiceCodecResourceListener listener) throws RemoteException;

    void unRegisterCodecResourceListener(Parcel[] clientInfo) throws RemoteException;

    int canStartVideoCodec(Parcel[] in, Parcel[] out) throws RemoteException;

    abstract class Stub extends android.os.Binder implements IVideoService {
        public static IVideoService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IVideoService ? (IVideoService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
