/*
 * Stand-in for the device's file system calls that Robolectric's host lacks: opening a directory
 * (O_RDONLY) to fsync it, as the share spool does after each commit. Robolectric's ShadowLinux opens
 * files with RandomAccessFile, which cannot open a directory; here a directory gets a descriptor of
 * its own, and fsync and close on it have nothing left to do on the host's file system.
 */
package host;

import android.system.ErrnoException;

import java.io.File;
import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxDirectories extends ShadowLinux {
    @Override
    @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if (new File(path).isDirectory()) {
            // Directories get an unopened descriptor with flags and mode ignored, where Linux open
            // returns a valid one.
            return new FileDescriptor();
        }
        return super.open(path, flags, mode);
    }
}
