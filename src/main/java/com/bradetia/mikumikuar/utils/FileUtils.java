/*
 * Static helpers for text files, path strings and zip extraction. The path methods split strings
 * on '/' and '.' with lastIndexOf and do not touch the file system. readFileContent,
 * writeStringToFile, readFromAssets and unpackZip do the I/O and close their own streams in
 * finally blocks. unpackZip checks every entry with isInsideFolder before writing it, and reports
 * any IOException as a false return instead of throwing.
 */
package com.bradetia.mikumikuar.utils;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.tika.io.IOUtils;

public class FileUtils {
    /**
     * Reads the file line by line and joins the trimmed lines with no separator, so "  a \n b"
     * gives "ab". A missing file throws FileNotFoundException from the FileReader.
     */
    public static String readFileContent(String file) throws IOException{
        File readFile=new File(file);
        BufferedReader bf=null;

        StringBuilder sb=null;
        try{
            bf=new BufferedReader(new FileReader(readFile));
            sb=new StringBuilder();
            while(true){
                String content=bf.readLine();
                if(content==null)
                    break;
                // Line breaks are dropped, along with the leading and trailing spaces of each
                // line.
                sb.append(content.trim());
            }
        }finally {
            if(bf!=null)
                bf.close();
        }
        return sb.toString();
    }

    /**
     * FileWriter writes the content in the platform default charset and replaces what the file
     * held before.
     */
    public static void writeStringToFile(File file,String content) throws IOException {
        if(file.exists()&&file.createNewFile())
            throw new IOException("recreate file failed");

        BufferedWriter writer=null;
        try{
            writer=new BufferedWriter(new FileWriter(file));
            writer.write(content);
        }finally {
            if(writer!=null)
                writer.close();
        }
    }

    /**
     * Lines are joined without separators, unlike readFileContent they are not trimmed; the asset
     * stream is closed with the reader.
     */
    public static String readFromAssets(String name,AssetManager assetsManager) throws IOException
    {
        InputStreamReader inputReader = new InputStreamReader(assetsManager.open(name));
        BufferedReader bufReader = new BufferedReader(inputReader);
        String result="";
        try{
            while(true){
                String line = bufReader.readLine();
                if(line == null)
                    break;
                result += line;
            }
        }finally {
            bufReader.close();
        }
        return result;
    }

     /**
      * Returns the extension with its dot, e.g. "dir/a.txt" gives ".txt". A dot before the last
      * slash, as in "a.b/c", gives "". With no slash, lastSlash is -1, so any dot counts.
      */
     public static String getFilePathExt(String file){
        int lastSlash=file.lastIndexOf("/");
        int pos=file.lastIndexOf(".");
        if(pos>=0&&pos>=lastSlash) {
            return file.substring(pos);
        }
        return "";
    }

     /**
      * Truncates rather than rounds to one decimal, e.g. 1.99 gives "1.9".
      */
     private static String floatTo1DotString(float num){
        int leftPart=(int)num;
        int rightPart=(int)((num-leftPart)*10);
        return leftPart+"."+rightPart;
    }

    /**
     * Steps through B, K, M and G by dividing by 1024, e.g. 1536 gives "1.5K" and 1048576 gives
     * "1.0M". Integer.MAX_VALUE gives "1.9G", so the G branch covers every int.
     */
    public static String sizeToString(int size){
        String s;
        if(size<1024){
            s=size+"B";
        }
        else{
            float sizeNum=size/1024.0f;
            if(sizeNum<1024){
                s=floatTo1DotString(sizeNum)+"K";
            }
            else{
                sizeNum /= 1024;
                if(sizeNum<1024){
                    s=floatTo1DotString(sizeNum)+"M";
                }
                else{
                    sizeNum /= 1024;
                    s=floatTo1DotString(sizeNum)+"G";
                }
            }
        }
        return s;
    }


     /**
      * Returns the name without folder or extension, e.g. "dir/a.tar.gz" gives "a.tar". A path
      * with no slash is returned unchanged, extension included.
      */
     public static String wholePathToFileName(String wholePath){
        int lastSlashPos=wholePath.lastIndexOf("/");
        if(lastSlashPos<0){
            return wholePath;
        }
        int lastDotPos = wholePath.lastIndexOf(".");
        // a dot before the last slash belongs to a folder name, not to the file
        if(lastDotPos<lastSlashPos){
            return wholePath.substring(lastSlashPos+1);
        }
        else{
            return wholePath.substring(lastSlashPos+1,lastDotPos);
        }
    }

    public static String wholePathToFileNameExt(String wholePath){
        // Adding 1 turns a missing slash (-1) into 0, so then the whole string is returned.
        int lastSlashPos=1+wholePath.lastIndexOf("/");
        return wholePath.substring(lastSlashPos);
    }

    /**
     * Without a dot, lastIndexOf gives -1 and the whole name is returned. The result never
     * includes the dot.
     */
    public static String getExt(String fileName){
        int lastDotPos = fileName.lastIndexOf(".");
        return fileName.substring(lastDotPos+1);
    }


