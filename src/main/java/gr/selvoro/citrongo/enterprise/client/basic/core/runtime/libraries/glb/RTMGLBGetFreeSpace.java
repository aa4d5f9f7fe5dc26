/*
 * Reports the free space of the storage picked by a numeric argument, as a human-readable string
 * ending in " available". A value of 1 measures the application's data directory and 2 the
 * external storage root. Any other number returns an empty string.
 */
package gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.glb;

import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import gr.selvoro.citrongo.enterprise.client.basic.GlobalApplicationContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.interpreter.ShadowParameters;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.DynamicLibraryDispatcher;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethod;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodExecutionException;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.libraries.RunTimeMethodParameter;
import gr.selvoro.citrongo.enterprise.client.basic.core.runtime.vm.VirtualMachineExecutionContext;
import gr.selvoro.citrongo.enterprise.client.basic.core.system.FileSystemLocations;

import java.util.ArrayList;

/**
 * Returns the available free space per chosen storage.
 *
 */
public class RTMGLBGetFreeSpace implements RunTimeMethod {

    /**
     * Check how much free space is available at the passed filesystem path.
     *
     * @param path the path on the filesystem
     */
    private String getStorageUsage(String path) {

        // StatFs reads the filesystem that holds the path, and it fails if the path cannot be
        // examined.
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        // Both values are long, so their product is computed in 64 bits. For example, 4096-byte
        // blocks times 500000 available blocks gives 2048000000 bytes without overflow.
        long availableBlocks = stat.getAvailableBlocks();

        // Format the size.
        String availableSpace = Formatter.formatFileSize(GlobalApplicationContext.getGlobalApplicationContext(), availableBlocks * blockSize);

        // For example, if formatFileSize renders the size as "1.9 GB", the result is "1.9 GB
        // available".
        return String.format("%s available", availableSpace);
    }

    @Override
    public Object withParams(VirtualMachineExecutionContext vm, DynamicLibraryDispatcher dynamicLibraryDispatcher, ArrayList<RunTimeMethodParameter> params, ShadowParameters shadowParameters) throws RunTimeMethodExecutionException {

        // A null or empty argument list is rejected. Arguments after the first are ignored.
        if (params == null || params.size() == 0) {
            throw new RunTimeMethodExecutionException("Application page contains an error - RTM::glb:getFreeSpace() expects 1 parameters (the target storage)");
        }

        String targetStorage = (String) params.get(0).getValue(vm);

        // A non-numeric argument makes parseInt throw NumberFormatException, which is not caught
        // here.
        int storage = Integer.parseInt(targetStorage);

        String usage = "";

        if (storage == 1) { // ammount of free space in the private storage
            usage = getStorageUsage(FileSystemLocations.getStoreDataDirPath());
        } else if (storage == 2) { // ammount of free space in the SDCARD
            usage = getStorageUsage(Environment.getExternalStorageDirectory().getPath());
        }

        return usage;
    }
}
