/*
 * Deletes a file or a whole directory tree at a path. delete checks that the path exists, then
 * hands files to deleteSingleFile and directories to deleteDirectory, which recurses depth-first.
 * Every outcome is logged and reported as a boolean.
 */
package com.garrilin.smart.utils;

import java.io.File;

public class DeleteUtils {

    private static final String TAG = "YT**DeleteUtils";

    /**
     * 删除指定路径的文件或目录
     * @param sPath 文件或目录的路径
     * @return 操作成功返回true,否则返回false
     */
    public static boolean delete(String sPath) {

        File file = new File(sPath);

        if (!file.exists()) {
            LogModel.i(TAG, "删除文件失败:" + sPath + "不存在！");
            return false;
        }

        // A path that exists but is not a plain file goes to deleteDirectory, which returns false
        // when it is not a directory either.
        return file.isFile() ? deleteSingleFile(sPath) : deleteDirectory(sPath);
    }

    /**
     * 删除指定路径的目录及该目录下面的所有文件和目录
     * @param sPath 文件目录的路径
     * @return 操作成功返回true,否则返回false
     */
    private static boolean deleteDirectory(String sPath) {

        // 如果sPath不以文件分隔符结尾,自动添加文件分隔符
        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        //如果dir对应的文件不存在,或者不是一个目录,则退出
        if(!dirFile.exists() || !dirFile.isDirectory()){
            LogModel.i(TAG, "删除目录失败：" + sPath + "不存在！");
            return false;
        }
        
        boolean flag = true;

        //删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // Children are removed first because File.delete only removes an empty directory; entries
        // that are neither file nor directory are left alone.
        for (File fileItem : files) {
            //删除子文件
            if (fileItem.isFile()) {
                flag = deleteSingleFile(fileItem.getAbsolutePath());
                // The first failed child stops the loop and the method returns false without
                // deleting this directory; children removed before the failure stay removed.
                if (!flag) {
                    break;
                }
            } //删除子目录
            else if(fileItem.isDirectory()){
                flag = deleteDirectory(fileItem.getAbsolutePath());
                if (!flag) {
                    break;
                }
            }
        }

        if (!flag) {
            LogModel.i(TAG, "删除目录失败！");
            return false;
        }

        //删除当前目录
        if(dirFile.delete()){
            LogModel.i(TAG, "deleteDirectory: 删除目录" + sPath + "成功！");
            return true;
        }
        LogModel.i(TAG, "删除目录：" + sPath + "失败！");
        return false;
    }

    /**
     * 删除单个文件
     * @param   sPath    被删除文件的文件名
     * @return 单个文件删除成功返回true,否则返回false
     */
    private static boolean deleteSingleFile(String sPath) {
        File file = new File(sPath);
        // 如果文件路径所对应的文件存在,并且是一个文件,则直接删除
        if (file.exists() && file.isFile()) {
            if (file.delete()){
                LogModel.i(TAG, "deleteSingleFile: 删除单个文件" + sPath + "成功！");
                return true;
            }
            LogModel.i(TAG, "删除单个文件" + sPath + "失败！");
            return false;
        }
        LogModel.i(TAG, "删除单个文件失败：" + sPath + "不存在！");
        return false;
    }
    
}
