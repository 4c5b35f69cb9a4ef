/*
 * Reads and writes files in external storage. A "/para/" root is used for directory listings and
 * for text files read line by line, and a "/ytmaintain.yt/" directory holds JSON files that are
 * listed, parsed by Gson into maps, and saved. getDirectoryList and getFileLists fill and return
 * one shared static list, so each call can change what an earlier caller holds. I/O errors are
 * printed and swallowed, and callers get null, an empty list or a partial list.
 */
package com.garrilin.step.ttoperator.util;

import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileUtils {
    /**
     * This value is computed once, when the class loads. It ends with a slash, so relative names
     * are appended to it directly.
     */
    private static final String originalFilePath = Environment.getExternalStorageDirectory().toString() + "/para/";
    /**
     * getDirectoryList and getFileLists both return this same list object instead of a copy.
     */
    private static List<String> files = new ArrayList<>();

    /**
     * With type 1, the method returns subdirectory names. With type 2, it returns file names with
     * ".txt" removed, and replace removes every occurrence, so "a.txt.txt" becomes "a". Any other
     * type returns an empty list.
     */
    public static List<String> getDirectoryList(String secondPath, int type) {
        String path = new StringBuilder(originalFilePath).append(secondPath).toString();
        files.clear();
        File file = new File(path);
        if (file.exists() && file.isDirectory()) {
            File[] tmps = file.listFiles();
            // listFiles returns null when the directory can't be read, and this guard turns that
            // case into an empty result.
            for (int i = 0; tmps != null && i < tmps.length; i++) {
                if (type == 1) {
                    if (tmps[i].exists() && tmps[i].isDirectory()) {
                        files.add(tmps[i].getName());
                    }
                } else if (type == 2) {
                    if (tmps[i].exists() && tmps[i].isFile()) {
                        String name = tmps[i].getName();
                        files.add(name.replace(".txt", ""));
                    }
                }
            }
        }
        return files;
    }

    /**
     * The method returns null if the file is missing or if reading or parsing throws. Gson maps
     * JSON numbers in an untyped Map<String, Object> to Double, so a stored 3 comes back as 3.0.
     */
    public static Map<String, Object> getFileContent(String fileName) {
        String path = Environment.getExternalStorageDirectory().toString() + "/ytmaintain.yt/" + fileName;
        File fd = new File(path);
        if (!fd.exists()) {
            return null;
        }
        StringBuilder data = new StringBuilder();
        BufferedReader hndl = null;
        try {
            hndl = new BufferedReader(new InputStreamReader(new FileInputStream(fd), "utf-8"));
            String temp;
            // Lines are joined with no separator. The leading blank line that saveFile writes
            // therefore disappears on reading.
            while ((temp = hndl.readLine()) != null) {
                data.append(temp);
            }
            hndl.close();
            Gson gson = new Gson();
            Map<String, Object> info = gson.fromJson(data.toString(), new TypeToken<Map<String, Object>>() {
            }.getType());
            return info;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // If opening the file failed, hndl is still null, and the resulting exception from
            // close is caught and printed here.
            try {
                hndl.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This point is reached only after the catch block runs, so the method returns null.
        try {
            hndl.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 返回json格式的文件名
     */
    public static List<String> getFiles() {
        // This local list hides the static field, so each call gets a new list.
        List<String> files = new ArrayList<>();
        String path = Environment.getExternalStorageDirectory().toString() + "/ytmaintain.yt/";
        File file = new File(path);
        if (!file.exists()) {
            return files;
        }
        File[] files1 = file.listFiles();
        if (files1 == null || files1.length == 0) {
            return files;
        }
        for (File f : files1) {
            if (f.isFile()) {
                String fileName = f.getName();
                // Only regular files are kept, by their full names with the extension. A name must
                // end in "json", with no dot required, and start with the fixed prefix.
                if (fileName.endsWith("json") && fileName.startsWith("参数表")) {
                    files.add(fileName);
                }
            }
        }
        return files;
    }


    /**
     * 读取对应路径下的文件
     */
    public static List<String> readText(String filename) {
        String fullpath = originalFilePath + filename;
        File file = new File(fullpath);
        List<String> data = new ArrayList<>();
        try {
            // A missing path, or a path that is a directory, yields an empty list.
            if (file.isFile() && file.exists()) {
                InputStreamReader read = new InputStreamReader(new FileInputStream(file), "utf-8");
                BufferedReader bufferedReader = new BufferedReader(read);
                String temp;
                while ((temp = bufferedReader.readLine()) != null) {
                    // Only the space character is removed, and tabs stay. For example, "A 1 2"
                    // becomes "A12".
                    String s = temp.replaceAll(" ", "");
                    data.add(s);
                }
                bufferedReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    public static void saveFile(String fileName, String content) {
        String path = Environment.getExternalStorageDirectory().toString() + "/ytmaintain.yt/";
        File dir = new File(path);
        File file = new File(dir.getPath(), fileName);
        // Any existing file is deleted and then recreated, so the content is replaced rather than
        // appended.
        if (file.exists()) {
            file.delete();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        BufferedWriter writer = null;
        try {
            // No charset is given, so the platform default is used; on Android that is UTF-8,
            // which matches getFileContent.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false)));
            // The file starts with a line separator before the content.
            writer.newLine();
            writer.write(content);
            writer.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * This instance method only checks that the "/para/" root exists.
     */
    public boolean fileIsexist() {
        File file = new File(originalFilePath);
        return file.exists();
    }

    /**
     * The shared list is cleared only when path2 exactly equals the root string, including its
     * trailing slash. For any other path, entry names (files and directories, without paths) are
     * appended to whatever the list already holds, so calling it with the root and then with a
     * subfolder collects both sets.
     */
    public List<String> getFileLists(String path2) {
        if (originalFilePath.equals(path2)) {
            files.clear();
        }
        File file = new File(path2);
        if (file.exists() && file.isDirectory()) {
            File[] tmps = file.listFiles();
            for (int i = 0; tmps != null && i < tmps.length; i++) {
                files.add(tmps[i].getName());
            }
        }
        return files;
    }
}
