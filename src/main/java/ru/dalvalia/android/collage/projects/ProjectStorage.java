/*
 * Keeps the in-memory lists of saved collage projects, which live as ".kdpr" files in a "Recent"
 * and a "Favorites" folder under one external root, each with a ".preview" image beside it.
 * getFolder resolves and creates these folders and, on first use, copies both folders over from a
 * second storage root. refresh rebuilds every list from disk. The move and duplicate operations
 * call refresh again afterwards, while add and delete edit the lists directly, so the lists and
 * the folders can differ until the next refresh.
 */
package ru.dalvalia.android.collage.projects;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.OutputStream;
import java.util.Vector;

import ru.dalvalia.android.collage.layout.CollageProject;
import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.FileNameUtils;
import ru.dalvalia.android.utils.SystemUtils;
import ru.dalvalia.android.utils.file.FileUtils;

public class ProjectStorage {
	/**
	 * Filled by refresh with the ".kdpr" paths of the Recent folder, capped at 24 entries there;
	 * addProject inserts new saves at the front.
	 */
	public Vector<String> recentPaths;
	public Vector<String> favoritePaths;
	/**
	 * Up to four entries that refresh merges from both lists, each marked with the list it came
	 * from.
	 */
	public Vector<ProjectEntry> projectEntries;

	private Context context;

	public ProjectStorage(Context context) {
		this.context = context;
		recentPaths = new Vector<String>();
		favoritePaths = new Vector<String>();
		projectEntries = new Vector<ProjectEntry>();
	}

	/**
	 * One merged entry: the project path plus whether it came from the favorites list.
	 */
	public class ProjectEntry {
		public boolean favorite;
		public String path;
	}

	/**
	 * True when both names are equal ignoring case, or when both are existing directories whose
	 * listings have the same length and equal names at each position; any exception is logged and
	 * gives false.
	 */
	private boolean directoriesMatch(String dir1, String dir2) {
		try {
			if ((dir1 != null) && (dir2 != null) && dir1.equalsIgnoreCase(dir2)) {
				return true;
			}
			File check1 = new File(dir1);
			File check2 = new File(dir2);
			if (check1.exists() && check2.exists() && check1.isDirectory() && check2.isDirectory()) {
				String[] files1 = check1.list();
				String[] files2 = check2.list();
				if ((files1 != null) && (files2 != null) && (files1.length == files2.length)) {
					for (int i = 0; i < files1.length; i++) {
						if (!files1[i].equalsIgnoreCase(files2[i])) {
							return false;
						}
					}
					return true;
				}
			}
		} catch (Throwable e) {
			DebugLog.logError(e);
		}
		return false;
	}

	public String getFolder(boolean favorites) {
		String externalDir = Environment.getExternalStorageDirectory() + File.separator + "KD Collage";
		String internalDir = SystemUtils.findStorageRoot("KD Collage", false);
		// When both subfolders already match, the second root is dropped so the copy step below is
		// skipped.
		if (directoriesMatch(internalDir + File.separator + "Favorites", externalDir + File.separator + "Favorites")
					&& directoriesMatch(internalDir + File.separator + "Recent", externalDir + File.separator + "Recent")) {
			internalDir = null;
		}
		if (internalDir != null) {
			// Copy the project folders into the external folder once; config.dat marks the copy as done
			try {
				String[] dirs = {"Recent", "Favorites"};
				File extDir = new File(externalDir);
				File intDir = new File(internalDir);
				File configFile = new File(intDir, "config.dat");
				// config.dat is written only after both copies, so a run that fails partway copies
				// again next time.
				if (intDir.isDirectory() && intDir.exists() && !configFile.exists()) {
					for (String dir : dirs) {
						FileUtils.copy(new File(intDir, dir), new File(extDir, dir));
					}
					OutputStream os = FileUtils.openOutput(configFile, context.getContentResolver());
					if (os != null) {
						try {
							os.write("2.3".getBytes());
						} finally {
							os.close();
						}
					}
				}
			} catch (Throwable e) {
				DebugLog.logError(e);
			}
		}
		try {
			File dir = null;
			if (favorites)
				dir = new File(externalDir + File.separator + "Favorites");
			else
				dir = new File(externalDir + File.separator + "Recent");
			// mkdirs can fail silently, so existence is checked again and null is returned if the
			// folder is still missing.
			if (dir != null) {
				if (!dir.exists())
					dir.mkdirs();
				if (dir.exists())
					return dir.getAbsolutePath();
			}
		} catch (Throwable e) {
			DebugLog.logError(e);
		}
		return null;
	}

