/*
 * Runs a started, non-bindable service whose work is to create and initialise a RemoteInitializer
 * once. It does this only if it wins an exclusive lock on a file in the app's files directory.
 * onStartCommand tries to get the lock through Lock.acquire while the static serviceLock is null.
 * A failed attempt leaves the field null, so a later start command tries again. Lock opens the
 * file, calls tryLock, and on failure releases every handle it opened before returning null.
 */
package com.mivaria.operate.im.port.control.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.mivaria.operate.im.port.model.provider.ImProvider;
import com.mivaria.operate.im.port.model.remote.RemoteInitializer;
import com.mivaria.operate.support.AlLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * 連線服務.
 * 以檔案鎖確保只有取得鎖的實例會初始化 {@link RemoteInitializer}.
 */
public class DeliverService extends Service {

    /**
     * Shared by every instance in the process; it is non-null only after a successful acquire.
     */
    public static Lock serviceLock;
    /**
     * Created at most once per process, and only after this process holds the file lock.
     */
    public static RemoteInitializer remoteInitializer;

    public DeliverService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }

    public final void init() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If getApplication() is null, the context set by ImProvider is used instead.
        Context context = getApplication() == null ? ImProvider.getContext() : getApplication();
        if (serviceLock == null) {
            serviceLock = Lock.acquire(context);

            boolean hasLock = serviceLock != null;
            AlLog.wtf("locked:%b", hasLock);
            // The null check keeps init from running twice in one process.
            if (hasLock && remoteInitializer == null) {
                remoteInitializer = new RemoteInitializer();
                remoteInitializer.init(context);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // then tries the lock again.
        return START_STICKY;
    }

    /**
     * 服務鎖.
     */
    public static class Lock {

        public FileOutputStream stream;
        public FileChannel channel;
        public FileLock fileLock;

        /**
         * Never throws IOException. On failure the handles opened so far stay in the fields and
         * the rest stay null. tryLock returns null when another process holds the lock, so
         * isLocked reports false.
         */
        public Lock(Context context) {
            File f = getLockFile(context);
            try {
                stream = new FileOutputStream(f);
                channel = stream.getChannel();
                fileLock = channel.tryLock();
            } catch (IOException ex) {
                AlLog.wtf("try lock service lock file failed: %s, %s", f.getAbsolutePath(), ex.getMessage());
            }
        }

        /**
         * The file is files/operate_imm/deliver_service.lock. A failed mkdirs is only logged, and
         * opening the stream then fails inside the constructor's catch.
         */
        public static File getLockFile(Context context) {
            File path = new File(context.getFilesDir(), "operate_imm");
            if (!path.exists()) {
                boolean made = path.mkdirs();
                AlLog.v("mkdir '%s' success? %s", path.getAbsolutePath(), made);
            }

            return new File(path, "deliver_service.lock");
        }

        /**
         * 嘗試取得鎖, 取不到時釋放資源並回傳 null.
         */
        public static Lock acquire(Context ctx) {
            // A lock that was not obtained is released at once, so no stream or channel stays
            // open.
            Lock lock = new Lock(ctx);
            if (!lock.isLocked()) {
                lock.release();
                return null;
            }

            return lock;
        }

        /**
         * Frees the lock, then the channel, then the stream, nulling each one so repeated calls do
         * nothing. Close errors are printed and ignored.
         */
        public synchronized void release() {
            if (fileLock != null) {
                try {
                    fileLock.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                fileLock = null;
            }

            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                channel = null;
            }

            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                stream = null;
            }
        }

        public synchronized boolean isLocked() {
            // isValid turns false once the lock is released or its channel is closed.
            return fileLock != null && fileLock.isValid();
        }
    }
}