     /**
      * Keeps the trailing slash, e.g. "dir/a.txt" gives "dir/". Without a slash, the input comes
      * back unchanged.
      */
     public static String wholePathToFolderPath(String wholePath){
        int lastSlashPos=wholePath.lastIndexOf("/");
        if(lastSlashPos<0){
            return wholePath;
        }
        return wholePath.substring(0,1+lastSlashPos);
    }

    /**
     * Keeps the folder and the old extension around the new name, e.g. "dir/old.txt" and "new"
     * give "dir/new.txt".
     */
    public static String getRenameFilePath(String old,String newName){
        int lastSlash=old.lastIndexOf("/");
        String folder;
        if(lastSlash<0){
            folder = "";
        }
        else{
            folder = old.substring(0,lastSlash+1);
        }
        String ext=FileUtils.getFilePathExt(old);
        return folder+newName+ext;
    }

    public static String getFileNameWithExt(String path){
        int lastSlashPos = path.lastIndexOf('/');
        if(lastSlashPos >= 0)
            return path.substring(lastSlashPos+1);
        return path;
    }

    /**
     * Orders by String.compareTo on the bare names, so case counts and "B" sorts before "a".
     */
    private static Comparator<File> fileNameComparator = new Comparator<File>() {
        @Override
        public int compare(File lhs, File rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    };
    /**
     * Empties both output lists first, then splits the array into folders and files and sorts each
     * part by name.
     */
    public static void sortDirsAndFiles(File[] files,
                                        List<File> sortedDirs,List<File> sortedFiles){
        sortedDirs.clear();
        sortedFiles.clear();
        for(File curFile:files){
            if(curFile.isDirectory())
                sortedDirs.add(curFile);
            else
                sortedFiles.add(curFile);
        }
        Collections.sort(sortedDirs,fileNameComparator);
        Collections.sort(sortedFiles,fileNameComparator);
    }

    /**
     * Cuts at the last dot of the name only, so "a.tar.gz" gives "a.tar", and a name that starts
     * with its only dot, such as ".hidden", gives "".
     */
    public static String getFileNameWithoutExt(File file){
        String name = file.getName();
        int lastDotPos = name.lastIndexOf('.');
        if(lastDotPos >= 0)
            return name.substring(0,lastDotPos);
        return name;
    }

    /**
     * Drops the last path segment, e.g. "a/b/c/" gives "a/b" and "/a/b" gives "/a".
     */
    public static String upperFolderPath(String folder){
        // Dropping the trailing slash first makes "a/b/" and "a/b" give the same parent. A path
        // with no other slash, such as "a/", comes back as "a".
        if(folder.endsWith("/"))
            folder=folder.substring(0,folder.length()-1);
        int pos=folder.lastIndexOf("/");
        if(pos>=0){
            return folder.substring(0,pos);
        }
        return folder;
    }


    /**
     * Takes the folder part of dstPath and the target, resolves both to canonical paths (which
     * removes ".." parts), and checks that the target equals that folder or lies below it.
     */
    private static boolean isInsideFolder(String dstPath, File target) throws IOException {
        int lastSlash = dstPath.lastIndexOf('/');
        String folder = lastSlash < 0 ? "" : dstPath.substring(0, lastSlash + 1);
        String basePath = new File(folder).getAbsoluteFile().getCanonicalPath();
        String targetPath = target.getAbsoluteFile().getCanonicalPath();
        if (targetPath.equals(basePath))
            return true;
        // The separator is appended so that a sibling such as "/data/outside" does not count as
        // being under "/data/out".
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        return targetPath.startsWith(basePath);
    }

    /**
     * Each entry is written to dstPath plus the entry name with no separator added, so dstPath
     * must end with '/'. On any IOException, including an entry that resolves outside dstPath, it
     * prints the stack trace and returns false. Files already extracted are left in place.
     */
    public static boolean unpackZip(String dstPath,String zipFilePath){
        InputStream is;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try
        {
            is = new FileInputStream(zipFilePath);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;

            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null)
            {
                String filename = ze.getName();
                // An entry name like "../x" canonicalises to a path outside dstPath and aborts the
                // whole extraction.
                if (!isInsideFolder(dstPath, new File(dstPath+filename))) {
                    throw new IOException("zip entry outside destination: " + filename);
                }
                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    File dir = new File(dstPath+filename);
                    dir.mkdirs();
                    continue;
                }
                // Zips need not hold entries for folders, so the parent folders are made here.
                new File(dstPath+filename).getParentFile().mkdirs();
                // Overwrites any existing file of the same name. The 1024-byte buffer is copied
                // until read returns -1 at the end of the current entry.
                fout = new FileOutputStream(dstPath+filename);
                while ((count = zis.read(buffer)) != -1)
                {
                    fout.write(buffer, 0, count);
                }
                // Each entry's file stream is closed here. The closeQuietly calls in finally only
                // matter when an exception leaves a stream open.
                fout.close();
                zis.closeEntry();
            }
            zis.close();
        }
        catch(IOException e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            IOUtils.closeQuietly(fout);
            IOUtils.closeQuietly(zis);
        }
        return true;
    }
}
