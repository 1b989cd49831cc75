/*
 * Reads facts about an APK file. getChannelName scans its zip entries for a marker directory, and
 * getFileMd5 streams the file through an MD5 digest that toHex turns into lowercase hex. Both
 * methods catch and print their I/O errors rather than throw.
 */
package cn.m4399.operate.util;

import cn.m4399.recharge.utils.common.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkUtils {

    // The channel name is the part after the first '_' of an empty "assets/m4399" folder entry
    public static String getChannelName(String apkPath) {
        Logger.debug("Start at: " + System.currentTimeMillis());
        // Stays empty when the APK has no matching entry or cannot be opened, so callers get ""
        // rather than null.
        String name = "";
        try {
            ZipFile zipFile = new ZipFile(apkPath);
            if (zipFile != null) {
                Enumeration<?> entries = zipFile.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = ((ZipEntry) entries.nextElement());
                    String folderName = entry.getName();
                    // Only a zero-size directory entry whose path contains "assets/m4399" counts,
                    // and the first match ends the scan.
                    if (entry.isDirectory() && entry.getSize() == 0 && folderName.indexOf("assets/m4399") != -1) {
                        // For "assets/m4399_abc/" this takes the text between the first '_' and
                        // the last '/', giving "abc". With no '_', indexOf gives -1 and the cut
                        // starts at 0.
                        name = folderName.substring(folderName.indexOf('_') + 1, folderName.lastIndexOf("/"));
                        break;
                    }
                }
                zipFile.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.info("End at: " + System.currentTimeMillis() + ", detect channel name: " + name);
        return name;
    }

    /**
     * Returns null when the file is missing, is not a regular file, or the read fails.
     */
    public static String getFileMd5(File apkFile) {
        MessageDigest md5 = null;
        if (apkFile != null && apkFile.exists() && apkFile.isFile()) {
            DigestInputStream dis = null;
            try {
                md5 = MessageDigest.getInstance("MD5");
                dis = new DigestInputStream(new FileInputStream(apkFile), md5);
                byte[] buffer = new byte[1024];
                while (dis.read(buffer) != -1) {
                    // reading through the stream feeds the digest
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A digest fed by a partial read would give a wrong hash, so the result is
                // dropped.
                md5 = null;
            } catch (Exception e) {
                e.printStackTrace();
                md5 = null;
            } finally {
                if (dis != null) {
                    try {
                        dis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return toHex(md5);
    }

    private static String toHex(MessageDigest md5) {
        if (md5 == null) return null;
        byte[] digest = md5.digest();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Pads single-digit bytes so every byte yields two characters, e.g. 0x0a becomes "0a",
            // which makes an MD5 result 32 characters long.
            if (Integer.toHexString(0xFF & digest[i]).length() == 1) {
                sb.append("0").append(Integer.toHexString(0xFF & digest[i]));
            } else {
                sb.append(Integer.toHexString(0xFF & digest[i]));
            }
        }
        return sb.toString();
    }

}
