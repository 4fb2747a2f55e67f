/*
 * Extracts rar or zip archives into a directory. unCompress sends ".rar" files to the unrar
 * library and everything else to zip4j. Rar extraction converts entry separators to the platform's
 * separator, rejects any entry whose canonical path falls outside the destination, creates parent
 * folders, and writes each file. Zip entry names are decoded with GBK unless a charset is given.
 */
package com.bradetia.mikumikuar.utils;

import de.innosystec.unrar.Archive;
import de.innosystec.unrar.exception.RarException;
import de.innosystec.unrar.rarfile.FileHeader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.tika.io.IOUtils;

public class CompressUtils {
    private final static String DEFAULT_CHARSET = "GBK";
    private final static String SEPARATOR = File.separator;

    private CompressUtils() {
    }
    
    /**
     * The extension is compared with its dot and ignoring case, so "A.RAR" counts as rar.
     */
    public static void unCompress(File src, String dstPath, String password, String charset) throws IOException, ZipException
	{
    	// 判断是否为rar文件，还是zip
		if(FileUtils.getFilePathExt(src.getAbsolutePath()).equalsIgnoreCase(".rar"))	// 如果为rar
		{
			unRar(src, dstPath, password);
		}
		else 																			// 如果为zip
		{
			unZip(src, dstPath, password, charset);
		}
	}
    
    public static void unCompress(File src, String dstPath, String password) throws IOException, ZipException
  	{
  		unCompress(src, dstPath, password, DEFAULT_CHARSET);
  	}

    /**
     * 解压制定ZIP文件到指定路径
     * @param zipFile 指定的ZIP文件
     * @param dest 解压的指定路径
     * @throws ZipException 压缩文件有损坏或者解压缩失败抛出
     */
    public static void unZip(File zipFile, String dest, String passwd, String charset) throws ZipException {
    	ZipFile zFile = new ZipFile(zipFile);  // 首先创建ZipFile指向磁盘上的.zip文件
        zFile.setFileNameCharset(charset);       // 设置文件名编码
        // Validation happens before extraction, so a corrupt or missing file throws without
        // creating the destination.
        if (!zFile.isValidZipFile()) {  // 验证.zip文件是否合法，包括文件是否存在、是否为zip文件、是否被损坏等
            throw new ZipException("压缩文件不合法,可能被损坏.");
        }
        if (zFile.isEncrypted()) {
            // The password is applied only to encrypted archives. A null password on an encrypted
            // zip fails at toCharArray with NullPointerException.
            zFile.setPassword(passwd.toCharArray());  // 设置zip文件的密码
        }
        File destDir = new File(dest);     // 解压目录 
        if (!destDir.exists()) {
            // mkdir creates only the last path level, not missing parents.
            destDir.mkdir();
        }
        zFile.extractAll(dest);        // 将文件抽出到解压目录(解压)
    }
    
    public static void unRar(File srcRarFile, String destPath, String password)  throws IOException {
		
		if (srcRarFile == null || !srcRarFile.exists())
		{
			throw new IOException("指定压缩文件不存在.");
		}
		else {
			// The trailing separator lets entry names be appended directly to form full paths.
			if (!destPath.endsWith(SEPARATOR))
			{
				destPath = destPath + SEPARATOR;
			}
		}
		
		Archive archive = null;
		OutputStream unOut = null;
		try{
			archive = new Archive(srcRarFile, password, false);
			FileHeader fileHeader = archive.nextFileHeader();
			
			while (fileHeader != null) {
				// Directory entries are skipped. Folders are created from each file's parent path
				// instead.
				if (!fileHeader.isDirectory()) {
					String destDirName;
					String destFileName;
					
					if(SEPARATOR.equals("/")) 
					{
						// The Unicode name is preferred. The plain name is the fallback when it is
						// null or empty.
						String fileName = fileHeader.getFileNameW();
						if (fileName == null || fileName.length() == 0)
						{
							fileName = fileHeader.getFileNameString();
						}
						// With destination "/out/", the entry "sub\\a.txt" becomes
						// "/out/sub/a.txt", and its folder is "/out/sub".
						destFileName = destPath + fileName.replaceAll("\\\\", "/"); // 将\\全部替换为/
						destDirName = destFileName.substring(0, destFileName.lastIndexOf("/"));
					}
					else 
					{
						String fileName = fileHeader.getFileNameW();
						if (fileName == null || fileName.length() == 0)
						{
							fileName = fileHeader.getFileNameString();
						}
						destFileName = destPath + fileName.replaceAll("/", "\\\\"); // 将/全部替换为\\
						destDirName = destFileName.substring(0, destFileName.lastIndexOf("\\"));
					}
					
					// An entry such as "../x" resolves outside the destination and aborts the
					// whole extraction. Files written before it remain.
					if (!isInsideDir(destPath, new File(destFileName)))
					{
						throw new IOException("压缩文件条目路径超出解压目录: " + destFileName);
					}
					
					File dir = new File(destDirName); // 创建文件夹
					if (!dir.exists() || !dir.isDirectory()) {
						dir.mkdirs();
					}
					
					unOut = new FileOutputStream(new File(destFileName)); // 解压
					archive.extractFile(fileHeader, unOut);
					// Each entry's stream is closed right after writing. The finally block covers
					// the stream still open when an exception occurs.
					unOut.flush();
					unOut.close();
				}
				fileHeader = archive.nextFileHeader();
			}
			archive.close();
			// Cleared so that the finally block does not close the archive a second time.
			archive = null;
		}catch (RarException e) {
			e.printStackTrace();
			// RarException, such as from a corrupt archive or wrong password, is rethrown as
			// IOException with the cause kept.
			throw new IOException("rar文件解压失败,可能被损坏或密码错误.", e);
		} finally {
			if (archive != null){
				archive.close();
			}
			IOUtils.closeQuietly(unOut);
		}
	}
    
    private static boolean isInsideDir(String baseDir, File file) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        // The separator is appended so that "/out" does not match a sibling like "/outside/f":
        // "/outside/f" does not start with "/out/".
        if (!base.endsWith(SEPARATOR)) {
            base = base + SEPARATOR;
        }
        return file.getCanonicalPath().startsWith(base);
    }
    
}