	public void refresh() {
		// A null folder is passed straight to the listing call; a null listing leaves that list
		// empty.
		FileUtils.FileListing recentFiles = FileUtils.listFilesByDate(getFolder(false));
		FileUtils.FileListing favoriteFiles = FileUtils.listFilesByDate(getFolder(true));
		Vector<Long> recentTime = new Vector<Long>();
		Vector<Long> favoriteTime = new Vector<Long>();
		recentPaths.clear();
		if (recentFiles != null) {
			// k counts accepted ".kdpr" files; the break after the 24th caps the recent list,
			// while favorites are not capped.
			int k = 0;
			for (int j = recentFiles.Paths.length, i = 0; i < j; i++) {
				if ((recentFiles.Paths[i] != null) && (recentFiles.Paths[i].endsWith(".kdpr"))) {
					recentPaths.add(recentFiles.Paths[i]);
					recentTime.add(recentFiles.ModifiedTimes[i]);
					k++;
					if (k > 23) {
						break;
					}
				}
			}
		}
		favoritePaths.clear();
		if (favoriteFiles != null) {
			for (int j = favoriteFiles.Paths.length, i = 0; i < j; i++) {
				if ((favoriteFiles.Paths[i] != null) && (favoriteFiles.Paths[i].endsWith(".kdpr"))) {
					favoritePaths.add(favoriteFiles.Paths[i]);
					favoriteTime.add(favoriteFiles.ModifiedTimes[i]);
				}
			}
		}
		// j and k index the recent and favorite lists, and t1 and t2 start at 1 so the loop runs
		// at least once.
		int j = 0;
		int k = 0;
		long t1 = 1;
		long t2 = 1;
		projectEntries.clear();
		try {
			// Each pass takes the later modification time, and an exhausted list reads as time 0.
			// With recent times [50, 30] and favorite times [40], the entries are recent 50,
			// favorite 40 and recent 30. The loop stops when both lists read 0 or four entries are
			// taken. A tie goes to the favorite.
			while ((projectEntries.size() < 4) && ((t1 != 0) || (t2 != 0))) {
				t1 = j < recentTime.size() ? recentTime.elementAt(j) : 0;
				t2 = k < favoriteTime.size() ? favoriteTime.elementAt(k) : 0;
				if ((t1 > t2) && (t1 != 0)) {
					ProjectEntry entry = new ProjectEntry();
					entry.favorite = false;
					entry.path = recentPaths.elementAt(j);
					projectEntries.add(entry);
					j++;
				} else if (t2 != 0) {
					ProjectEntry entry = new ProjectEntry();
					entry.favorite = true;
					entry.path = favoritePaths.elementAt(k);
					projectEntries.add(entry);
					k++;
				}
			}
		} catch (Throwable e) {
			DebugLog.logError(e);
		}
	}

	/**
	 * Renames the project and then its preview into the sibling Recent or Favorites folder,
	 * keeping the file name. It returns true only when both renames succeed, and it refreshes once
	 * the destination is built.
	 */
	public boolean moveProject(String path, boolean moveToRecent) {
		try {
			String srcFolder, dstFolder, newPath;
			if (path != null) {
				srcFolder = FileUtils.getParentPath(path);
				if (srcFolder != null) {
					// The destination is the grandparent of path plus the target folder and file
					// name, so ".../Root/Recent/a.kdpr" with moveToRecent false becomes
					// ".../Root/Favorites/a.kdpr".
					if (moveToRecent)
						dstFolder = FileUtils.getParentPath(srcFolder)
									+ File.separator + "Recent" + File.separator + FileUtils.getFileName(path);
					else
						dstFolder = FileUtils.getParentPath(srcFolder)
									+ File.separator + "Favorites" + File.separator + FileUtils.getFileName(path);
					if (dstFolder != null) {
						File srcFile = new File(path);
						File dstFile = new File(dstFolder);
						if (srcFile.renameTo(dstFile)) {
							srcFile = new File(path + ".preview");
							dstFile = new File(dstFolder + ".preview");
							if (srcFile.renameTo(dstFile))
								newPath = dstFolder;
							else
								newPath = null;
						} else {
							newPath = null;
						}
						refresh();
						return (newPath != null);
					}
				}
			}
		} catch (Throwable e) {
			DebugLog.logError(e);
		}
		return false;
	}

