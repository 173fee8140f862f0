/*
 * Keeps the shared collage project in KDCollage static fields and moves it through three paths: it
 * writes the project to an Android Bundle and restores it, it changes the page shape (aspect ratio
 * or a 90° orientation flip) by resizing the page and rescaling every layer, and it exports a
 * rendered image. restoreProject creates any missing shared engine, saver and storage objects, so
 * it has to run before methods that use them. saveImage picks a directory and a timestamped name,
 * sizes the canvas with computeCanvasSize and starts SaveTask. SaveTask renders in the background,
 * then on the UI thread closes dialog 3, scans the file and reports or shares the result.
 */
package ru.dalvalia.android.collage;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;

import ru.dalvalia.android.collage.layout.BitmapShape;
import ru.dalvalia.android.collage.layout.CollageProject;
import ru.dalvalia.android.collage.layout.Shape;
import ru.dalvalia.android.collage.layout.StampItem;
import ru.dalvalia.android.collage.layout.TextItem;
import ru.dalvalia.android.collage.projects.ProjectStorage;
import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.ActivityHolder;
import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.FileNameUtils;
import ru.dalvalia.android.utils.FontUtils;
import ru.dalvalia.android.utils.RectFit;
import ru.dalvalia.android.utils.SystemUtils;
import ru.dalvalia.android.utils.media.MediaScanner;

// saving and exporting current project

public class ImageSaver {
  // background task
  public SaveTask saveTask = null;
  
  public ImageSaver() {
  }
  
  // PROJECT STATE
  public static boolean restoreProject(Activity activity, Bundle savedInstanceState) {
    boolean result = false;
    
    // If the engine already exists, the process survived (for example a configuration change) and
    // the engine still holds its file name and flags.
    boolean projectRestored = false;
    if (KDCollage.collageEngine != null) {
      projectRestored = true;
    }
    
    ActivityHolder.currentActivity = activity;
    SystemUtils.updateScreenSize(activity);
    FontUtils.init(activity);
    
    // Each shared object is created only when absent, so repeated calls reuse the existing
    // instances.
    if (KDCollage.collageEngine == null) KDCollage.collageEngine = new CollageProject(activity, null);
    if (KDCollage.imageSaver == null) KDCollage.imageSaver = new ImageSaver();
    if (KDCollage.projectStorage == null) KDCollage.projectStorage = new ProjectStorage(activity);
    
    try {
      // With no bundle or no serialized project the method returns false and leaves the fresh
      // empty engine in place.
      if (savedInstanceState != null && savedInstanceState.containsKey("key_project")) {
        boolean loaded = KDCollage.collageEngine.loadProject(savedInstanceState.getString("key_project"), -1.0F, projectRestored);
        if (loaded) {
          // For a surviving engine only the selection is refreshed; the bundle metadata is skipped
          // because the engine never lost it.
          if (projectRestored) {
            KDCollage.collageEngine.refreshSelection();
            return loaded;
          }
          KDCollage.collageEngine.fileName = savedInstanceState.getString("key_project_name");
          KDCollage.collageEngine.keepPageSize = savedInstanceState.getBoolean("key_project_fav");
          KDCollage.collageEngine.dirty = savedInstanceState.getBoolean("key_project_mod");
          KDCollage.collageEngine.selectLayer(savedInstanceState.getInt("key_project_SEL"));
        }
        result = loaded;
      }
    } catch (Throwable e) {
      DebugLog.logError(e);
    }

    return result;
  }
  
  /**
   * Writes the keys that restoreProject reads back; the key strings in both methods must stay
   * identical. Returns false when there is no engine or serialization throws, and in that case the
   * bundle may be only partly filled.
   */
  public static boolean saveProject(Bundle saveInstanceState) {
    boolean result = false;

    if (KDCollage.collageEngine != null) {
      try {
        saveInstanceState.putString("key_project", KDCollage.collageEngine.serializeProject());
        saveInstanceState.putString("key_project_name", KDCollage.collageEngine.fileName);
        saveInstanceState.putBoolean("key_project_fav", KDCollage.collageEngine.keepPageSize);
        saveInstanceState.putBoolean("key_project_mod", KDCollage.collageEngine.dirty);
        saveInstanceState.putInt("key_project_SEL", KDCollage.collageEngine.getSelectedIndex());
        result = true;
      } catch (Throwable e) {
        DebugLog.logError(e);
      }
    }
    return result;
  }
  
