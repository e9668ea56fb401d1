/*
 * Implements KDCConnection by forwarding calls to a bound remote IEzVSPService and relaying its
 * callbacks to the SDK listeners. setService registers one callback object with the service.
 * Connection-state events are posted to one handler thread. Received data is posted to a second
 * thread, and the binder thread waits until the listener has run. When no service is set, most
 * calls return false, null or nothing, and RemoteExceptions are only printed. release() clears the
 * service and both queues, stops both threads and wakes any binder thread still waiting.
 */
package pelvatia.kdc.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class KDCServiceConnection implements KDCConnection {
   private static final String TAG = "KDCServiceConn";

   private final static String VSP_NOTIFY_THREAD_NAME = "VspNotifyThread";
   private final static String VSP_STATE_THREAD_NAME = "VspStateThread";

   private KDCConnectionObserver.ConnectionStateListenerEx _stateListenerEx;
   private KDCConnectionObserver.HandleDataListener _dataListener;

   private HandlerThread _dataHandlerThread;
   private HandlerThread _connHandlerThread;

   private Handler _dataHandler;
   private Handler _connHandler;

   private IEzVSPService _service;
   private IEzVSPCallback _callback;

   /**
    * Guards the hand-off of received data. The binder thread holds it while posting and then waits
    * on _handledCond. The data thread takes it to run the listener and signal.
    */
   private final ReentrantLock _lock = new ReentrantLock();
   private final Condition _handledCond = _lock.newCondition();

   /**
    * Checked on the handler thread when each event runs, so disabling drops events that are
    * already queued as well as new ones.
    */
   private boolean _isConnectionListenerEnabled = true;
   private boolean _isDataListenerEnabled = true;

   KDCServiceConnection(KDCConnectionObserver.ConnectionStateListenerEx connectionStateListenerEx,
                        KDCConnectionObserver.HandleDataListener dataListener, boolean startEx) {
      _stateListenerEx = connectionStateListenerEx;
      _dataListener = dataListener;

      _connHandlerThread = new HandlerThread(VSP_STATE_THREAD_NAME);
      _dataHandlerThread = new HandlerThread(VSP_NOTIFY_THREAD_NAME);

      _connHandlerThread.start();
      _dataHandlerThread.start();

      _connHandler = new Handler( _connHandlerThread.getLooper() );
      _dataHandler = new Handler( _dataHandlerThread.getLooper() );

      // One callback instance is created per connection; it is the object registered and
      // unregistered in setService.
      _callback = new IEzVSPCallback.Stub() {
         @Override
         public void onConnectionChangedEx(final KDCDevice device, final int state) throws RemoteException {
            // State changes are handled on the state thread, and the binder call returns without
            // waiting for them.
            _connHandler.post(new Runnable() {
               @Override
               public void run() {
                  if(_stateListenerEx != null && _isConnectionListenerEnabled) {
                     _stateListenerEx.onConnectionChangedEx(device, state);
                  }
               }
            });
         }

         @Override
         public void onHandleReceivedData(final byte[] data, final int length) throws RemoteException {
            if(LogUtils.isDebugCategoryEnabled(KDCConstants.DebugCategory.KDC_SERVICE)) {
               for(int i=0;i<length;i++) {
                  Log.d(TAG, String.format(Locale.US, "onHandleReceivedData : [%d][%d:0x%x]", i, data[i], data[i]));
               }
            }

            // Holding the lock before posting stops the data thread from signalling before this
            // thread is in await(), because the runnable needs the same lock. await() releases the
            // lock while waiting.
            _lock.lock();
            try {
               // Hand the data to the notify thread and wait until it has been handled.
               boolean rc = _dataHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     _lock.lock();
                     try {
                        if (_dataListener != null && _isDataListenerEnabled) {
                           _dataListener.onHandleReceivedData(data, length);
                        }
                        // Signals even when the listener is null or disabled, so the waiting
                        // binder thread is still released.
                        _handledCond.signalAll();
                     } finally {
                        _lock.unlock();
                     }
                  }
               });

               // post returns false once the data thread's looper has quit. Then nothing would
               // signal, so the wait is skipped.
               if (rc) {
                  _handledCond.await();
               }
            } catch (InterruptedException e) {
               e.printStackTrace();
            } finally {
               _lock.unlock();
            }
         }
      };
   }

   @Override
   public void setService(String packageName, IBinder service) {
      // The old callback is unregistered only while the old binder is alive, since calling a dead
      // binder throws RemoteException.
      if (_service != null && _service.asBinder().isBinderAlive()) {
         try {
            _service.unregisterCallback(_callback);
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }

      // A non-null binder replaces the current service and registers the same callback under the
      // given package name.
      if (service != null) {
         _service = IEzVSPService.Stub.asInterface(service);
         try {
            _service.registerCallback(packageName, _callback);
         } catch ( RemoteException e) {
            e.printStackTrace();
         }
      } else {
         // Null means disconnect: queued state events are dropped and queued data runnables are
         // removed. The waiting binder thread, if any, is then woken under the lock, because the
         // runnable that would have signalled it was just discarded.
         LogUtils.LOGD(KDCConstants.DebugCategory.KDC_SERVICE, TAG, "setService with null");
         _service = null;

         if (_connHandler != null) {
            _connHandler.removeCallbacksAndMessages(null);
         }

         try {
            _lock.lock();
            if (_dataHandler != null) {
               _dataHandler.removeCallbacksAndMessages(null);
            }
            _handledCond.signalAll();
         } finally {
            _lock.unlock();
         }
      }
   }

   @Override
   public KDCDevice getDevice() {
      if (_service != null) {
         try {
            return _service.getDevice();
         }  catch ( RemoteException e) {
            e.printStackTrace();
         }
      }
      return null;
   }

   @Override
   public void start() {
      if (_service != null) {
         try {
            _service.start();
         } catch ( RemoteException e) {
            e.printStackTrace();
         }
      }
   }

   @Override
   public boolean connect(KDCDevice dev) {
      if (_service != null) {
         try {
            return _service.connect(dev);
         } catch ( RemoteException e) {
            e.printStackTrace();
         }
      }
      return false;
   }
   @Override
   public void stop(boolean releaseService) {
      if (_service != null) {
         try {
            _service.stop(releaseService);
         } catch ( RemoteException e) {
            e.printStackTrace();
         }
      }
   }
   @Override
   public boolean isConnected() {
      if (_service != null) {
         try {
            return _service.isConnected();
         }  catch ( RemoteException e) {
            e.printStackTrace();
         }
      }
      return false;
   }
   @Override
   public boolean isSecureSocket() {
      if (_service != null) {
         try {
            return _service.isSecureSocket();
         } catch ( RemoteException e) {
            e.printStackTrace();
         }
      }
      return false;
   }
   @Override
   public void enableSecureSocket(boolean enabled) {
      if (_service != null) {
         try {
            _service.enableSecureSocket(enabled);
         } catch ( RemoteException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * The service connection offers no scanning, so startScan reports false and stopScan does
    * nothing.
    */
   @Override
   public boolean startScan(KDCConnectionObserver.ScanListener listener) {
      return false;
   }
   @Override
   public void stopScan() {
   }
   /**
    * Defaults to appending EOT.
    */
   @Override
   public boolean writeCommand(byte[] data) throws RemoteException {
      return writeCommand(data, true);
   }
   /**
    * Unlike the other forwarding methods, this passes a RemoteException on to the caller. With no
    * service the result is false.
    */
   @Override
   public boolean writeCommand(byte[] data, boolean appendEOT) throws RemoteException {
      if (_service != null) {
         try {
            return _service.writeCommand(data, appendEOT);
         } catch ( RemoteException e) {
            throw e;
         }
      }
      return false;
   }
   @Override
   public void enableConnectionStateListener(boolean enable) {
      _isConnectionListenerEnabled = enable;
   }

   @Override
   public void enableHandleDataListener(boolean enable) {
      _isDataListenerEnabled = enable;
   }

   @Override
   public boolean isWakeupNeeded() {
      return true;
   }
   @Override
   public void setCachedKDCDeviceInfo(KDCDeviceInfo info) {
      if (_service != null) {
         try {
            _service.setCachedKDCDeviceInfo(info);
         } catch ( RemoteException e) {
            e.printStackTrace();
         }
      }
   }

   @Override
   public KDCDeviceInfo getCachedKDCDeviceInfo() {
      KDCDeviceInfo info = null;
      if (_service != null) {
         try {
            info = _service.getCachedKDCDeviceInfo();
         }  catch ( RemoteException e) {
            e.printStackTrace();
         }
      }
      return info;
   }


   /**
    * setService(null, null) runs first, so the callback is unregistered and pending work is
    * cleared before the threads quit. The data side is cleared under the lock and ends with
    * signalAll, so a binder thread blocked in onHandleReceivedData returns instead of waiting on a
    * thread that has quit.
    */
   @Override
   public void release() {
      LogUtils.LOGD(KDCConstants.DebugCategory.KDC_SERVICE, TAG, "release");
      setService(null, null);
      // With the data listener cleared, any data runnable that still runs only signals.
      _dataListener = null;

      if (_connHandler != null) {
         _connHandler.removeCallbacksAndMessages(null);
      }

      if (_connHandlerThread != null) {
         if (_connHandlerThread.isAlive()) {
            _connHandlerThread.interrupt();
            _connHandlerThread.quit();
         }
      }

      _lock.lock();
      try {
         if (_dataHandler != null) {
            _dataHandler.removeCallbacksAndMessages(null);
         }

         if (_dataHandlerThread != null) {
            if (_dataHandlerThread.isAlive()) {
               _dataHandlerThread.interrupt();
               _dataHandlerThread.quit();
            }
         }
         _handledCond.signalAll();
      } finally {
         _lock.unlock();
      }
   }
}
