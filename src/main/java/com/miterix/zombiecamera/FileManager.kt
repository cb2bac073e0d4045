/*
 * Keeps an in-memory list of media file paths, shared through one lazily created instance.
 * initPhotosPaths rebuilds the list from the app's folder under the public pictures directory;
 * addPhoto, addVideo and deleteFile then change only the list, and position lookups read from it.
 * saveImage writes a bitmap there as a JPEG.
 */
package com.miterix.zombiecamera

import android.graphics.Bitmap
import android.os.Environment
import android.util.Log

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class FileManager {

	/**
	 * Holds entries from the folder listing first, then appended ones; positions are indexes into
	 * this list.
	 */
	private val arrFiles: MutableList<String> = ArrayList()
	var fileDeleted = false

	companion object {
		private var instance : FileManager? = null

		fun getInstance(): FileManager {
			if (instance == null) {
				instance = FileManager()
			}
			return instance!!
		}
		
		fun createFileNameFromUrl(url: String?): String {
            return url?.replace("[^a-zA-Z0-9]".toRegex(), "") ?: ""
        }
	}

	val filesPath: String
		get() = ZombieApplication.getInstance().applicationContext.filesDir.toString()
	
	/**
	 * Null when the list is empty.
	 */
	val lastPhotoUri: String?
		get() = getUriForPosition(arrFiles.size - 1)
	
	fun initPhotosPaths() {
        arrFiles.clear()

        val folder = File(
		        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
		        ZombieApplication.getInstance().getString(R.string.folder_name))
        if (!folder.exists()) {
	        folder.mkdirs()
        }

        val files = folder.listFiles()
        files?.forEach {
            arrFiles.add(it.absolutePath)
        }
    }

    fun addPhoto(file: File) {
    		Log.d("PhotoLog", "uri = $file")
            arrFiles.add(file.toString())
    }

    fun addVideo(file: File) {
    		Log.d("PhotoLog", "uri = ${file.absolutePath}")
            arrFiles.add(file.absolutePath)
    }

    val filesCount : Int
    	get() = arrFiles.size

    fun deleteFile(pos: Int) {
    		// Nothing in this class clears the flag; later positions shift down by one.
    		fileDeleted = true
    		arrFiles.removeAt(pos)
    }

    fun getUriForPosition(pos: Int): String? {
        // Only the empty case gives null; a position outside the list throws.
        return if (arrFiles.isEmpty()) null else "file:///" + arrFiles[pos]
    }

    fun getPath(pos: Int) : String? {
    	return if (arrFiles.isEmpty()) null else arrFiles[pos]
    }
    
	/** Gives null when the file cannot be written. */
	fun saveImage(folderName: String, fileName: String, image: Bitmap) : File? {
		val sdCardDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
		val file = File(sdCardDirectory, "$folderName/$fileName")
		try {
			// Creates the folderName directory if it is missing; 100 is the highest JPEG quality.
			file.parentFile.mkdirs()
			FileOutputStream(file).use { outStream ->
				image.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
			}
		} catch (e: IOException) {
			return null
		}

		return file
	}
}