  // SAVE FULL-SIZE IMAGE
  public Point computeCanvasSize(byte size) {
    Point canvasSize = new Point();
    
    // k is the long side over the short side, so it is at least 1 whatever the orientation.
    float k = KDCollage.collageEngine.pageWidth > KDCollage.collageEngine.pageHeight ?
        (float)KDCollage.collageEngine.pageWidth / (float)KDCollage.collageEngine.pageHeight :
          (float)KDCollage.collageEngine.pageHeight / (float)KDCollage.collageEngine.pageWidth;
    // The code passed as size picks the short side in pixels; any other code keeps 240.
    int maxPair = 240;
    switch (size) {
      case 0:
        maxPair = 640;
        break;
      case 1:
        maxPair = 720;
        break;
      case 2:
        maxPair = 1024;
        break;
      case 3:
        maxPair = 1080;
        break;
      case 4:
        maxPair = 1280;
        break;
    }
    // Example: page 1500x1000 with size 2 gives k = 1.5, width = round(1536) + 2 = 1538 and height
    // = 1024.
    int width = Math.round(k * maxPair) + 2;
    int height = maxPair;
    
    // Height is at most 1280, so in practice only a long side above 1923 reaches this branch; it
    // is then fitted into a 1920 square for size 3 and a 1280 square otherwise.
    if (width > 1923 || height > 1923) {
      Rect rect = new Rect();
      switch (size) {
        case 3:
          rect.set(0, 0, 1920, 1920);
          break;
        default:
          rect.set(0, 0, 1280, 1280);
          break;
      }
      RectFit.fitRect(rect, rect, width, height);
      width = rect.width();
      height = rect.height();
    }
    
    // round down to multiples of 4
    width = (width / 4) * 4;
    height = (height / 4) * 4;
    
    // The long side goes on x only for landscape pages; square and portrait pages put the short
    // side on x.
    if (KDCollage.collageEngine.pageWidth > KDCollage.collageEngine.pageHeight)
      canvasSize.set(width, height);
    else
      canvasSize.set(height, width);
    
    return canvasSize;
  }

  
  // EDITOR METHODS
  public void applyAspectRatio(float ratio) {
    // Ratios within 0.01 of the current long-to-short ratio count as already applied and change
    // nothing.
    final double minDif = 0.01;
    
    // check source aspect ratio
    CollageProject p = KDCollage.collageEngine;
    float k = p.pageWidth > p.pageHeight ?
        (float)p.pageWidth / (float)p.pageHeight :
          (float)p.pageHeight / (float)p.pageWidth;
    float dif = Math.abs(k - ratio);
    if (dif <= minDif) return;
    
    System.gc();
    // The selection is cleared before the page is resized.
    p.setSelectedLayer(null);

    // Display size is read before setPageSize so kx and ky below are old size over new size.
    float w = p.width;
    float h = p.height;
    
    // The new ratio always sets the long side: width on a landscape page, height otherwise,
    // keeping the other side.
    if (p.pageWidth >= p.pageHeight && !p.portrait) {
      p.setPageSize(Math.round(ratio * p.pageHeight), p.pageHeight);
    } else {
      p.setPageSize(p.pageWidth, Math.round(ratio * p.pageWidth));
    }
    
    float kx = w / p.width;
    float ky = h / p.height;
    
    p.borderPainter.updatePaints();
    Shape item;
    int len = p.layerSet.items.size();
    for (int i = 0; i < len; i++) {
      item = p.layerSet.getItem(i);
      if (item == null) continue;
      
      item.relayout();
      // Dividing by old/new keeps each center at the same relative position on the resized page.
      item.center[0] = item.center[0] / kx;
      item.center[1] = item.center[1] / ky;
      
      // Text items keep a uniform scale: the factor of the axis that did not change is applied to
      // scale[1] and copied to scale[0].
      if (item.type == 3) {
        if (p.pageWidth >= p.pageHeight && !p.portrait) {
          item.scale[1] = item.scale[1] / ky;
          item.scale[0] = item.scale[1];
          item.updateBounds();
          ((TextItem)item).reverseClip();
          
        } else {
          item.scale[1] = item.scale[1] / kx;
          item.scale[0] = item.scale[1];
          item.updateBounds();
          ((TextItem)item).reverseClip();
        }
        
      } else if (item.type == 4) {
        if (p.pageWidth >= p.pageHeight && !p.portrait) {
          item.scale[1] = item.scale[1] / ky;
          item.scale[0] = item.scale[1];
          item.updateBounds();
          ((StampItem)item).reverseClip();
          
        } else {
          item.scale[1] = item.scale[1] / kx;
          item.scale[0] = item.scale[1];
          item.updateBounds();
          ((StampItem)item).reverseClip();
        }
      } else if (item.type == 2) {
        // An image with a clip outline is refitted to that outline instead of being rescaled.
        if (item.clip != null && item.clip.length > 0) {
          ((BitmapShape)item).fitBounds((RectF) null);
          
        } else {
          if (p.pageWidth >= p.pageHeight && !p.portrait) {
            item.scale[1] = item.scale[1] * ky;
            item.scale[0] = item.scale[1];
            item.updateBounds();
          } else {
            item.scale[1] = item.scale[1] * kx;
            item.scale[0] = item.scale[1];
            item.updateBounds();
          }
        }
      }
    }
    // Layout and redraw run once after all layers are updated rather than per item.
    p.updateLayout(true);
    p.redraw();
  }
  
