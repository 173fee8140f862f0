/*
 * Keeps the state of one collage being edited: the page proportions, the border and corner
 * settings, an on-screen preview buffer with an overlay buffer, and the layer collection. Touches
 * are mapped from view coordinates into preview-buffer coordinates through contentRect and zoom,
 * then passed to the selection handles, the layers or the background painter. drawPage first
 * paints layers into the two buffers and later copies them into the view canvas. State goes to and
 * from XML through writeXml and applySettings. Full-size output frees the preview with
 * releaseBitmaps, paints into a new bitmap with drawToBitmap, then rebuilds everything with
 * reloadSaved, so those calls must stay paired.
 */
package ru.dalvalia.android.collage.layout;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import ru.dalvalia.android.collage.AppSettings;
import ru.dalvalia.android.collage.WallpaperHelper;
import ru.dalvalia.android.collage.style.TextStyle;
import ru.dalvalia.android.collage.templates.CollageTemplateLoader;
import ru.dalvalia.android.collage.view.ProjectView;
import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.RectFit;
import ru.dalvalia.android.utils.SystemUtils;
import ru.dalvalia.android.utils.file.FileUtils;
import ru.dalvalia.android.utils.media.BitmapCache;
import ru.dalvalia.xml.XmlDocument;
import ru.dalvalia.xml.XmlElement;

public class CollageProject {
	public Context context;
	public ProjectView view;
	public Collage layerSet;

	/**
	 * pageWidth and pageHeight are the proportions stored in the project file; width and height
	 * are the pixel size of the preview buffers after fitting those proportions into the view.
	 */
	public int pageWidth;
	public int pageHeight;
	public int width;
	public int height;
	/**
	 * Chooses the formula in setBorderSize, and a value of 1 makes applySettings apply the
	 * built-in template after loading.
	 */
	public int borderVersion;
	public int borderSize;
	public int cornerSize;
	public boolean portrait;
	public String fileName;
	public String templateName;
	public boolean keepPageSize;

	/**
	 * Area of the view where the preview buffer is drawn, already scaled by zoom; onTouch
	 * subtracts its left and top edges before dividing by zoom.
	 */
	public Rect contentRect;
	public Rect viewRect;

	public boolean rendering;
	public float zoom;
	public GlowStyle borderPainter;

	/**
	 * A value of -1 means no measured view size is known yet, so setPageSize falls back to the
	 * screen size.
	 */
	public int viewWidth, viewHeight;
	public int displayHeight;

	private Paint shadowPaint;

	public float cornerRadius;
	public float borderWidth;
	
	private boolean swapMode;
	/**
	 * Written by releaseBitmaps and read back by reloadSaved.
	 */
	private String savedState;
	public boolean dirty;
	
	private Canvas overlayCanvas;
	private Canvas canvas;
	private ItemListener listener;
	/**
	 * Re-entry guard for drawPage; invalidateView and redraw also do nothing while it is set.
	 */
	private boolean drawing;
	private boolean frozen;
	private Bitmap bitmap;
	private Bitmap overlayBitmap;
	private Paint bitmapPaint;

	public CollageProject(Context context, ProjectView view)
	{
		this.context = context;
		this.viewWidth = -1;
		this.viewHeight = -1;
		this.fileName = null;
		this.templateName = null;
		this.keepPageSize = false;
		contentRect = new Rect();
		viewRect = new Rect();
		this.view = view;
		// viewWidth and viewHeight are -1 here, so the buffers are sized from the screen. layerSet
		// is still null, so updateLayout skips refreshSelection.
		setPageSize(100, 100);
		portrait = false;
		rendering = false;
		drawing = false;
		frozen = false;
		zoom = 1.0f;
		layerSet = new Collage(this);
		borderPainter = new GlowStyle(this);
		bitmapPaint = new Paint();
		shadowPaint = new Paint();
		borderVersion = 1;
		// Runs after setPageSize and after borderPainter exists, because both the corner radius
		// and the border width are derived from width and height, and setCornerSize writes to
		// borderPainter.
		setCornerSize(0);
		setBorderSize(4);
		dirty = false;
		swapMode = false;
	}

