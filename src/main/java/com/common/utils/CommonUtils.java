/*
 * Stateless static helpers used by the activities: request stamps (seconds, random strings, MD5
 * hex), unit conversions, file, clipboard and intent access, and receiver registration. The only
 * shared state is one Random, from which randomString and randomInt both draw. getUuid and
 * writeFile both work in the app's private files directory, and getUuid relies on writeFile to
 * make its first value last across starts.
 */
package com.common.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.List;
import java.util.Random;
import java.util.UUID;

/**
 * 通用工具类
 */
public class CommonUtils {

    /**
     * A single generator serves every caller of randomString and randomInt.
     */
    private static final Random RANDOM = new Random();

    /**
     * 请求时间（秒）
     */
    public static long getTimestamp() {
        // Integer division truncates, so 12345678 ms becomes 12345.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * 随机字符串，digitsOnly 为 true 时只含数字
     */
    public static String randomString(boolean digitsOnly, int length) {
        String chars = digitsOnly ? "0123456789"
                : "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            // nextInt(n) returns 0 to n-1, so every index is in range. With a length of zero or
            // less the loop never runs and the result is "".
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /**
     * MD5（小写十六进制）
     */
    public static String hash(String text) {
        try {
            // Any failure, including a null text, yields "". No real digest produces that, because
            // MD5 hex is always 32 characters long.
            return hashBytes(text.getBytes("UTF-8"));
        } catch (Exception e) {
            return "";
        }
    }

    public static String hashBytes(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The & 0xff turns the signed byte into 0..255, so %02x prints exactly two digits:
                // byte -1 prints as ff and byte 10 as 0a.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static Spanned fromHtml(Context context, String html) {
        return Html.fromHtml(html);
    }

    /**
     * 当前窗口是否为透明状态栏
     */
    public static boolean isTranslucentStatus(Context context) {
        // FLAG_TRANSLUCENT_STATUS exists only from KitKat, and a context that is not an Activity
        // has no window to read. Both cases return false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && context instanceof Activity) {
            int flags = ((Activity) context).getWindow().getAttributes().flags;
            return (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
        }
        return false;
    }

    /**
     * [lo, hi] 内的随机数，hi < lo 时返回 lo
     */
    public static int randomInt(int lo, int hi) {
        // Without this guard, hi - lo + 1 would be zero or negative and nextInt would throw. For
        // example, lo 3 and hi 5 give 3 + nextInt(3), which is 3 to 5. A span wider than
        // Integer.MAX_VALUE still overflows the sum and makes nextInt throw.
        if (hi < lo) {
            return lo;
        }
        return lo + RANDOM.nextInt(hi - lo + 1);
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static float px2sp(Context context, int px) {
        // Dividing by scaledDensity rather than density makes the result follow the user's font
        // scale as well as the screen density.
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * 应用目录，以 "/" 结尾
     */
    public static String getAppDir(Context context) {
        // When external storage is not mounted, the same Android/data/<package>/ suffix is
        // appended under the internal files directory instead.
        String root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory().getPath()
                : context.getFilesDir().getPath();
        return root + "/Android/data/" + context.getPackageName() + "/";
    }

    public static String getSdCardPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * src 中 start 与 end 之间的文本，找不到时返回 ""
     */
    public static String between(String src, String start, String end) {
        // Only the first occurrence of start counts, and end is searched for after it:
        // between("a[b]c[d]", "[", "]") gives "b", and adjacent markers give "".
        int i = src.indexOf(start);
        if (i < 0) {
            return "";
        }
        i += start.length();
        int j = src.indexOf(end, i);
        if (j < 0) {
            return "";
        }
        return src.substring(i, j);
    }

    /**
     * 写入应用私有目录下的文件
     */
    public static void writeFile(Context context, String content, String fileName) {
        try {
            // Any existing file is overwritten. On failure the stack trace is printed and the
            // caller is not told.
            FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName));
            out.write(content.getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * 首次生成后保存在应用目录，之后不变
     */
    public static String getUuid(Context context) {
        File file = new File(context.getFilesDir(), "uuid");
        try {
            if (file.exists()) {
                FileInputStream in = new FileInputStream(file);
                // The file length sizes the buffer, and the whole id is read back in one read
                // call.
                byte[] buf = new byte[(int) file.length()];
                in.read(buf);
                in.close();
                return new String(buf, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This point is reached on the first run and also when reading fails, so an unreadable
        // file is replaced with a new id.
        String uuid = UUID.randomUUID().toString();
        writeFile(context, uuid, "uuid");
        return uuid;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        // NEW_TASK lets a context that is not an Activity start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void deleteFiles(List<String> paths) {
        for (String path : paths) {
            deleteFile(new File(path));
        }
    }

    /**
     * Deletion is depth-first: children go before their directory, because delete() fails on a
     * non-empty directory. A plain file has a null listFiles result and is deleted directly.
     */
    private static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * Registers a receiver for the app's own broadcasts. From API 33 a receiver flag must be given;
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }
}