  public void saveToFavorites(ActivitySaver view) {
    // The name is read before the add call so the delete targets the file the project used before
    // saving.
    String oldFileName = KDCollage.collageEngine.fileName;
    
    // save to new empty file
    if (KDCollage.projectStorage.addProject(KDCollage.collageEngine, KDCollage.collageEngine.fileName, true, true)) {
      // delete old file
      KDCollage.projectStorage.deleteProject(null, oldFileName, false);
      
      SystemUtils.showToast(view, view.getResources().getString(R.string.msg_saving_favorites_complete), Toast.LENGTH_SHORT);
    } else {
      SystemUtils.showToast(view, view.getResources().getString(R.string.msg_saving_favorites_error), Toast.LENGTH_SHORT);
    }
    KDCollage.collageEngine.redraw();
  }
  
  /**
   * Swaps page width and height and rotates every layer by 90°; flipPortrait chooses the rotation
   * direction.
   */
  public void flipOrientation(boolean flipPortrait) {
    CollageProject p = KDCollage.collageEngine;
    float w = p.width;
    float h = p.height;
    
    p.setPageSize(p.pageHeight, p.pageWidth);
    // Computed after setPageSize, so kx and ky are old display size over new display size.
    float kx = w / p.width;
    float ky = h / p.height;
    System.gc();
    
    p.setSelectedLayer(null);
    p.portrait = !p.portrait;
    // update layers
    p.borderPainter.updatePaints();

    Shape item;
    int len = p.layerSet.items.size();
    for (int i = 0; i < len; i++) {
      item = p.layerSet.getItem(i);
      if (item == null) continue;
      
      // Clip points are stored as normalized (x, y) pairs in 0..1; flipPortrait maps (x, y) to (y,
      // 1 - x), otherwise (x, y) becomes (1 - y, x), e.g. (0.2, 0.7) becomes (0.3, 0.2).
      if (item.clip != null && item.clip.length > 0) {
        for (int j = 0; j < item.clip.length; j += 2) {
          if (flipPortrait) {
            float cy = item.clip[j];
            item.clip[j] = item.clip[j + 1];
            item.clip[j + 1] = 1.0F - cy;
          } else {
            float cx = item.clip[j];
            item.clip[j] = 1.0F - item.clip[j + 1];
            item.clip[j + 1] = cx;
          }
        }
      }
      // relayout runs after the clip is rotated so the layer is rebuilt from the new outline.
      item.relayout();
      
      if (item.type == 2 && item.clip != null && item.clip.length > 0) {
        ((BitmapShape)item).fitBounds((RectF) null);
        
        // In this direction the text offset is rotated too: (dx, dy) becomes (-dy, dx).
        if (!flipPortrait) {
          int dx = ((BitmapShape)item).textDx;
          ((BitmapShape)item).textDx = -((BitmapShape)item).textDy;
          ((BitmapShape)item).textDy = dx;
        }
        
      } else {
        item.center[0] = item.center[0] / kx;
        item.center[1] = item.center[1] / ky;
        
        if (item.type == 3) {
          // Text and stamp scale is divided by the mean of both factors, e.g. kx = 0.5 and ky = 2
          // give 1.25.
          item.scale[1] = item.scale[1] / ((kx + ky) / 2.0F);
          item.scale[0] = item.scale[1];
          item.updateBounds();
          ((TextItem)item).reverseClip();
          
        } else if (item.type == 4) {
          item.scale[1] = item.scale[1] / ((kx + ky) / 2.0F);
          item.scale[0] = item.scale[1];
          item.updateBounds();
          ((StampItem)item).reverseClip();
          
        } else {
          item.scale[0] = item.scale[0] * kx;
          item.scale[1] = item.scale[0];
          item.updateBounds();
        }
      }
    }
    p.updateLayout(true);
    p.redraw();
  }
  
