package cn.m4399.recharge.utils.common;

import java.io.File;

import cn.m4399.operate.util.ApkUtils;

/**
 * File digests.
 */
public class FileDigest {

    /**
     * @return the file's lowercase hex md5, null when it cannot be read
     */
    public static String md5(File file) {
        return ApkUtils.getFileMd5(file);
    }
}
