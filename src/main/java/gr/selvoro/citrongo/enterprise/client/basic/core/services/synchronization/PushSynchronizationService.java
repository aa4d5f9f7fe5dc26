/*
 * Keeps the push synchronization channel running while the service exists, and reacts to
 * broadcasts that restart or shut it down. Unless the build is standalone, onCreate registers one
 * receiver for three actions. It then either asks the VM UI thread to wipe data, when the
 * application policy requires it, or starts fetching push data. The receiver dispatches to
 * restart, shutDownPushOnly or shutDownEverything. onDestroy sets _serviceIsStopping before
 * tearing down so the receiver and restart ignore later requests.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.services.synchronization;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import gr.selvoro.citrongo.enterprise.client.basic.CompilationConfiguration;
import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.R;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.content.providers.PushDataProvider;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachine;
import gr.selvoro.citrongo.enterprise.client.basic.core.security.policies.SecurityPolicyManager;

import timber.log.Timber;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;

public class PushSynchronizationService extends Service {

    /**
     * Static, so clearing it for a standalone build affects every later instance in the process,
     * and nothing here sets it back to true. onDestroy also checks it, so teardown is skipped when
     * onCreate did no setup.
     */
    public static boolean ENABLE_PUSH_SERVICE = true;
    private final IBinder _serviceBinder = new PushSynchronizationServiceBinder();
    private BroadcastReceiver _receiver;
    /**
     * Non-null while a restart cycle is pending or running; restart uses it to refuse a second
     * cycle.
     */
    private Thread _pushChannelRestartThread;
    /**
     * Set in onDestroy; once true, broadcasts and restart requests are ignored.
     */
    private boolean _serviceIsStopping;

    @Override
    public IBinder onBind(Intent intent) {
        return _serviceBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (CompilationConfiguration.getInstance().isStandalone()) {
            ENABLE_PUSH_SERVICE = false;
        }

        if (ENABLE_PUSH_SERVICE) {
            _serviceIsStopping = false;
            //Register for restart and shutdown events
            if (_receiver == null) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(getString(R.string.intent_restart_push_channel));
                filter.addAction(getString(R.string.intent_shutdown_push_channel));
                filter.addAction(getString(R.string.intent_shutdown_everything));
                _receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (!_serviceIsStopping) {
                            if (getString(R.string.intent_restart_push_channel).equals(intent.getAction())) {
                                restart();
                            } else if (getString(R.string.intent_shutdown_push_channel).equals(intent.getAction())) {
                                shutDownPushOnly();
                            } else if (getString(R.string.intent_shutdown_everything).equals(intent.getAction())) {
                                shutDownEverything(false);
                            }
                        }
                    }
                };
                registerReceiver(_receiver, filter);
            }

            // Only one branch runs: a wipe request replaces the initial fetch.
            if (SecurityPolicyManager.getInstace().getApplicationPolicy().shouldDisableApplication()) {
                Timber.d("application policy says we need to erase app data due to inactivity");
                // WipeData asks the VM's UI thread handler to erase the application data
                VirtualMachine.getVMExecutionContext().getHandlerForUiThreadEvents().sendEmptyMessage(VirtualMachineExecutionContext.UIThreadHandledEvents.WipeData);
            } else {
                PushDataProvider.getInstance().fetchData(null, null, false);
            }
        }
    }

    private void shutDownPushOnly() {
        if (PushDataProvider.hasInstance())
            PushDataProvider.getInstance().shutDown();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (ENABLE_PUSH_SERVICE) {
            // The flag goes up before interrupting and unregistering, so a broadcast that arrives
            // mid-teardown does nothing.
            _serviceIsStopping = true;
            if (_pushChannelRestartThread != null)
                _pushChannelRestartThread.interrupt();
            if (_receiver != null)
                unregisterReceiver(_receiver);
            // Passes true so the VM terminates with restart, whereas the shutdown-everything
            // broadcast passes false.
            shutDownEverything(true);
        }
    }

    /**
     * Records the quit time, then stops the push provider and the VM application, each only if its
     * instance exists.
     */
    private void shutDownEverything(Boolean restart) {
        // Remember in the global app context that we were quitting...
        GlobalApplicationContext.setApplicationLastRunTimestamp(System.currentTimeMillis());
        if (PushDataProvider.hasInstance())
            PushDataProvider.getInstance().shutDown();
        if (VirtualMachine.hasInstance())
            VirtualMachine.getVMExecutionContext().terminateApplication(restart);
    }

    private void restart() {
        // A second request during a running cycle is dropped, not queued.
        if (!_serviceIsStopping && _pushChannelRestartThread == null) {
            _pushChannelRestartThread = new Thread() {
                @Override
                public void run() {
                    try {
                        // Interruption is polled between steps so onDestroy can cut the cycle
                        // short. An interrupt during a sleep lands in the catch block instead.
                        if (!isInterrupted()) {
                            Timber.d("forceStart()");
                            if (PushDataProvider.hasInstance())
                                PushDataProvider.getInstance().shutDown();
                            Timber.d("forceStart():stopped...waiting a bit...");

                            if (!isInterrupted()) {
                                Timber.d("forceStart():runs in thread :" + Thread.currentThread().getName());
                                // Each wait is 20 * 1000 = 20000 ms, so an uninterrupted cycle
                                // takes at least 40 seconds before the field is cleared.
                                Thread.sleep(20 * 1000);
                                if (!isInterrupted()) {
                                    Timber.d("forceStart():stopped...waiting a bit...and now starting");
                                    PushDataProvider.getInstance().fetchData(null, null, false);
                                    // If interrupted while fetching, the newly started channel is
                                    // shut down again.
                                    if (isInterrupted() && PushDataProvider.hasInstance())
                                        PushDataProvider.getInstance().shutDown();
                                    Timber.d("forceStart():started...waiting another bit...");
                                    Thread.sleep(20 * 1000);
                                    if (isInterrupted() && PushDataProvider.hasInstance())
                                        PushDataProvider.getInstance().shutDown();
                                    Timber.d("forceStart():started...waiting all I could...");
                                    // Clearing the field lets the next restart broadcast start a
                                    // new cycle.
                                    _pushChannelRestartThread = null; //Reset
                                }
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupted wait stops the channel rather than leaving it
                        // half-restarted.
                        if (PushDataProvider.hasInstance())
                            PushDataProvider.getInstance().shutDown();
                    }
                }
            };
            if (!_serviceIsStopping)
                _pushChannelRestartThread.start();
        }
    }

    /**
     * Lets a client bound in the same process reach the service instance directly.
     */
    public class PushSynchronizationServiceBinder extends Binder {
        public PushSynchronizationService getService() {
            return PushSynchronizationService.this;
        }
    }

}
