/*
 * Resumable single-file HTTP downloads for Android, run on a TaskExecutor chosen by request key.
 * start() queues a task that first accepts an existing target file that passes the size and MD5
 * checks. Otherwise it makes up to three attempts, checking connectivity and the Wi-Fi-only rule
 * before each call to transfer(). transfer() appends the response body to a path + ".tp" file from
 * that file's current length using a Range header, verifies the result and renames it onto the
 * target. Pause and cancel go through the returned Control, whose flags the worker polls between
 * attempts and between reads, and results reach DownloadCallback and StatusListener through
 * ThreadUtils posts.
 */
package com.weltaren.resumer.sdk.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.weltaren.resumer.sdk.concurrent.TaskExecutor;
import com.weltaren.resumer.sdk.concurrent.ThreadUtils;
import com.weltaren.resumer.sdk.util.FileUtils;
import com.weltaren.resumer.sdk.util.NetworkUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * What happened:
 * 1.下载文件校验若是同名文件存在且大小MD5一致，判定为下载成功，回调成功;
 * 2.Filter 网络或者wifi; 网络错误回调错误;
 * 3.下载内容写入临时缓存文件（.tp），从已有长度处续传;
 * 4.(网络/超时)错误情况下，重试下载(最多3次);
 * after this situation:
 * 1.暂停下载，回调暂停;
 * 2.取消下载;
 * 3.计算MD5匹配，回调成功;
 * 4.重命名文件名，下次直接命中同名文件，即认为下载成功，回调成功;
 */
@SuppressWarnings("WeakerAccess")
public final class Downloader {

    private static final String TAG = Downloader.class.getSimpleName();

    /**
     * Maps a request key to the TaskExecutor its downloads are submitted to; start() creates an
     * entry on first use, and nothing in this class removes entries.
     */
    private static Map<String, TaskExecutor> executors = new HashMap<>();

    /**
     * Flag holder behind the Control that start() returns; pause() and cancel() only set flags,
     * which the download task reads from its own thread.
     */
    private static final class ControlImpl implements Control {

        public volatile boolean paused = false;
        public volatile boolean cancelled = false;

        @Override
        public void pause() {
            paused = true;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        /**
         * Returns true when the task must stop, after posting PAUSED or CANCELLED. Paused is
         * checked first, so a control with both flags set reports PAUSED and keeps its files.
         * Cancel alone removes both the target file and its .tp temp file.
         */
        private static boolean applyControl(DownloadRequest request, ControlImpl control) {
            DownloadCallback callback = request.getCallback();
            if (control.paused) {
                notifyError(callback, ResultCode.PAUSED);
                return true;
            } else if (control.cancelled) {
                new File(request.getPath()).delete();
                new File(request.getPath() + ".tp").delete();
                notifyError(callback, ResultCode.CANCELLED);
                return true;
            }
            return false;
        }
    }

