/*
 * Recursively copies a folder inside the app's assets into a filesystem directory. Names without a
 * dot are treated as subfolders. Files that already exist are not overwritten but are skipped
 * through, so their size still counts toward progress. Each .zip is unpacked in place and deleted
 * when unpacking succeeds. Progress is one static byte counter, reset by the public entry point
 * and advanced across the whole recursion.
 */
package com.bradetia.mikumikuar.utils;

import android.content.Context;

import com.bradetia.mikumikuar.activity.components.ProcBarChange;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.tika.io.IOUtils;

public class AssetsCopy {
	private static final String TAG = "CopyAssets";
	/**
	 * Running byte count shared by every recursive level. It is reset only at the start of the
	 * public copyAssets call.
	 */
	private static int procSize = 0;
	
	private AssetsCopy() {}

	/**
	 * 复制assets下特定文件到指定目录下
	 *
	 * @param context         Context引用，如在activity中：this关键词
	 * @param assetsFileName  以assets文件夹的根目录算起，相对路径写法，如：intro.txt
	 * @param workingPath     输出文件位置，如：/mnt/sdcard/(末尾一定要带'/')
	 */
	public static void copyAssets(Context context, String assetsFileName, String workingPath ){
		
		// With pb null, every progress step is skipped, so a totalSize of 0 is never used as a
		// divisor.
		copyAssets(context, assetsFileName, workingPath, null, 0);
	}
	
	/**
	 * totalSize is the expected number of bytes across all files and is the denominator for
	 * percentages. For example, 512 of 2048 bytes gives 25.
	 */
	public static void copyAssets(Context context, String assetsFileName, String workingPath, ProcBarChange pb, int totalSize ){
		
		procSize = 0;
		
		if(pb != null) pb.show();
		
		copyAssetsBase(context, assetsFileName, workingPath, pb, totalSize);
	}
	
	
	private static void copyAssetsBase(Context context, String assetsFileName, String workingPath, ProcBarChange pb, int totalSize)
	{
		String[] fileList = null;
		try {
			fileList = context.getResources().getAssets().list(assetsFileName);
		} catch (IOException e) {
			// If the listing fails, the method returns quietly and nothing under this path is
			// copied.
			return;
		}

		File workingDir = new File(workingPath);
		// 如果文件路径不存在
		if (!workingDir.exists()) {
			// 创建文件夹
			if (!workingDir.mkdirs()) {
				// Failure is only logged. Each later file open then fails and is caught per file.
				Log.e(TAG, "cannot create directory.");
			}
		}

		for (int i = 0; i < fileList.length; i++) {
			InputStream in = null;
			OutputStream out = null;
			try {
				String fileName = fileList[i];
				Log.i(TAG, "i=" + i+"total="+fileList.length+"try to proc "+fileName);
				// we make sure file name not contains '.' to be a folder.
				if (!fileName.contains(".")) {
					// At the root, assetsFileName is empty, so child paths get no leading "/".
					if (assetsFileName.length() == 0) {
						copyAssetsBase(context, fileName, workingPath + fileName + "/",pb,totalSize);
					} else {
						copyAssetsBase(context, assetsFileName + "/" + fileName, workingPath + fileName
								+ "/",pb,totalSize);
					}
					continue;
				}
				File outFile = new File(workingDir, fileName);
				String inFile = assetsFileName.length() != 0 ? assetsFileName + "/" + fileName : fileName;
				// An existing output file is kept. Its asset stream is skipped instead of copied,
				// only to advance progress.
				boolean isExist = outFile.exists();
				in = context.getAssets().open(inFile);
				if (!isExist) {
					out = new FileOutputStream(outFile);
				}
				byte[] buffer = new byte[1024];
				int len = 0;
				if (isExist) {
					long skipLen = 0;
					// Skips in 1 MiB steps. A skip of 0, or any step shorter than 1 MiB, ends the
					// file.
					while ((skipLen = in.skip(1024 * 1024)) != 0) {
						if(pb != null)
						{
							// The percentage is computed before and after adding the bytes, so
							// pb.change fires only when the integer percent changes. For example,
							// with a total of 2048, going from 500 to 512 moves 24 to 25.
							int percentBefore = (int) (procSize * 100.0 / totalSize);
							procSize += skipLen;
							Log.i(TAG, "procSize="+procSize);
							int percentNew = (int) (procSize * 100.0 / totalSize);
							if (percentNew != percentBefore) {
								Log.i(TAG, "pb.change "+percentNew);
								pb.change(percentNew);
							}
						}
						
						if (skipLen != 1024 * 1024) {
							break;
						}
					}
						
				} else {
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
						if(pb != null)
						{
							int percentBefore = (int) (procSize * 100.0 / totalSize);
							procSize += len;
							Log.i(TAG, "procSize="+procSize);
							int percentNew = (int) (procSize * 100.0 / totalSize);
							if (percentNew != percentBefore) {
								Log.i(TAG, "pb.change "+percentNew);
								pb.change(percentNew);
							}
						}
					}
				}
					
				in.close();
				if (!isExist) {
					out.close();
				}
				// 检测解压包，解压失败时保留压缩包
				if ("zip".equalsIgnoreCase(FileUtils.getExt(outFile.getName()))) {
					// Unpacks into the zip's own directory. If the zip was already present and
					// only skipped, it is unpacked again. If unpackZip returns false, the zip is
					// kept.
					if (FileUtils.unpackZip(outFile.getParentFile().getAbsolutePath() + "/", outFile.getAbsolutePath())) {
						outFile.delete();
					}
				}

			} catch (FileNotFoundException e) {
				// Errors are handled per entry: they are logged, and the loop goes on with the
				// next name.
				Log.i(TAG, "FileNotFoundException");
				e.printStackTrace();
			} catch (IOException e) {
				Log.i(TAG, "IOException");
				e.printStackTrace();
			} finally {
				// Covers exits by exception. out stays null for files that already existed.
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}
		}
	}
}