	// Рендеринг изображения с заданными размерами
	public Bitmap renderToBitmap(int dstWidth, int dstHeight, boolean restorePreview) {
		Bitmap result = null;
		try {
			rendering = true;
			try {
				// The selection is cleared so that its handles are not painted into the rendered
				// image, and it is not restored afterwards.
				layerSet.selection.select(null);
				drawPage(null, true);
			}
			finally {
				rendering = false;
			}
			// The output size is fitted to the preview buffer's proportions, so the result is a
			// scaled copy of the preview and never has more detail than it. On failure null is
			// returned.
			Rect scaledRect = new Rect(0, 0, dstWidth, dstHeight);
			RectFit.fitRect(scaledRect, scaledRect, bitmap.getWidth(), bitmap.getHeight());
			result = Bitmap.createScaledBitmap(bitmap, scaledRect.width(), scaledRect.height(), true);
		}
		catch (Throwable e) {
			DebugLog.logError(e);
		}
		finally {
			if (restorePreview) redraw();
		}
		return result;
	}

	// Масштабирование
	public void setZoom(float value) {
		// Values outside 0.1 to 18, or equal to the current zoom, are ignored. updateLayout(false)
		// then resizes contentRect around its centre.
		if ((zoom != value) && (value >= 0.1) && (value <= 18)) {
			zoom = value;
			invalidateView();
			updateLayout(false);
		}
	}

	// Выбор фигуры по индексу
	public void selectLayer(int index) {
		Shape item = layerSet.getItem(index);
		layerSet.selection.select(item);
	}