    /**
     * Posts onError through ThreadUtils instead of calling it on the worker thread; a null
     * callback is skipped inside the posted runnable.
     */
    private static void notifyError(final DownloadCallback callback, final int code) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    /**
     * Delays onComplete by delay ms; start() passes 0 for a file already on disk and 1000 after a
     * fresh download.
     */
    private static void postFinish(final DownloadCallback callback, final String path, final boolean downloaded, long delay) {
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onComplete(path, downloaded);
                }
            }
        }, delay);
    }

    /**
     * Status 0 maps to onUpdate and any other value to onReset. start() passes the attempt index
     * and only for attempts 1 and 2, so each retry triggers onReset.
     */
    private static void postStatus(final StatusListener listener, final int status) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    if (status == 0) {
                        listener.onUpdate();
                    } else {
                        listener.onReset();
                    }
                }
            }
        });
    }

    private static boolean isLengthMatch(long length, long expected) {
        // An expected size of 0 or less means the size is unknown, so any length matches.
        if (expected > 0) {
            return expected == length;
        }
        return true;
    }

    /**
     * A null or empty md5 disables the check. Otherwise the file's digest from FileUtils is
     * compared ignoring case, so upper-case and lower-case hex both match.
     */
    private static boolean checkMd5(File file, String md5) {
        if (TextUtils.isEmpty(md5)) return true;
        return md5.equalsIgnoreCase(FileUtils.md5(file));
    }

    /**
     * Codes that transfer() returns and onError receives. SUCCESS and RETRY stay inside start(),
     * which turns them into onComplete or another attempt.
     */
    public static final class ResultCode {

        public static final int SUCCESS = 1;          //下载成功
        public static final int RETRY = 2;            //尝试重试
        public static final int CANCELLED = 3;        //下载取消
        public static final int PAUSED = 4;           //下载暂停
        public static final int NO_NETWORK = 5;       //下载网络错误
        public static final int WIFI_ONLY = 6;        //非wifi
        public static final int FAILED = 7;           //下载失败
        public static final int FILE_CHANGED = 8;     //下载文件被删除
        public static final int NOT_FOUND = 9;        //下载文件404
        public static final int ERROR = 10;           //下载文件错误

        private static final int[] VALUES = {SUCCESS, RETRY, CANCELLED, PAUSED, NO_NETWORK,
                WIFI_ONLY, FAILED, FILE_CHANGED, NOT_FOUND, ERROR};

        private ResultCode() {
        }

        private static int[] values() {
            return VALUES.clone();
        }
    }

    public interface Control {

        void pause();

        void cancel();
    }

    public interface DownloadRequest {

        String getKey();

        String getUrl();

        String getPath();

        int getRetryLimit();

        long getExpectedSize();

        String getMd5();

        boolean isWifiOnly();

        DownloadCallback getCallback();

        StatusListener getListener();
    }

    public interface StatusListener {

        void onReset();

        void onUpdate();
    }

    public interface DownloadCallback {

        void onStart();

        void onError(int errCode);

        void onComplete(String path, boolean downloaded);
    }

    /**
     * Returns the .tp file to resume into. An existing temp file is kept only while it is shorter
     * than the expected size. With 1000 expected and 400 bytes on disk it is kept, and the request
     * resumes at byte 400. With 1000 bytes on disk, or with an expected size of 0 or less, it is
     * deleted and the download starts from an empty file. A missing parent directory is created,
     * and an existing parent that is not a directory throws IOException.
     */
    private static File prepareTempFile(DownloadRequest request) throws IOException {
        File file = new File(tempPath(request.getPath()));
        if (file.exists()) {
            //临时缓存文件未达到预期大小时继续使用，否则删除重建
            if (file.length() < request.getExpectedSize()) return file;
            file.delete();
        }
        File parent = file.getParentFile();
        if (parent != null) {
            if (!parent.exists()) {
                parent.mkdirs();
            } else if (!parent.isDirectory()) {
                throw new IOException("can not create file because the target dir is not directory");
            }
        }
        file.createNewFile();
        return file;
    }

    /**
     * applyControl builds the same ".tp" name inline, so both must change together.
     */
    private static String tempPath(String filePath) {
        return filePath + ".tp";
    }

    /**
     * onStart is posted at the beginning of every transfer() call, so one task with retries can
     * report it up to three times.
     */
    private static void postStart(DownloadCallback callback) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) callback.onStart();
            }
        });
    }

    private static void reportProgress(final StatusListener listener, final long totalLength, final long startOffset, final long currentOffset) {
        ThreadUtils.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Runs one HTTP attempt and returns a ResultCode, leaving start() to decide whether to retry.
     * Any exception other than FileNotFoundException becomes RETRY. The finally block closes the
     * file, the body stream and the connection on every exit, including the early returns.
     */
    private static int transfer(DownloadRequest request, ControlImpl control, StatusListener listener) {
        int returnValue;
        InputStream body = null;
        HttpURLConnection httpURLConnection = null;
        RandomAccessFile tempOut = null;
        try {
            postStart(request.getCallback());
            File tempFile = prepareTempFile(request);
            tempOut = new RandomAccessFile(tempFile, "rw");
            URL url = new URL(request.getUrl());
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setConnectTimeout(20000); //超时20s
            httpURLConnection.setReadTimeout(20000); //超时20s
            httpURLConnection.setInstanceFollowRedirects(true); //重定向后跟随
            httpURLConnection.setRequestMethod("GET"); //从服务器读取信息(默认)
            httpURLConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
            httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/72.0.3626.109 Safari/537.36");
            httpURLConnection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
            httpURLConnection.setRequestProperty("Charset", "UTF-8");
            // The body is written to the file as it comes, so it must not be compressed: its bytes,
            // sizes and resume offsets have to be the file's own.
            httpURLConnection.setRequestProperty("Accept-Encoding", "identity");

            // The Range start is the temp file's current length, so a 400-byte temp file sends
            // bytes=400- and an empty file asks for the whole resource.
            long offset = tempFile.length();
            httpURLConnection.setRequestProperty("Range", "bytes=" + offset + "-");

            // The flags are checked once more before connecting, so a pause or cancel costs no
            // request; a cancel here deletes only the temp file.
            if (control.cancelled) {
                tempFile.delete();
                return ResultCode.CANCELLED;
            } else if (control.paused) {
                return ResultCode.PAUSED;
            }

            //连接
            httpURLConnection.connect();
            int responseCode = httpURLConnection.getResponseCode();
            boolean isPartial = false;
            long totalFileLength = -1;
            // 404 ends the attempt with NOT_FOUND. 200 means the server ignored the Range header,
            // so offset resets to 0 and the body is written from the start of the temp file. 206
            // and every other status fall through to the shared body handling and keep the resume
            // offset.
            switch (responseCode) {
                case HttpURLConnection.HTTP_NOT_FOUND:
                    returnValue = ResultCode.NOT_FOUND;
                    break;
                case HttpURLConnection.HTTP_OK:
                    offset = 0;
                case HttpURLConnection.HTTP_PARTIAL:
                default:
                    if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        isPartial = true;
                    }

                    // For a 206, the remaining Content-Length plus the bytes already on disk must
                    // equal the expected size: 600 remaining with 400 stored matches 1000. A
                    // missing header gives -1, so the sum 399 fails and the attempt returns RETRY.
                    // An unknown expected size always passes.
                    if (isPartial && !isLengthMatch(parseContentLength(httpURLConnection) + tempFile.length(), request.getExpectedSize())) {
                        returnValue = ResultCode.RETRY;
                    } else {
                        // The total size comes from the Content-Range total, then Content-Length,
                        // then the expected size, and each is used only when the one before it is
                        // -1.
                        totalFileLength = parseContentRangeTotal(httpURLConnection);
                        if (totalFileLength == -1) {
                            totalFileLength = parseContentLength(httpURLConnection);
                        }
                        if (totalFileLength == -1) {
                            totalFileLength = request.getExpectedSize();
                        }

                        reportProgress(listener, totalFileLength, offset, offset);

                        //获取网络资源
                        body = httpURLConnection.getInputStream();
                        //下载进度更新的基准点,定时触发更新
                        long lastReportTime = System.currentTimeMillis();
                        // 64 KiB read buffer. The seek puts the write position at the resume
                        // offset, or at 0 after a 200.
                        byte[] buff = new byte[0x10000];
                        tempOut.seek(offset);
                        //最后一次写入前的偏移
                        long lastOffset = offset;
                        while (true) {
                            int read = body.read(buff);
                            // Pause and cancel are checked only between reads, so one buffer of up
                            // to 64 KiB may still be written after the flag is set. The flags are
                            // volatile, because they are set from another thread.
                            if (read == -1 || control.cancelled || control.paused) {
                                break;
                            }
                            tempOut.write(buff, 0, read);
                            long newOffset = offset + read;
                            // Progress and the temp-file existence check run at most about once
                            // per second; a temp file deleted mid-download ends the attempt with
                            // FILE_CHANGED.
                            if ((System.currentTimeMillis() - lastReportTime) > 1000) {
                                lastReportTime = System.currentTimeMillis();
                                reportProgress(listener, totalFileLength, offset, newOffset);
                                //临时缓存文件被删除，结束下载
                                if (!tempFile.exists()) {
                                    return ResultCode.FILE_CHANGED;
                                }
                            }

                            // lastOffset keeps the offset from before the latest write, while
                            // offset advances by the bytes read and tracks the write position in
                            // the file.
                            lastOffset = offset;
                            offset = newOffset;
                        }

                        // A cancel during the body deletes the partial temp file. A pause keeps
                        // it, so the next start() resumes from its length.
                        if (control.cancelled) {
                            tempFile.delete();
                            return ResultCode.CANCELLED;
                        } else if (control.paused) {
                            return ResultCode.PAUSED;
                        } else {
                            //下载完成
                            reportProgress(listener, totalFileLength, lastOffset, totalFileLength);

                            // A body that ended early or has another size is not the file.
                            if (isLengthMatch(tempFile.length(), request.getExpectedSize())
                                    && checkMd5(tempFile, request.getMd5())) {
                                // Any old target is deleted before the rename. If renameTo fails,
                                // the verified temp file stays in place and the result is FAILED.
                                File file = new File(request.getPath());
                                file.delete();
                                if (tempFile.renameTo(file)) {
                                    returnValue = ResultCode.SUCCESS;
                                } else {
                                    returnValue = ResultCode.FAILED;
                                }
                            } else {
                                returnValue = ResultCode.FAILED;
                            }
                        }
                    }
                    break;
            }
        } catch (FileNotFoundException e) {
            // A FileNotFoundException, whether from opening the temp file or from the connection,
            // maps to NOT_FOUND, which start() reports without retrying.
            e.printStackTrace();
            // 文件不存在，按404处理
            returnValue = ResultCode.NOT_FOUND;
        } catch (Exception e) {
            e.printStackTrace();
            returnValue = ResultCode.RETRY;
        } finally {
            if (tempOut != null) {
                try {
                    tempOut.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (body != null) {
                try {
                    body.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return returnValue;
    }

    /**
     * Returns the Content-Length header as a long, or -1 when it is absent, empty or not a number.
     */
    private static long parseContentLength(HttpURLConnection httpURLConnection) {
        try {
            //-1 if no such field.
            String length = httpURLConnection.getHeaderField("Content-Length");
            if (!TextUtils.isEmpty(length)) {
                return Long.parseLong(length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns the number after the slash in Content-Range, so "bytes 400-999/1000" gives 1000. A
     * missing header, a header with no slash, or a non-numeric total such as "*" gives -1 through
     * the caught parse error.
     */
    private static long parseContentRangeTotal(HttpURLConnection httpURLConnection) {
        try {
            String contentRange = httpURLConnection.getHeaderField("Content-Range");
            //-1 if no such field.
            if (!TextUtils.isEmpty(contentRange)) {
                int index = contentRange.indexOf("/");
                if (index >= 0) {
                    return Long.parseLong(contentRange.substring(index + 1));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Queues the download on the executor for request.getKey() and returns its Control at once;
     * all file and network work runs inside the queued runnable.
     */
    public static Control start(final Context context, final DownloadRequest request) {
        TaskExecutor executor = executors.get(request.getKey());
        if (executor == null) {
            executor = new TaskExecutor();
            executors.put(request.getKey(), executor);
        }
        final ControlImpl control = new ControlImpl();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                DownloadCallback callback = request.getCallback();
                StatusListener listener = request.getListener();
                try {
                    // A control that was paused or cancelled before the task began running stops
                    // it here.
                    if (ControlImpl.applyControl(request, control)) return;
                    File file = new File(request.getPath());
                    boolean downloadExisted = false;
                    if (file.exists()) {
                        //判断本地文件完整性
                        // An existing target file that passes both the size and MD5 checks is
                        // reported complete with no network access. Its onComplete flag is false,
                        // while a fresh download reports true.
                        if (isLengthMatch(file.length(), request.getExpectedSize()) && checkMd5(file, request.getMd5())) {
                            //本地文件完整，直接命中，免去下载
                            downloadExisted = true;
                        }
                    }
                    if (downloadExisted) {
                        postFinish(callback, request.getPath(), false, 0);
                    } else {
                        // Up to three transfer attempts. RETRY waits 2 s and tries again. FAILED
                        // on the first attempt retries at once, while FAILED on a later attempt,
                        // like any other non-success code, is reported and ends the task. Three
                        // attempts without success end in ERROR.
                        for (int i = 0; i < 3; i++) {
                            if (ControlImpl.applyControl(request, control)) return;

                            if (i > 0) postStatus(listener, i);
                            // Connectivity is read before every attempt. No active network ends
                            // with NO_NETWORK, a Wi-Fi-only request on a mobile network ends with
                            // WIFI_ONLY, and every other network type passes.
                            NetworkInfo activeNetworkInfo = NetworkUtils.getActiveNetworkInfo(context);
                            if (activeNetworkInfo == null) {
                                notifyError(callback, ResultCode.NO_NETWORK);
                                return;
                            }
                            if (request.isWifiOnly()) {
                                if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                                    notifyError(callback, ResultCode.WIFI_ONLY);
                                    return;
                                }
                            }

                            int result = transfer(request, control, listener);
                            if (result == ResultCode.SUCCESS) {
                                postFinish(callback, request.getPath(), true, 1000);
                                return;
                            } else if (result != ResultCode.FAILED || i != 0) {
                                if (result == ResultCode.RETRY) {
                                    Thread.sleep(2000);
                                } else {
                                    notifyError(callback, result);
                                    return;
                                }
                            }
                        }

                        notifyError(callback, ResultCode.ERROR);
                    }
                } catch (Exception e) {
                    // Any exception in the task, including an interrupted retry sleep, is reported
                    // as ERROR.
                    e.printStackTrace();
                    notifyError(callback, ResultCode.ERROR);
                }
            }
        });
        return control;
    }
}
