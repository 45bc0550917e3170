/*
 * Stores log records as one JSON object per line in numbered files named
 * map_<index>.log_<errorCount> inside an ncmaplog folder under the app's files directory. inputLog
 * appends to the file with the highest index and starts a new index once that file holds
 * mLogMaxCount lines. checkPolicy tests a pending write size against the folder size limit, and
 * then either deletes the oldest file or refuses. Readers walk files from oldest to newest with
 * getSavedFileName and load them with readLog. increaseFileErrorCount renames a file to bump its
 * error count, and checkDeleteFileByErrorCount and checkDeleteFileByDate decide when a file should
 * be dropped.
 */
package com.sybenex.android.mop.internal;

import android.text.TextUtils;

import com.sybenex.android.mop.NcMobileSdk;
import com.sybenex.android.mop.api.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class LogSaveHandler {
    private static final String TAG = LogSaveHandler.class.getSimpleName();
    private static LogSaveHandler mInstance;
    private final String MAP_LOG_FOLDER = "/ncmaplog";
    private final String FILE_NAME_PREFIX = "map_";
    private final String FILE_NAME_POSTFIX = ".log_";
    /**
     * Only names matching this pattern are listed and sorted; other files in the folder are
     * skipped by listing but still counted by folderMemoryCheck.
     */
    private final String FILE_REGEX = "^map_\\d+.log_\\d+$";
    private final int DELETE_FILE_ERROR_COUNT = 5;
    private final int DELETE_FILE_DATE = 30;
    /**
     * 30*24*60*60 = 2,592,000 fits in an int, and the 1000L widens the product to long, giving
     * 2,592,000,000 ms, which is beyond int range.
     */
    private final long DELETE_FILE_MDATE = DELETE_FILE_DATE * 24 * 60 * 60 * 1000L;
    /**
     * With 0, an overflowing write deletes the oldest file. With 1, checkPolicy returns false. Any
     * other value lets the write through.
     */
    private final int OVERFLOW_POLICY_BEFORE = 0;
    private final int OVERFLOW_POLICY_AFTER = 1;
    /**
     * In bytes; zero, the default before setLogLimitSize is called, turns the size check off.
     */
    private long mLogLimitSize;
    private int mLogOverflowPolicy;
    private int mLogMaxCount;
    private File mFolder;

    private LogSaveHandler() {
        init();
    }

    public static LogSaveHandler get() {
        if (null == mInstance) {
            synchronized (LogSaveHandler.class) {
                if (null == mInstance) {
                    mInstance = new LogSaveHandler();
                }
            }
        }

        return mInstance;
    }

    public static boolean checkInstance() {
        return mInstance != null;
    }

    private void init() {
        // Needs NcMobileSdk's application context to be available when the first get() runs.
        String path = NcMobileSdk.getApplicationContext().getFilesDir().getAbsolutePath();
        mFolder = new File(path.concat(MAP_LOG_FOLDER));
        // The return value is ignored, so an already existing folder is simply reused.
        mFolder.mkdir();
        mLogMaxCount = 100;    // default;
    }

    public void setLogLimitSize(int logLimitSize) {
        // Megabytes to bytes, e.g. 5 becomes 5,242,880.
        mLogLimitSize = logLimitSize * 1024 * 1024;
    }

    public void setLogOverflowPolicy(int policy) {
        mLogOverflowPolicy = policy;
    }

    public void setLogMaxCount(int maxCount) {
        mLogMaxCount = maxCount;
    }

    public boolean checkPolicy(int addSize) {
        boolean result = true;
        LogUtils.d(TAG, ">>>>>>>>>>folder : %s", folderMemoryCheck());
        LogUtils.d(TAG, "logLimitSize : %s, logOverflowPolicy : %s, logMaxCount : %s", mLogLimitSize, mLogOverflowPolicy, mLogMaxCount);

        List<String> fileNames = getFileNameList();
        // E.g. a limit of 5,242,880, a folder of 5,000,000 bytes and addSize 300,000 give
        // 5,300,000 >= limit, so the policy applies. Only one file is removed per call even if the
        // folder stays over the limit.
        if (mLogLimitSize != 0 && mLogLimitSize <= (folderMemoryCheck() + addSize)) {
            if (mLogOverflowPolicy == OVERFLOW_POLICY_BEFORE) {
                // 가장 오래된 로그 파일 삭제
                if (fileNames != null && !fileNames.isEmpty()) {
                    // The list is sorted by ascending index, so position 0 is the oldest file.
                    String fileName = fileNames.remove(0);
                    deleteSavedFile(fileName);
                }
            } else if (mLogOverflowPolicy == OVERFLOW_POLICY_AFTER) {
                return false;
            }
        }

        return result;
    }

    public boolean inputLog(NcJSONObject logData) {
        File file = getFile();
        if (file == null) {
            return false;
        }

        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
            // Append mode; FileWriter creates the file if it does not exist yet.
            fw = new FileWriter(file, true);
            bw = new BufferedWriter(fw);
            bw.write(logData.toString());
            // One record per line is what readLog parses and countLineNumber counts for rollover.
            bw.newLine();
            bw.flush();
            return true;
        } catch (Exception e) {
            LogUtils.d(TAG, "InputLog Exception:%s", e.getMessage());
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (Exception e) {
                LogUtils.d(TAG, "fw Exception:%s", e.getMessage());
            }

            try {
                if (bw != null) {
                    bw.close();
                }
            } catch (Exception e) {
                LogUtils.d(TAG, "bw Exception:%s", e.getMessage());
            }
        }

        return false;
    }

    public NcJSONObject[] readLog(String fileName) {
        NcJSONObject[] logData = null;

        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        File file = getFileByFileName(fileName);
        if (file == null) {
            return null;
        }
        LogUtils.d(TAG, "readLog file:%s", file.getName());

        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            String line;
            List<NcJSONObject> bulkData = new ArrayList<>();
            while ((line = br.readLine()) != null) {
                // A line that is not valid JSON throws, and the catch then leaves logData null, so
                // the whole file reads as null.
                NcJSONObject jobj = new NcJSONObject(line);
                bulkData.add(jobj);
            }

            // An empty file also yields null rather than an empty array.
            if (bulkData.size() > 0) {
                logData = bulkData.toArray(new NcJSONObject[0]);
            }
        } catch (Exception e) {
            LogUtils.d(TAG, "ReadLog Exception:%s", e.getMessage());
        } finally {
            try {
                if (fr != null) {
                    fr.close();
                }
            } catch (Exception e) {
                LogUtils.d(TAG, "fr Exception:%s", e.getMessage());
            }

            try {
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                LogUtils.d(TAG, "br Exception:%s", e.getMessage());
            }
        }

        return logData;
    }

    public void deleteSavedFile(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }

        File file = getFileByFileName(fileName);
        if (file != null) {
            file.delete();
        }
    }

    public boolean checkDeleteFileByErrorCount(String fileName) {
        boolean result = false;
        if (!TextUtils.isEmpty(fileName)) {
            int count = getFileErrorCount(fileName);
            if (count >= DELETE_FILE_ERROR_COUNT) {
                result = true;
            }
        }
        return result;
    }

    public boolean checkDeleteFileByDate(String fileName) {
        boolean result = false;

        if (!TextUtils.isEmpty(fileName)) {
            File file = getFileByFileName(fileName);
            long now = System.currentTimeMillis() - file.lastModified();
            LogUtils.d(TAG, "now : %s, mdate : %s", now, DELETE_FILE_MDATE);
            // True once the file was last modified 30 or more days ago.
            if ((System.currentTimeMillis() - file.lastModified()) >= DELETE_FILE_MDATE) {
                result = true;
            }
        }
        return result;
    }

    public String increaseFileErrorCount(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        int errorCount = getFileErrorCount(fileName) + 1;

        // Keeps everything through ".log_" and swaps the count, e.g. map_3.log_1 becomes
        // map_3.log_2; the index is unchanged, so sort order is kept.
        String newFileName = fileName.substring(0, fileName.indexOf(FILE_NAME_POSTFIX) + FILE_NAME_POSTFIX.length()) + errorCount;
        File file = new File(mFolder, fileName);
        File newFile = new File(mFolder, newFileName);
        if (file.renameTo(newFile)) {
            file.delete();
        }

        // The new name is returned whether or not the rename succeeded.
        return newFile.getName();
    }

    /**
     * Gives the file after currentFileName in index order. An empty or unknown name returns the
     * first file, and the last file returns null. E.g. with map_0, map_1 and map_2, map_1 returns
     * map_2 and map_2 returns null.
     */
    public String getSavedFileName(String currentFileName) {
        List<String> fileNames = getFileNameList();
        if (fileNames == null || fileNames.size() < 1) {
            return null;
        }

        if (TextUtils.isEmpty(currentFileName)) {
            return fileNames.get(0);
        } else {
            int beforeIndex = fileNames.indexOf(currentFileName);
            LogUtils.d(TAG, "beforeIndex : %s", beforeIndex);
            if (beforeIndex == -1) {
                return fileNames.get(0);
            } else {
                if (fileNames.size() <= beforeIndex + 1) {
                    return null;
                } else {
                    int last = beforeIndex + 1;
                    return fileNames.get(last);
                }
            }
        }
    }

    private File getFile() {
        String fileName;

        List<String> fileNames = getFileNameList();
        if (fileNames == null || fileNames.size() < 1) {
            // No stored files yet, so writing starts at map_0.log_0.
            fileName = getNewFileName(null);
        } else {
            fileName = fileNames.get((fileNames.size() - 1));
            int lineCount = countLineNumber(fileName);
            LogUtils.d(TAG, "lineCount : %s, mLogMaxCount : %s", lineCount, mLogMaxCount);
            // E.g. with mLogMaxCount 100 and map_4.log_0 holding 100 lines, the next write goes to
            // map_5.log_0.
            if (lineCount >= mLogMaxCount) {
                fileName = getNewFileName(fileName);
            }
        }

        return getFileByFileName(fileName);
    }

    private List<String> getFileNameList() {
        File[] fileList = mFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.matches(FILE_REGEX);
            }
        });

        List<String> fileNames = null;
        if (fileList != null && fileList.length > 0) {
            fileNames = new ArrayList<>();
            for (File file : fileList) {
                fileNames.add(file.getName());
            }
        }

        if (fileNames != null && fileNames.size() > 1) {
            // Sorting is numeric on the index, so map_10 comes after map_9, where a plain string
            // sort would put it before map_2.
            Collections.sort(fileNames, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return Integer.valueOf(getFileIndex(o1)).compareTo(Integer.valueOf(getFileIndex(o2)));
                }
            });
        }

        return fileNames;
    }

    private String getNewFileName(String latestFileName) {
        StringBuffer sb = new StringBuffer();
        int fileIndex = 0;
        if (!TextUtils.isEmpty(latestFileName)) {
            fileIndex = getFileIndex(latestFileName);
            ++fileIndex;
        }

        sb.append(FILE_NAME_PREFIX).append(fileIndex);
        sb.append(FILE_NAME_POSTFIX).append("0");

        return sb.toString();
    }

    private int getFileIndex(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return 0;
        }

        // Parses the text between "map_" and ".log_", e.g. map_12.log_3 gives 12.
        return Integer.parseInt(fileName.substring(FILE_NAME_PREFIX.length(), fileName.indexOf(FILE_NAME_POSTFIX)));
    }

    private int getFileErrorCount(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return 0;
        }
        // Parses the digits after ".log_", e.g. map_12.log_3 gives 3.
        return Integer.parseInt(fileName.substring(fileName.indexOf(FILE_NAME_POSTFIX) + FILE_NAME_POSTFIX.length()));
    }

    private int countLineNumber(String fileName) {
        int n = 0;
        LineNumberReader lnr = null;
        if (TextUtils.isEmpty(fileName)) {
            return n;
        }

        File file = getFileByFileName(fileName);

        try {
            lnr = new LineNumberReader(new FileReader(file));
            // Skipping to the end makes LineNumberReader count every line terminator. A missing
            // file is logged and counts as 0 lines.
            lnr.skip(Long.MAX_VALUE);
            n = lnr.getLineNumber();
        } catch (FileNotFoundException e) {
            LogUtils.e(TAG, "FileNotFoundException Occurred:%s", e.getMessage());
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception Occurred:%s", e.getMessage());
        } finally {
            try {
                if (lnr != null) {
                    lnr.close();
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "Exception Occurred:%s", e.getMessage());
            }
        }
        return n;
    }

    private long folderMemoryCheck() {
        long folderSize = 0;
        File[] files = mFolder.listFiles();

        if (files == null) {
            return folderSize;
        }

        // Sums the length of every entry in the folder, not just the files that match FILE_REGEX.
        for (File f : files) {
            folderSize += f.length();
        }

        return folderSize;
    }

    private File getFileByFileName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        // Only builds the path; the file may not exist.
        return new File(mFolder, fileName);
    }
}