	// Установка размера рабочей области
	public void setPageSize(int width, int height) {
		// Уничтожаем старый растр
		if (bitmap != null) bitmap.recycle();
		// The old buffers are freed before the new ones are allocated, so both pairs never occupy
		// memory at the same time.
		if (overlayBitmap != null) overlayBitmap.recycle();
		canvas = null;
		overlayCanvas = null;
		bitmap = null;
		overlayBitmap = null;
		// Размеры для рабочей области на экране
		int shadowSize = (context != null) ? context.getResources().getDimensionPixelSize(R.dimen.project_shadow_size): 0;
		Rect targetSize = null;
		if ((viewWidth > 0) && (viewHeight > 0)) {
			// Two shadow widths are reserved on each side. For example, with a 10 px shadow and a
			// 1080x1500 view the box is 1040x1460, which is then fitted to the page proportions.
			targetSize = new Rect(0, 0, viewWidth - (4 * shadowSize), viewHeight - (4 * shadowSize));
		}
		else {
			targetSize = new Rect(0, 0, SystemUtils.screenWidth - (4 * shadowSize), SystemUtils.screenHeight - (4 * shadowSize));
		}
		RectFit.fitRect(targetSize, targetSize, width, height);
		// Сохраняем размеры
		this.pageWidth = width;
		this.pageHeight = height;
		displayHeight = SystemUtils.screenHeight;
		// Выделяем память под растровый буфер
		System.gc();
		this.width = targetSize.width();
		this.height = targetSize.height();
		this.bitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
		this.bitmap.prepareToDraw();
		System.gc();
		this.canvas = new Canvas(this.bitmap);
		overlayBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888);
		overlayBitmap.prepareToDraw();
		overlayCanvas = new Canvas(overlayBitmap);
		// Resets zoom so the new buffers fill the view.
		updateLayout(true);
	}

	// Рендеринг изображения в заданный растр
	public void drawToBitmap(Bitmap bg, int width, int height) {
		boolean borderDrawed = false;
		System.gc();
		try {
			if (bg != null) {
				int count = layerSet.items.size();
				bg.eraseColor(0);
				Canvas canvas = new Canvas(bg);
				// The background is painted first. The border frame is painted once, either just
				// before the first layer without a clip or after the last layer when every layer
				// has a clip. For layers [clipped, clipped, unclipped] the frame lands between
				// index 1 and index 2. With no layers, no frame is drawn.
				borderPainter.resize(width, height);
				borderPainter.drawBox(canvas, width, height, true);
				Matrix m = new Matrix();
				for (int i = 0; i < count; i++) {
					Shape item = layerSet.getItem(i);
					if (item.clip == null) {
						if (!borderDrawed) {
							borderPainter.rebuildPath(false, width, height);
							borderPainter.drawBox(canvas, width, height, false);
							borderDrawed = true;
						}
						layerSet.getItem(i).renderTo(canvas, width, height, m);
					}
					else {
						layerSet.getItem(i).renderTo(canvas, width, height, m);
						if ((!borderDrawed) && (i == count - 1)) {
							borderPainter.rebuildPath(false, width, height);
							borderPainter.drawBox(canvas, width, height, false);
							borderDrawed = true;
						}
					}
				}
			}
		}
		catch (Throwable e) {
			// bg is non-null here unless the failure came from the bg null check, which cannot
			// throw, so a failed render frees the target bitmap. Callers check isRecycled and
			// write nothing.
			bg.recycle();
			DebugLog.logError(e);
		}
	}

	public void drawPage(Canvas canvas, boolean isRender) {
		// The guard matters because the second branch can call updateLayout, which may reload the
		// project, and that reload calls drawPage(null, true) again.
		if (drawing) return;
		drawing = true;
		try {
			// When isRender is true but the buffers are missing, control falls through to the
			// view-canvas branch whenever a canvas is passed.
			if ((isRender) && (bitmap != null) && (overlayBitmap != null) && (this.canvas != null) && (overlayCanvas != null)) {
				bitmap.eraseColor(0);
				overlayBitmap.eraseColor(0);
				borderPainter.rebuildPath(false, width, height);
				borderPainter.draw(this.canvas, true);
				layerSet.draw(this.canvas, overlayCanvas);
			}
			else if (canvas != null) {
				// A contentRect with right below 1 has not been laid out yet.
				if (contentRect.right < 1) updateLayout(true);
				canvas.drawRect(contentRect, shadowPaint);
				canvas.save();
				canvas.clipRect(contentRect);
				canvas.drawBitmap(bitmap, null, contentRect, bitmapPaint);
				// The selection is drawn twice: once clipped to the page beneath the overlay, and
				// once unclipped after restore, so that its handles can extend past the page edge.
				layerSet.selection.drawSelection(canvas, true);
				canvas.drawBitmap(overlayBitmap, null, contentRect, bitmapPaint);
				canvas.restore();
				layerSet.selection.drawSelection(canvas, false);
			}
		}
		catch (Throwable e) {
			DebugLog.logError(e);
		}
		// Reset outside a finally block, but the catch takes every Throwable, so the flag is
		// cleared on every path.
		drawing = false;
	}

	// Обработчик касаний
	public void onTouch(MotionEvent event) {
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();
		float iX, iY;
		// Maps view pixels to preview-buffer pixels. For example, contentRect.left 40, zoom 2 and
		// x 240 give iX 100.
		iX = (x - contentRect.left) / zoom;
		iY = (y - contentRect.top) / zoom;
		Shape touchedItem = layerSet.findItemAt(iX, iY);

		// Перемещение выделенной области
		if ((action == MotionEvent.ACTION_DOWN) && (layerSet.selection.hitHandle(x, y, iX, iY)) && ((layerSet.selection.dragMode == 1) || ((touchedItem != null) && (layerSet.selection.target != null) && (touchedItem.indexInCollage() <= layerSet.selection.target.indexInCollage())))) {
			layerSet.selection.beginDrag(iX, iY);
		}
		else {
			// Обработчик слоев
			if ((view != null) && (!view.getHandMode())) touchedItem = layerSet.onTouch(iX, iY, action);
			// Обработчик фона
			if (touchedItem == null) borderPainter.onTouch(action, x, y);
			if (action == MotionEvent.ACTION_DOWN) {
				if (listener != null) listener.onItemChanged(touchedItem);
				// This canvas is the preview buffer's field, so with isRender true the call
				// re-renders the buffers instead of drawing to the view.
				drawPage(canvas, true);
				invalidateView();
			}
		}
	}
	
	// Запись параметров коллажа в xml
	public void writeXml(XmlElement parent) {
		if (parent != null) {
			try {
				// The element is emptied and rebuilt. Layers are written in collage order, and
				// applySettings depends on that order when it matches layers during undo.
				parent.clear();
				parent.tagName = "KDCollage";
				XmlElement node = parent.addChild("Settings");
				XmlElement n = node.addChild("PageW");
				n.text = Integer.toString(pageWidth);
				n = node.addChild("PageH");
				n.text = Integer.toString(pageHeight);
				n = node.addChild("Portrait");
				n.text = Boolean.toString(portrait);
				n = node.addChild("BorderVersion");
				n.text = Integer.toString(borderVersion);
				n = node.addChild("BorderSize");
				n.text = Integer.toString(borderSize);
				n = node.addChild("CornerSize");
				n.text = Integer.toString(cornerSize);
				if (templateName != null) {
					n = node.addChild("TemplateName");
					n.text = templateName;
				}
				borderPainter.writeState(parent.addChild("Bg"));
				if (layerSet.textLayout != null) layerSet.textLayout.writeFields(node.addChild("TextStyleDef"));
				if (layerSet.stampLayout != null) layerSet.stampLayout.writeFields(node.addChild("StampStyleDef"));
				for (int i = 0; i < layerSet.items.size(); i++) {
					layerSet.getItem(i).saveState(parent.addChild("Layer"));
				}
			}
			catch (Throwable e) {
				DebugLog.logError(e);
			}
		}
	}

	public void setSelectedLayer(Shape value) {
		layerSet.selection.select(value);
	}

	// Обработчик изменения текущего слоя
	public void setListener(ItemListener value) {
		listener = value;
	}
	
	// Swap mode: while the swap panel is open, only images can be selected
	public void setSwapMode(boolean value) {
		swapMode = value;
	}

	public boolean isSwapMode() {
		return swapMode;
	}

	// Загрузка параметров коллажа из потока
	public boolean readProject(InputStream src) {
		boolean res = false;
		try {
			// The buffer is sized by available() and filled by one read call. An empty stream
			// returns false without parsing anything.
			int l = src.available();
			byte[] data = new byte[l];
			if (data.length > 0) {
				src.read(data);
				String xmlStr = new String(data, "utf-8");
				XmlDocument document = new XmlDocument();
				document.parse(xmlStr);
				// A document whose root has no children is treated as a failed load.
				if ((document.root.children != null) && (document.root.children.length > 0)) {
					res = applySettings(document.root, -1, false);
				}
				document.root.clear();
				System.gc();
			}
		}
		catch (Throwable e) {
			DebugLog.logError(e);
		}
		return res;
	}

	public boolean writeProject(OutputStream dest) {
		boolean res = false;
		try {
			XmlDocument document = new XmlDocument();
			writeXml(document.root);
			// Nothing is written, and false is returned, when writeXml produced no children.
			if ((document.root.children != null) && (document.root.children.length > 0)) {
				String xmlStr = document.toXml();
				byte[] data = xmlStr.getBytes("utf-8");
				dest.write(data);
				dest.flush();
				res = true;
			}
		}
		catch (Throwable e) {
			DebugLog.logError(e);
		}
		return res;
	}

	// Загрузка параметров коллажа из строки
	public boolean loadProject(String state, float targetRatio, boolean isUndo) {
		boolean res = false;
		if (state != null) {
			try {
				XmlDocument document = new XmlDocument();
				document.parse(state);
				res = applySettings(document.root, targetRatio, isUndo);
				document.root.clear();
			}
			catch (Throwable e) {
				System.gc();
				DebugLog.logError(e);
			}
		}
		return res;
	}

	// Сохранение изображения коллажа: из растра предпросмотра или с полной отрисовкой
	public boolean saveImage(String outPath, String filename, int width, int height, boolean fromPreview, ContentResolver resolver) {
		boolean res = false;
		OutputStream dest = null;
		try {
			try {
				File f;
				// If the target cannot be opened, the catch retries with only the bare file name
				// inside the app's storage folder. The directory part is stripped only when
				// outPath is null.
				if (outPath != null) f = new File(outPath, filename);
				else f = new File(filename);
				dest = FileUtils.openOutput(f, resolver);
			}
			catch (Throwable e) {
				// Запасной вариант: сохранение в общую папку приложения
				if (outPath == null) {
					int pos = filename.lastIndexOf(File.separator);
					if (pos >= 0) filename = filename.substring(pos + 1);
				}
				String dir = SystemUtils.findStorageRoot("KD Collage", true);
				dest = FileUtils.openOutput(new File(dir, filename), resolver);
			}
			// The preview path is fast but limited to the preview resolution. The other path
			// renders at full width and height after freeing the preview buffers.
			if (fromPreview) {
				Bitmap bmp = renderToBitmap(width, height, false);
				try {
					// JPEG is chosen only for names ending in lower-case ".jpg"; every other name
					// is written as PNG.
					if (filename.endsWith(".jpg")) res = bmp.compress(Bitmap.CompressFormat.JPEG, AppSettings.jpegQuality, dest);
					else res = bmp.compress(Bitmap.CompressFormat.PNG, 100, dest);
				}
				finally {
					if (bmp != null) bmp.recycle();
				}
			}
			else {
				try {
					if (releaseBitmaps()) {
						BitmapCache cache = new BitmapCache();
						try {
							Bitmap bg = cache.createBitmap(width, height);
							drawToBitmap(bg, width, height);
							// A failed render has recycled bg, so nothing is written.
							if (bg != null && !bg.isRecycled()) {
								if (filename.endsWith(".jpg")) res = bg.compress(Bitmap.CompressFormat.JPEG, AppSettings.jpegQuality, dest);
								else res = bg.compress(Bitmap.CompressFormat.PNG, 100, dest);
							}
						}
						finally {
							cache.recycleAll();
						}
					}
				}
				finally {
					System.gc();
					// Runs even when rendering or compression fails, so the editor's buffers and
					// layers are rebuilt from the state saved by releaseBitmaps.
					reloadSaved();
				}
			}
			dest.flush();
			dest.close();
		}
		catch (Throwable e) {
			DebugLog.logError(e);
			res = false;
		}
		finally {
			if (dest != null) {
				try {
					dest.close();
				}
				catch (Throwable e) {
					DebugLog.logError(e);
					res = false;
				}
			}
		}
		return res;
	}

	// Сохранение коллажа
	public boolean saveProject(String outPath, String filename, ContentResolver resolver) {
		boolean res = false;
		// A project with no layers writes nothing and returns false.
		if ((layerSet != null) && (layerSet.items != null) && (layerSet.items.size() > 0)) {
			OutputStream dest = null;
			try {
				File f;
				if (outPath != null) f = new File(outPath, filename);
				else f = new File(filename);
				dest = FileUtils.openOutput(f, resolver);
				try {
					res = writeProject(dest);
				}
				finally {
					dest.flush();
					dest.close();
				}
			}
			catch (Throwable e) {
				DebugLog.logError(e);
				res = false;
			}
			finally {
				if (dest != null) {
					try {
						dest.close();
					}
					catch (Throwable e) {
						DebugLog.logError(e);
						res = false;
					}
				}
			}
		}
		return res;
	}

	// Загрузка параметров коллажа из файла
	public boolean loadProjectFile(String folder, String path, boolean keepSize) {
		InputStream src = null;
		boolean res = false;
		try {
			File f = null;
			if (folder != null) f = new File(folder, path);
			else f = new File(path);
			src = new FileInputStream(f);
			try {
				res = readProject(src);
				// fileName and keepPageSize change only after a successful load.
				if (res) {
					this.fileName = path;
					this.keepPageSize = keepSize;
				}
			}
			finally {
				src.close();
			}
		}
		catch (Throwable e) {
			DebugLog.logError(e);
		}
		finally {
			if (src != null) {
				try {
					src.close();
				}
				catch (Throwable e) {
					DebugLog.logError(e);
				}
			}
		}
		return res;
	}

	// Чтение параметров коллажа из xml
	public boolean applySettings(XmlElement root, float targetRatio, boolean isUndo) {
		if (root != null) {
			try {
				XmlElement node = root.getChild("Settings");
				if (node != null) {
					// Outside undo this clears every layer and shrinks the buffers to 1x1 before
					// the page size is read. A missing PageW or PageH throws, which is caught, and
					// false is returned.
					if (!isUndo) resetZoom();
					XmlElement child = node.getChild("PageW");
					int w = Integer.parseInt(child.text);
					child = node.getChild("PageH");
					int h = Integer.parseInt(child.text);
					// For example, h 1000 and targetRatio 0.75 give w 750.
					if (targetRatio > 0) w = Math.round(h * targetRatio);
					// Must run before setCornerSize and setBorderSize, whose derived sizes use the
					// new buffer width and height.
					setPageSize(w, h);
					child = node.getChild("Portrait");
					if (child != null) portrait = Boolean.parseBoolean(child.text);
					else portrait = false;
					// The stored flag survives only for square pages; otherwise the actual
					// proportions decide.
					if (w > h) portrait = false;
					if (w < h) portrait = true;
					// BorderVersion is read before setBorderSize because the border formula
					// depends on it. Missing values default to version 1, corner 8 and border 20.
					child = node.getChild("BorderVersion");
					if (child != null) borderVersion = Integer.parseInt(child.text);
					else borderVersion = 1;
					templateName = null;
					child = node.getChild("TemplateName");
					if (child != null) templateName = child.text;
					child = node.getChild("CornerSize");
					if (child != null) setCornerSize(Integer.parseInt(child.text));
					else setCornerSize(8);
					child = node.getChild("BorderSize");
					if (child != null) setBorderSize(Integer.parseInt(child.text));
					else setBorderSize(20);
					borderPainter.readState(root.getChild("Bg"), isUndo);
					borderPainter.updatePaints();
					layerSet.textLayout = null;
					layerSet.stampLayout = null;
					if (node.getChild("TextStyleDef") != null) {
						layerSet.textLayout = new TextStyle();
						layerSet.textLayout.readFields(node.getChild("TextStyleDef"));
					}
					if (node.getChild("StampStyleDef") != null) {
						layerSet.stampLayout = new TextStyle();
						layerSet.stampLayout.readFields(node.getChild("StampStyleDef"));
					}
					XmlElement[] layers = root.getChildren("Layer");
					if (layers != null) {
						int current = 0;
						for (int i = 0; i < layers.length; i++) {
							child = layers[i].getChild("Type");
							byte t = Byte.parseByte(child.text);
							// Type 2 is a bitmap layer, 3 is text and 4 is a stamp. Other types
							// are skipped and do not advance current.
							switch (t) {
							case 2:
								BitmapShape s = null;
								// During undo, the layer at the same position must have the same
								// class; otherwise the cast throws, the catch takes it, and false
								// is returned.
								if (isUndo) s = (BitmapShape) layerSet.getItem(current);
								else s = new BitmapShape(layerSet);
								s.loadState(layers[i], isUndo);
								current++;
								break;
							case 3:
								TextItem txt = null;
								if (isUndo) txt = (TextItem) layerSet.getItem(current);
								else txt = new TextItem(layerSet);
								txt.loadState(layers[i], isUndo);
								current++;
								break;
							case 4:
								StampItem stamp = null;
								if (isUndo) stamp = (StampItem) layerSet.getItem(current);
								else stamp = new StampItem(layerSet);
								stamp.loadState(layers[i], isUndo);
								current++;
								break;
							}
						}
					}
					if (borderVersion == 1) {
						// Применение шаблона коллажа для первой версии файла коллажа
						CollageTemplateLoader loader = new CollageTemplateLoader();
						loader.loadTemplate(context.getResources(), this);
					}
					relayoutLayers(isUndo);
					layerSet.updateHintVisibility();
					drawPage(null, true);
					invalidateView();
					// Success requires that both preview buffers were allocated.
					return (bitmap != null) && (overlayBitmap != null);
				}
			}
			catch (Throwable e) {
				DebugLog.logError(e);
			}
		}
		return false;
	}

	public int getSelectedIndex() {
		// Returns -1 when nothing is selected or the target is not in the list.
		return layerSet.items.indexOf(layerSet.selection.target);
	}

	public void setCornerSize(int value) {
		if (value < 0) value = 0;
		if (value > 100) value = 100;
		this.cornerSize = value;
		// The half-sum uses integer division. For example, width 600, height 400 and value 20 give
		// 500 * 0.05 = 25. A value of 0 removes the corner effect.
		cornerRadius = ((height + width) / 2) * (value / 400f);
		borderPainter.cornerEffect = null;
		if (value != 0) borderPainter.cornerEffect = new CornerPathEffect(cornerRadius);
	}

	// Обновление рабочей области
	public void updateLayout(boolean resetZoom) {
		if ((view != null) && (bitmap != null) && (overlayBitmap != null)) {
			// When the view has been resized, the whole project is serialized and reloaded as an
			// undo step so that layer positions are recomputed for the new buffer size. This call
			// runs setPageSize again, which calls updateLayout again. The stored view size then
			// matches, so the nested call does not reload and does not recurse further.
			if ((view != null) && (view.getWidth() > 0) && ((view.getWidth() != viewWidth) || (view.getHeight() != viewHeight))) {
				viewWidth = view.getWidth();
				viewHeight = view.getHeight();
				loadProject(serializeProject(), -1, true);
			}
			else if (view.getWidth() <= 0) {
				// Resets the remembered size while the view is not measured, so the first call
				// with a measured view reloads the project.
				viewWidth = -1;
				viewHeight = -1;
			}
			int shadowSize = view.getResources().getDimensionPixelSize(R.dimen.project_shadow_size);
			shadowPaint.setColor(view.getResources().getColor(R.color.project_shadow));
			shadowPaint.setShadowLayer(shadowSize, 0, 0, shadowPaint.getColor());
			viewRect.set(0, 0, view.getWidth(), view.getHeight());
			// Zoom is applied to the buffer size. In the reset branch, contentRect is the view
			// inset by two shadow widths, fitted to that size, and zoom becomes its height over
			// the buffer height, which may call back into this method through setZoom.
			int targetWidth = (int) (bitmap.getWidth() * zoom);
			int targetHeight = (int) (bitmap.getHeight() * zoom);
			if (resetZoom) {
				contentRect.set(viewRect);
				contentRect.inset(2 * shadowSize, 2 * shadowSize);
				RectFit.fitRect(contentRect, contentRect, targetWidth, targetHeight);
				setZoom((float) contentRect.height() / bitmap.getHeight());
			}
			else {
				// Resizes contentRect around its centre. For example, 800 wide with a target of
				// 1000 gives an inset of -100 on each side. The offsets then close any gap between
				// the page and the view edges, and an axis smaller than the view is centred
				// instead.
				contentRect.inset((contentRect.width() - targetWidth) / 2, (contentRect.height() - targetHeight) / 2);
				int w = contentRect.width();
				int h = contentRect.height();
				if (contentRect.left > 0) contentRect.offset(-contentRect.left, 0);
				if (contentRect.top > 0) contentRect.offset(0, -contentRect.top);
				if (contentRect.right < viewRect.right) contentRect.offset(viewRect.right - contentRect.right, 0);
				if (contentRect.bottom < viewRect.bottom) contentRect.offset(0, viewRect.bottom - contentRect.bottom);
				if (viewRect.width() > w) {
					contentRect.left = (viewRect.width() - w) / 2;
					contentRect.right = contentRect.left + w;
				}
				if (viewRect.height() > h) {
					contentRect.top = (viewRect.height() - h) / 2;
					contentRect.bottom = contentRect.top + h;
				}
			}
			// The same target is selected again so the selection is rebuilt against the new
			// contentRect and zoom.
			if (layerSet != null) refreshSelection();
		}
	}

	// Установка коллажа в качестве обоев
	public boolean renderImage(int width, int height) {
		boolean res = false;
		try {
			// When freeing fails, the method returns before the try, so reloadSaved is not reached
			// on that path.
			if (!releaseBitmaps()) return res;
			try {
				BitmapCache cache = new BitmapCache();
				try {
					Bitmap bg = cache.createBitmap(width, height);
					drawToBitmap(bg, width, height);
					if (bg != null && !bg.isRecycled()) {
						res = WallpaperHelper.setWallpaper(bg);
					}
				}
				finally {
					cache.recycleAll();
				}
			}
			finally {
				System.gc();
				reloadSaved();
			}
		}
		catch (Throwable e) {
			DebugLog.logError(e);
			res = false;
		}
		return res;
	}

	public Shape getSelectedLayer() {
		return layerSet.selection.target;
	}

	public void setBorderSize(int value) {
		borderSize = value;
		// For example, with a half-sum of 500 and a value of 44, version 1 gives 500 * 0.01 = 5
		// and any other version gives 500 * 0.022 = 11.
		if (borderVersion == 1) borderWidth = ((height + width) / 2) * ((value - 24) / 2000f);
		else borderWidth = ((height + width) / 2) * (value / 2000f);
	}

	public void relayoutLayers(boolean isUndo) {
		int count = layerSet.items.size();
		for (int i = 0; i < count; i++) {
			Shape item = layerSet.getItem(i);
			int oldHeight = item.clipBounds.height();
			item.relayout();
			// A clipped, non-empty layer keeps its size relative to its clip on a fresh load. For
			// example, old height 200 and new height 400 give a ratio of 0.5, so scale doubles.
			// scale[1] is forced equal to scale[0], and an old height of 0 leaves scale unchanged.
			if ((!isUndo) && (item.clip != null) && (item.clip.length > 0) && (!item.isEmpty())) {
				float ratio = oldHeight != 0? (float) oldHeight / item.clipBounds.height(): 1;
				item.scale[0] /= ratio;
				item.scale[1] = item.scale[0];
			}
			item.updateBounds();
		}
	}

	public void refreshSelection() {
		Shape temp = layerSet.selection.target;
		layerSet.selection.select(null);
		layerSet.selection.select(temp);
	}

	public void clearSelection() {
		Shape item = getSelectedLayer();
		if (item != null) {
			layerSet.selection.select(null);
			redraw();
		}
	}

	public void invalidateView() {
		// Only asks for a repaint. redraw also re-renders the buffers first, and both do nothing
		// while frozen or drawing.
		if ((!frozen) && (!drawing) && (view != null) && (view.isShown())) {
			view.invalidate();
		}
	}

	public void redraw() {
		if ((!frozen) && (!drawing) && (view != null)) {
			drawPage(null, true);
			if (view.isShown()) view.invalidate();
		}
	}
	
	public float[] getPageSize() {
		float res[] = new float[2];
		// The size is computed for landscape screen orientation with the shadow margin,
		// independently of the current view size.
		float w = Math.max(SystemUtils.screenWidth, SystemUtils.screenHeight);
		float h = Math.min(SystemUtils.screenWidth, SystemUtils.screenHeight);
		float shadowSize = (context != null) ? context.getResources().getDimensionPixelSize(R.dimen.project_shadow_size): 0;
		RectF targetSize = new RectF(0, 0, w - (4 * shadowSize), h - (4 * shadowSize));
		RectFit.fitRectF(targetSize, targetSize, pageWidth, pageHeight);
		res[0] = targetSize.width();
		res[1] = targetSize.height();
		return res;
	}
	
	public boolean isSquare() {
		// Sizes within 3 px count as square; for example, 600x597 is square.
		return Math.abs(width - height) < 4;
	}

	// Сброс масштаба и очистка слоев
	public void resetZoom() {
		this.zoom = 1.0f;
		// A 1x1 page keeps the buffers at their smallest until the real page size is known.
		this.setPageSize(1, 1);
		this.layerSet.clear();
	}

	// Сериализация параметров коллажа в строку
	public String serializeProject() {
		String res = null;
		try {
			XmlDocument document = new XmlDocument();
			writeXml(document.root);
			res = document.toXml();
			document.root.clear();
		}
		catch (Throwable e) {
			// On failure null is returned, and loadProject then does nothing and returns false.
			res = null;
		}
		return res;
	}

	public boolean releaseBitmaps() {
		boolean res = true;
		// State is captured before anything is freed, so reloadSaved can rebuild the project. When
		// the buffers are already null, the catch sets the result to false.
		this.savedState = serializeProject();
		try {
			canvas = null;
			overlayCanvas = null;
			bitmap.recycle();
			overlayBitmap.recycle();
			bitmap = null;
			overlayBitmap = null;
		}
		catch (Throwable e) {
			DebugLog.logError(e);
			res = false;
		}
		try {
			layerSet.selection.target = null;
			for (int i = 0; i < layerSet.items.size(); i++) {
				layerSet.items.elementAt(i).recycleBitmap();
			}
		}
		catch (Throwable e) {
			DebugLog.logError(e);
			res = false;
		}
		return res;
	}

	public boolean reloadSaved() {
		// Rebuilds every layer as a fresh load, not an undo, and reports true regardless of the
		// load result.
		loadProject(savedState, -1, false);
		return true;
	}

}
