// Stand-in for the Azure Mobile Engagement SDK's AIDL interface IEngagementService (not served):
// the calls EngagementBinder implements, and a Stub that hands the binder out in the same process.
package com.microsoft.azure.engagement;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IEngagementService extends IInterface {

    void startActivity(String name, Bundle extras) throws RemoteException;

    void endActivity() throws RemoteException;

    void startJob(String name, Bundle extras) throws RemoteException;

    void endJob(String name) throws RemoteException;

    void sendEvent(String name, Bundle extras) throws RemoteException;

    void sendSessionEvent(String name, Bundle extras) throws RemoteException;

    void sendJobEvent(String name, String jobName, Bundle extras) throws RemoteException;

    void sendError(String name, Bundle extras) throws RemoteException;

    void sendSessionError(String name, Bundle extras) throws RemoteException;

    void sendJobError(String name, String jobName, Bundle extras) throws RemoteException;

    String getDeviceId() throws RemoteException;

    void sendAppInfo(Bundle extras) throws RemoteException;

    void sendReachFeedback(String kind, String contentId, String status, Bundle extras) throws RemoteException;

    void init(EngagementConfiguration configuration) throws RemoteException;

    void registerNativePush(EngagementNativePushToken token) throws RemoteException;

    void getMessage(String id) throws RemoteException;

    /**
     * Local binder side. Only same-process binding is supported: asInterface returns the
     * service's own object, and null for a binder from another process.
     */
    abstract class Stub extends Binder implements IEngagementService {

        private static final String DESCRIPTOR = "com.microsoft.azure.engagement.IEngagementService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IEngagementService asInterface(IBinder binder) {
            return binder == null ? null : (IEngagementService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
