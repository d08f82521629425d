/*
 * Persists a ResourcesInfo object with Java serialization to Resources.info inside a project
 * folder on external storage, whose name comes from the project_folder_name string resource.
 * saveResourcesInfo writes a _temp file next to the target and renames it over the target,
 * loadResourcesInfo reads it back through a class filter, and isResourcesAvailabel only checks
 * that the file exists.
 */
package com.galtenia.client;

import android.content.Context;
import android.os.Environment;

import de.myprospekt.androidWeb.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;

public class ResourceManager {

	public static final String RESOURCES_FOLDER_NAME = "Resources";
	public static final String RESOURCES_INFO_FILE_NAME = RESOURCES_FOLDER_NAME + ".info";

	private File resourcesInfoFile;

	public ResourceManager(final Context context) {
		String projectFolderName = context.getString(R.string.project_folder_name);

		// The path is fixed once in the constructor; the folder itself is created only when
		// saving.
		File projectFolder = new File(Environment.getExternalStorageDirectory(),projectFolderName);
		resourcesInfoFile = new File(projectFolder, RESOURCES_INFO_FILE_NAME);
		
	}

	public void saveResourcesInfo(ResourcesInfo resourcesInfo) throws IOException{
		final File parent = resourcesInfoFile.getParentFile();
		if(!parent.exists()) {
			parent.mkdirs();
		}

		// Writing to a separate _temp file means that an exception from writeObject skips the
		// rename and leaves the existing info file untouched.
		final File resourcesInfoFileTemp = new File(parent, resourcesInfoFile.getName()+"_temp");
		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(new FileOutputStream(resourcesInfoFileTemp));
			oos.writeObject(resourcesInfo);
			resourcesInfoFileTemp.renameTo(resourcesInfoFile);
		} finally {

			if(oos != null) {
				oos.close();
			}
		}
	}

	public ResourcesInfo loadResourcesInfo() throws IOException{

		// Returns null both when no file exists and when a class is rejected, since that
		// ClassNotFoundException is caught here; IOException still reaches the caller.
		if(resourcesInfoFile.exists()){
			ObjectInputStream ois = null;
			try {
				// only the classes that saveResourcesInfo writes are read back
				ois = new ObjectInputStream(new FileInputStream(resourcesInfoFile)) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// Any other class name is refused before it is loaded, so reading a file
						// that contains other serialized types fails.
						if (!desc.getName().equals(ResourcesInfo.class.getName()) && !desc.getName().equals(ResourceItem.class.getName())
								&& !desc.getName().equals(ArrayList.class.getName()))
							throw new ClassNotFoundException(desc.getName());
						return super.resolveClass(desc);
					}
				};
				return (ResourcesInfo) ois.readObject();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} finally {
				if(ois != null) {
					ois.close();
				}				
			}
		}
		return null;
	}

	public boolean isResourcesAvailabel() {
		return resourcesInfoFile.exists();
	}
}