	/**
	 * Deletes only a path found in the chosen list, then deletes its preview without checking that
	 * result.
	 */
	public boolean deleteProject(CollageProject project, String path, boolean favorites) {
		if (path != null) {
			Vector<String> paths = favorites ? favoritePaths : recentPaths;
			int idx = -1;
			for (int i = 0, j = paths.size(); i < j; i++) {
				if (path.equals(paths.elementAt(i))) {
					idx = i;
					break;
				}
			}
			if ((idx != -1) && FileUtils.deleteFile(null, path)) {
				FileUtils.deleteFile(null, path + ".preview");
				// With a project given, the project is detached from the deleted file and marked
				// dirty, and the list keeps the path. Without one, the entry is removed from the
				// list.
				if (project != null) {
					project.keepPageSize = false;
					project.fileName = null;
					project.dirty = true;
				} else {
					if (favorites)
						favoritePaths.remove(idx);
					else
						recentPaths.remove(idx);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves in one of four ways, chosen by whether path is null and by favorites. On success the
	 * project is marked clean. Previews are written only when bgThread is true.
	 */
	public boolean addProject(CollageProject project, String path, boolean favorites, boolean bgThread) {
		boolean result = true;
		if (project != null) {
			int previewSize = context.getResources().getDimensionPixelSize(R.dimen.project_preview_size);
			String dstDir = getFolder(false);
			String dstFavDir = getFolder(true);
			// A new recent save gets a timestamped name, goes to the front of the list, and pushes
			// the list back to 23 by deleting the last file.
			if ((path == null) && !favorites && (dstDir != null)) {
				String dstFile = dstDir + File.separator
							+ FileNameUtils.getTimestamp(true, true) + ".kdpr";
				String dstPrvFile = dstFile + ".preview";
				if (project.saveProject(null, dstFile, context.getContentResolver())) {
					project.fileName = dstFile;
					project.keepPageSize = false;
					recentPaths.insertElementAt(dstFile, 0);
					if (recentPaths.size() > 23) {
						FileUtils.deleteFile(null, recentPaths.elementAt(recentPaths.size() - 1));
						recentPaths.remove(recentPaths.size() - 1);
					}
					if (bgThread)
						project.saveImage(null, dstPrvFile, previewSize, previewSize, true, context.getContentResolver());
				} else {
					result = false;
				}
			} else if ((path == null) && favorites && (dstFavDir != null)) {
				String dstFile = dstFavDir + File.separator
							+ FileNameUtils.getTimestamp(true, true) + ".kdpr";
				String dstPrvFile = dstFile + ".preview";
				if (project.saveProject(null, dstFile, context.getContentResolver())) {
					project.fileName = dstFile;
					project.keepPageSize = true;
					favoritePaths.insertElementAt(dstFile, 0);
					if (bgThread)
						project.saveImage(null, dstPrvFile, previewSize, previewSize, true, context.getContentResolver());
				} else {
					result = false;
				}
			} else if ((path != null) && !favorites) {
				// An existing project is saved under the same file name in the sibling folder of
				// the grandparent, as in moveProject.
				String dstFile = FileUtils.getParentPath(FileUtils.getParentPath(path))
							+ File.separator + "Recent" + File.separator + FileUtils.getFileName(path);
				String dstPrvFile = dstFile + ".preview";
				result = project.saveProject(null, dstFile, context.getContentResolver());
				if (result) {
					project.fileName = dstFile;
					project.keepPageSize = false;
					// Removing before inserting moves an existing entry to the front rather than
					// listing it twice.
					recentPaths.remove(dstFile);
					recentPaths.insertElementAt(dstFile, 0);
					if (bgThread)
						project.saveImage(null, dstPrvFile, previewSize, previewSize, true, context.getContentResolver());
				}
			} else if ((path != null) && favorites) {
				String dstFile = FileUtils.getParentPath(FileUtils.getParentPath(path))
							+ File.separator + "Favorites" + File.separator + FileUtils.getFileName(path);
				String dstPrvFile = dstFile + ".preview";
				result = project.saveProject(null, dstFile, context.getContentResolver());
				if (result) {
					project.fileName = dstFile;
					project.keepPageSize = true;
					favoritePaths.remove(dstFile);
					favoritePaths.insertElementAt(dstFile, 0);
					if (bgThread)
						project.saveImage(null, dstPrvFile, previewSize, previewSize, true, context.getContentResolver());
				}
			} else {
				result = false;
			}
		} else {
			result = false;
		}
		if (result && (project != null))
			project.dirty = false;
		return result;
	}

	/**
	 * Copies the project and its preview under a new timestamped name in the same folder. The
	 * result is true only if both copies succeed, and refresh runs either way.
	 */
	public boolean duplicateProject(String path, boolean favorite) {
		boolean result;
		if (path != null) {
			String folderPath = FileUtils.getParentPath(path);
			String newPath = folderPath + File.separator + FileNameUtils.getTimestamp(true, true) + ".kdpr";
			String newPrvPath = newPath + ".preview";
			if (folderPath != null) {
				if (SystemUtils.copyFile(path, newPath, false) && SystemUtils.copyFile(path + ".preview", newPrvPath, false)) {
					result = true;
				} else {
					result = false;
				}
				refresh();
				return result;
			}
		}
		return false;
	}
}