  /**
   * The result is false on every path; success or failure is reported later by SaveTask.
   */
  public boolean saveImage(final ActivitySaver activity, boolean shareMode, boolean wallpaperMode, byte size) {
    boolean result = false;
    // get current application data directory
    String path = SystemUtils.findStorageRoot("KD Collage", false);
    
    // Share mode writes into the Share subfolder, replacing the main storage root.
    if (shareMode)
      path = SystemUtils.getSubDir("KD Collage", "Share");
    
    if (path == null) {
      SystemUtils.showToast(activity, activity.getResources().getString(R.string.msg_no_create_dir), Toast.LENGTH_SHORT);
      return false;
    }
    
    // The extension follows the JPEG/PNG setting, and the timestamp prefix keeps names distinct
    // between saves.
    String fileName = FileNameUtils.getTimestamp(true, true);
    if (AppSettings.jpegFormat) {
      fileName += "-kdcollage.jpg";
    } else {
      fileName += "-kdcollage.png";
    }
    
    // save full-size bitmap
    saveTask = new SaveTask();
    saveTask.activity = activity;
    // projectName holds the target directory, not a project name.
    saveTask.projectName = path;
    saveTask.fileName = fileName;
    
    saveTask.size = computeCanvasSize(size);
    saveTask.wallpaper = wallpaperMode;
    saveTask.resolver = activity.getContentResolver();

    // Dialog 3 is shown before the task starts; showSaveResult removes it.
    activity.showDialog(3);
    // do in background
    saveTask.execute();
    
    return result;
  }

  public void deleteFromFavorites(ActivitySaver view) {
    if (KDCollage.projectStorage.deleteProject(KDCollage.collageEngine, KDCollage.collageEngine.fileName, true)) {
      SystemUtils.showToast(view, view.getResources().getString(R.string.msg_saving_favorites_del_complete), Toast.LENGTH_SHORT);
    } else {
      SystemUtils.showToast(view, view.getResources().getString(R.string.msg_saving_favorites_del_error), Toast.LENGTH_SHORT);
    }
  }
  
  // SaveTask
  public class SaveTask extends AsyncTask<Void , Integer, Boolean> {
    public ActivitySaver activity;
    public String projectName;
    public String fileName;
    
    public Point size;
    public boolean wallpaper;
    public ContentResolver resolver;
    
    @Override
    protected void onPreExecute() {
    }
    
    protected Boolean saveInBackground(Void... params) {
      boolean result = false;
      
      // Wallpaper mode only renders at the computed size and passes no directory or file name.
      if (!wallpaper) {
        result = KDCollage.collageEngine.saveImage(projectName, fileName, size.x, size.y, false, resolver);
      } else {
        result = KDCollage.collageEngine.renderImage(size.x, size.y);
      }
      
      return result;
    }
    
    /**
     * Runs on the UI thread through onPostExecute.
     */
    protected void showSaveResult(Boolean result) {
      boolean res = result.booleanValue();
      
      activity.removeDialog(3);
      // Clears the outer reference so the saver no longer holds a running task.
      saveTask = null;
      
      if (res) {
        MediaScanner scanner = new MediaScanner(ActivityHolder.currentActivity, projectName + File.separator + fileName);
        scanner.scan();
      }
      
      // Share handling follows the activity's shareMode field, not the flag passed to saveImage.
      if (activity.shareMode) {
        activity.shareFile(projectName, fileName);
      } else {
        if (wallpaper) {
          if (res) {
            SystemUtils.showToast(activity, activity.getResources().getString(R.string.msg_saving_wallpaper_complete), Toast.LENGTH_SHORT);
          } else {
            SystemUtils.showToast(activity, activity.getResources().getString(R.string.msg_saving_wallpaper_error), Toast.LENGTH_SHORT);
          }
        } else {
          if (res) {
            // The long success message shows the folder and file name so the user can find the
            // image.
            SystemUtils.showToast(activity, activity.getResources().getString(R.string.msg_saving_complete) + "\n" + File.separator + "KD Collage" + File.separator + fileName, Toast.LENGTH_LONG);
          } else {
            SystemUtils.showToast(activity, activity.getResources().getString(R.string.msg_saving_error), Toast.LENGTH_SHORT);
          }
        }
      }

      // Dropping references releases the activity once the task is done.
      size = null;
      activity = null;
      projectName = null;
      fileName = null;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
      return saveInBackground(params);
    }
    
    @Override
    protected void onPostExecute(final Boolean result) {
      showSaveResult(result);
    }
  }  
}
