/*
 * Unpacks a zip file into a destination directory, one entry at a time in archive order. extract
 * streams the archive and asks resolveEntry for a target File that must lie inside the
 * destination. Directory entries become directories, and file entries are copied into new files.
 * Errors are logged, not thrown, so a failure stops extraction partway and leaves the entries
 * already written on disk.
 */
package com.garridex.util.zip;

import android.util.Log;

import com.garridex.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {
	
	public static void extract(File file , File dest){
		ZipInputStream zin = null;
		try{
			zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
			ZipEntry entry = null;
			// getNextEntry moves zin to the next entry's data, so reading zin below yields only
			// that entry's bytes.
			while((entry = zin.getNextEntry())!=null){
				if(entry.isDirectory()){
					String newDir = resolveEntry(dest, entry.getName()).getAbsolutePath();
					File dir = new File(newDir);
					if(!dir.mkdirs())
						Log.e("ZipUtils", "Couldn't create subdirectory "+ newDir);
				}
				else{
					String zipFileName = entry.getName();
					File f = resolveEntry(dest, zipFileName);
					// Parent directories are created here because an archive may list a file
					// before its directory entry, or without one.
					f.getParentFile().mkdirs();
					OutputStream out = null;
					try{
						out = new BufferedOutputStream(new FileOutputStream(f)); 
						Utils.copyStreams(zin, out);
					}finally{
						// Only out is closed here, so zin stays open for the next getNextEntry
						// call.
						Utils.closeStream(out);
					}
				}
			}
		}catch(Exception ex){
			Log.e("ZipUtils", "Couldn't complete zip extraction", ex );
		}finally{
			Utils.closeStream(zin);
		}
	}
	
	private static File resolveEntry(File dest, String name) throws IOException{
		File f = new File(dest, name);
		String destPath = dest.getCanonicalPath();
		String path = f.getCanonicalPath();
		// The separator is appended so that a sibling such as /data/xy is not accepted for a
		// destination of /data/x. A path equal to the destination also passes. Example: with dest
		// /data/x, the entry ../y becomes /data/y and is rejected, and the catch in extract then
		// ends extraction.
		String prefix = destPath.endsWith(File.separator) ? destPath : destPath + File.separator;
		if(!path.equals(destPath) && !path.startsWith(prefix))
			throw new IOException("Zip entry outside of target directory: " + name);
		return f;
	}
}
