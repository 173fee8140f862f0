/*
 * Runs the collage editing screen around the shared project in KDCollage.collageEngine, which it
 * binds to a ProjectView together with four toolbar buttons, one reusable balloon popup and eight
 * tool panels. A toolbar tap fills the popup with labels chosen by the button and by the kind of
 * selected layer. A tap on a popup item is routed by the popup's anchor button and the item's
 * position, and either opens a panel or starts a child activity under a request code that
 * onActivityResult later dispatches on. The int field mode, which onCreate sets to -1, gates
 * toolbar taps, picks the action bar items and decides which panel applyMode closes. The instance
 * state bundle carries the project and every panel's state, and onCreate must build the panels
 * before initViews and before restoring them.
 */
package ru.dalvalia.android.collage;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import ru.dalvalia.android.collage.layout.BitmapShape;
import ru.dalvalia.android.collage.layout.ItemListener;
import ru.dalvalia.android.collage.layout.Shape;
import ru.dalvalia.android.collage.gallery.ActivityGallery;
import ru.dalvalia.android.collage.gallery.LoadImagesTask;
import ru.dalvalia.android.collage.view.ProjectView;
import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.MediaUris;
import ru.dalvalia.android.utils.ActivityHolder;
import ru.dalvalia.android.utils.StoragePermissionHelper;
import ru.dalvalia.android.utils.SystemUtils;
import ru.dalvalia.android.utils.StoragePermissionHelper.PermissionCallback;
import ru.dalvalia.android.view.BalloonWindow;
import ru.dalvalia.android.view.ImgButton;

public class ActivityEditor extends AppCompatActivity {

    /**
     * onCreateOptionsMenu creates either the cancel/done pair or the proportions/edit pair and
     * sets the other pair to null, so the identity checks in onOptionsItemSelected only match
     * items that are on screen.
     */
    private MenuItem cancelItem, proportionsItem, editItem, doneItem;

    /**
     * All four buttons share toolbarClickListener. popupMenu.anchor is compared against them to
     * tell which menu is open.
     */
    public ImgButton addButton, editButton, backgroundButton, effectsButton;
    public ProjectView projectView;
    /**
     * applyMode maps mode values to these panels: 0 background, 2 shape transform, 3 stamp/style,
     * 4 proportions, 5 glow, 6 corners, 7 borders and 8 image swap.
     */
    public CollageBackgroundPanel backgroundTool;
    public SwapPanel imageTool;
    public GlowPanel glowTool;
    public TransformPanel shapeTool;
    public BackgroundPanel stampTool;
    public CornerPanel cornersTool;
    public CollageBorderPanel bordersTool;
    public RatioPanel proportionsTool;
    public LinearLayout editLayout;
    /**
     * One popup serves all four menus. Its items are replaced on every show, so item positions
     * only have meaning together with the current anchor.
     */
    public BalloonWindow popupMenu;

    /**
     * StoragePermissionHelper receives this callback in onStart, and onRequestPermissionsResult
     * calls it as well. Only the denial and rationale paths do anything visible.
     */
    public PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onPermissionResult(boolean alreadyGranted) {
        }

        @Override
        public void onCancel() {
            SystemUtils.showToast(ActivityEditor.this, getResources().getString(R.string.msg_permission_write_storage_rationale), Toast.LENGTH_LONG);
        }

        @Override
        public void onShowRationale() {
            // The indefinite Snackbar stays until the user taps OK. That tap requests write
            // storage permission with request code 1, which is the only code
            // onRequestPermissionsResult handles.
            Snackbar.make(editLayout, R.string.msg_permission_write_storage_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.label_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ActivityCompat.requestPermissions(ActivityEditor.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
                        }
                    })
                    .show();
        }
    };

    /**
     * Updated on resume, on a canvas double tap and just before layerListener starts pickImage.
     * The toolbar and popup handlers read the collage's selection into locals instead of using
     * this field.
     */
    public Shape selectedLayer = null;

    /**
     * Holds -1 from onCreate. Values 0 and 2 to 8 select a panel in applyMode, and any value of 0
     * or more makes the action bar show Cancel and Done.
     */
    public int mode;

    public View.OnClickListener canvasClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A single tap on the canvas only closes an open popup and starts nothing.
            if (popupMenu.isShowing())
                popupMenu.dismiss();
        }
    };

    /**
     * A double tap closes the popup if it is open. Otherwise it opens the background menu when no
     * layer is selected, or the edit menu for a non-empty layer. An empty selected layer gets no
     * menu from this handler.
     */
    public View.OnClickListener canvasDoubleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!popupMenu.isShowing()) {
                selectedLayer = projectView.collage.getSelectedLayer();
                if (selectedLayer == null) {
                    // The toolbar listener is called directly, so the mode gate and the toggle
                    // behaviour of a real button tap still apply.
                    toolbarClickListener.onClick(backgroundButton);
                }
                else if (!selectedLayer.isEmpty()) {
                    toolbarClickListener.onClick(editButton);
                }
            }
            else
                popupMenu.dismiss();
        }
    };

    public View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Menus are offered only when mode is -1. While a panel is active, toolbar taps are
            // ignored.
            if (mode != -1)
                return;
            // onKeyDown handles only BACK itself, so this menu key code passes to the framework's
            // default handling with a null event.
            if (!editLayout.isShown())
                onKeyDown(KeyEvent.KEYCODE_MENU, null);
            if (v == addButton) {
                // Each button toggles: a second tap while its own menu is open closes the menu.
                // Otherwise the popup is refilled and shown at the tapped button.
                if (popupMenu.isShowing() && (popupMenu.anchor == addButton))
                    popupMenu.dismiss();
                else {
                    // The order here fixes the positions that itemClickListener expects: 0 starts
                    // text entry and 1 starts stamp selection.
                    String []items = { getResources().getString(R.string.label_add_text), getResources().getString(R.string.label_stamps_add) };
                    popupMenu.setItems(items, null);
                    popupMenu.show(v);
                    addButton.setSelected(true);
                }
            }
            else if (v == editButton) {
                if (popupMenu.isShowing() && (popupMenu.anchor == editButton))
                    popupMenu.dismiss();
                else {
                    Shape selectedLayer = projectView.collage.getSelectedLayer();
                    String []items = null;
                    // With nothing selected the user gets a toast, and items stays null, so no
                    // popup opens.
                    if (selectedLayer == null) {
                        popupMenu.dismiss();
                        SystemUtils.showToast(ActivityEditor.this, getResources().getString(R.string.msg_select_layer), Toast.LENGTH_SHORT);
                    }
                    // Image layers with a clip get four entries, text layers (type 3) and stamp
                    // layers (type 4) get five. itemClickListener relies on this same order per
                    // type.
                    if (selectedLayer != null && (selectedLayer instanceof BitmapShape) && selectedLayer.hasClip()) {
                        items = new String[] {
                                getResources().getString(R.string.caption_swap),
                                getResources().getString(R.string.category_img_clg_2),
                                getResources().getString(R.string.label_layers_edit),
                                getResources().getString(R.string.category_edit_all_1)
                        };
                    }
                    else if (selectedLayer != null && (selectedLayer.type == 3)) {
                        items = new String[] {
                                getResources().getString(R.string.label_edit_text),
                                getResources().getString(R.string.label_style_text),
                                getResources().getString(R.string.category_img_clg_2),
                                getResources().getString(R.string.label_layers_edit),
                                getResources().getString(R.string.category_edit_all_1)
                        };
                    }
                    else if (selectedLayer != null && (selectedLayer.type == 4)) {
                        items = new String[] {
                                getResources().getString(R.string.label_stamps_edit),
                                getResources().getString(R.string.label_style_text),
                                getResources().getString(R.string.category_img_clg_2),
                                getResources().getString(R.string.label_layers_edit),
                                getResources().getString(R.string.category_edit_all_1)
                        };
                    }
                    // Any other selection, for example an image layer without a clip, leaves items
                    // null, and the tap only closes whatever popup was open.
                    if (items != null) {
                        popupMenu.setItems(items, null);
                        popupMenu.show(v);
                        editButton.setSelected(true);
                    }
                }
            }
            else if (v == backgroundButton) {
                if (popupMenu.isShowing() && (popupMenu.anchor == backgroundButton))
                    popupMenu.dismiss();
                else {
                    // Positions 0 to 2 open pages 0 to 2 of the background panel. Position 3 asks
                    // for an image to use as the background.
                    String []items = {
                            getResources().getString(R.string.category_bg_1),
                            getResources().getString(R.string.category_bg_2),
                            getResources().getString(R.string.category_bg_3),
                            getResources().getString(R.string.category_bg_4)
                    };
                    popupMenu.setItems(items, null);
                    popupMenu.show(v);
                    backgroundButton.setSelected(true);
                }
            }
            else if (v == effectsButton) {
                if (popupMenu.isShowing() && (popupMenu.anchor == effectsButton))
                    popupMenu.dismiss();
                else {
                    // Positions 0, 1 and 2 open the glow, borders and corners tools in this order.
                    String []items = {
                            getResources().getString(R.string.label_collage_glow),
                            getResources().getString(R.string.label_menu_borders),
                            getResources().getString(R.string.label_menu_corners)
                    };
                    popupMenu.setItems(items, null);
                    popupMenu.show(v);
                    effectsButton.setSelected(true);
                }
            }
        }
    };

    /**
     * initViews registers this with the collage. It first refreshes the open panel: mode 2 updates
     * the transform panel's enabled state and mode 3 refreshes the stamp gallery. A visible swap
     * panel then receives the layer. Otherwise an empty image layer (type 2) is stored and the
     * image picker starts for it.
     */
    public ItemListener layerListener = new ItemListener() {
        @Override
        public void onItemChanged(Shape layer) {
            switch (mode) {
                case 2:
                    shapeTool.updateEnabled();
                    break;
                case 3:
                    stampTool.refreshGallery();
                    break;
            }
            if (imageTool.isSwapPanelVisible()) {
                imageTool.onItemSelected(layer);
            }
            else if (layer != null && layer.type == 2 && layer.isEmpty()) {
                selectedLayer = layer;
                // false means the gallery may return as many images as the collage has image
                // layers, under request code 5.
                pickImage(false);
            }
        }
    };

    /**
     * Before the project view handles a touch on layers, mode 2 saves the transform panel's value
     * and mode 3 makes sure the stamp panel's popup value is current. The listener returns true
     * for every touch.
     */
    public View.OnTouchListener layersTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (mode) {
                case 2:
                    shapeTool.saveValue();
                    break;
                case 3:
                    stampTool.ensurePopupValue();
                    break;
            }
            return true;
        }
    };

    /**
     * The anchor shows which toolbar menu was open, and position indexes the labels that
     * toolbarClickListener built for that anchor.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
            if (popupMenu.anchor == backgroundButton) {
                switch (position) {
                    case 0:
                        backgroundTool.showPanel((byte)0);
                        break;
                    case 1:
                        backgroundTool.showPanel((byte)1);
                        break;
                    case 2:
                        backgroundTool.showPanel((byte)2);
                        break;
                    case 3:
                        // AppSettings.kdGalleryType chooses between the app's own gallery (request
                        // 6, one image, background mode) and the system content picker (request
                        // 8). onActivityResult handles each code differently.
                        if (AppSettings.kdGalleryType) {
                            Intent intent = new Intent();
                            intent.setClass(ActivityEditor.this, ActivityGallery.class);
                            intent.putExtra("MaxCount", 1);
                            intent.putExtra("SelectBgMode", true);
                            startActivityForResult(intent, 6);
                        }
                        else {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            startActivityForResult(intent, 8);
                        }
                        break;
                }
            }
            else if (popupMenu.anchor == addButton) {
                switch (position) {
                    case 0:
                        // Request code 2 serves both new text and editing existing text. The edit
                        // path only adds the CHANGE extra, and both results go to
                        // ActivityEditText.applyTextIntent.
                        Intent intent = new Intent();
                        intent.setClass(ActivityEditor.this, ActivityEditText.class);
                        startActivityForResult(intent, 2);
                        break;
                    case 1:
                        intent = new Intent();
                        intent.setClass(ActivityEditor.this, ActivityStamps.class);
                        // Request code 4 returns to ActivityStamps.applyResult, both here and when
                        // an existing stamp is changed with CHANGE set.
                        startActivityForResult(intent, 4);
                        break;
                }
            }
            else if (popupMenu.anchor == effectsButton) {
                switch (position) {
                    case 0:
                        glowTool.show();
                        break;
                    case 1:
                        bordersTool.showPanel();
                        break;
                    case 2:
                        cornersTool.show();
                        break;
                }
            }
            else if (popupMenu.anchor == editButton) {
                // The selection is read again here, and its type picks which of the three item
                // orders from toolbarClickListener applies.
                Shape selectedLayer = projectView.collage.getSelectedLayer();
                if ((selectedLayer != null) && (selectedLayer.type == 2) && selectedLayer.hasClip()) {
                    switch (position) {
                        case 0:
                            imageTool.showSwapPanel();
                            break;
                        case 1:
                            // The layer is reset and deselected. Setting dirty makes exitEditor
                            // store the project on exit.
                            selectedLayer.reset();
                            projectView.collage.clearSelection();
                            projectView.collage.dirty = true;
                            break;
                        case 2: // shape transform
                            shapeTool.show();
                            break;
                        case 3: // reset shape
                            // After the transform is reset, the layout is recomputed before the
                            // redraw, so the change shows on screen and is stored on exit through
                            // the dirty flag.
                            selectedLayer.resetTransform();
                            projectView.collage.updateLayout(false);
                            projectView.collage.redraw();
                            projectView.collage.dirty = true;
                            break;
                    }
                }
                else if ((selectedLayer != null) && (selectedLayer.type == 3)) {
                    switch (position) {
                        case 0:
                            Intent intent = new Intent();
                            intent.setClass(ActivityEditor.this, ActivityEditText.class);
                            intent.putExtra("CHANGE", true);
                            startActivityForResult(intent, 2);
                            break;
                        case 1: // text style
                            stampTool.showPanel();
                            break;
                        case 2:
                            // For text and stamp layers, position 2 removes the layer from the
                            // layer set and marks the project dirty.
                            projectView.collage.layerSet.removeItem(selectedLayer);
                            projectView.collage.dirty = true;
                            break;
                        case 3: // shape transform
                            shapeTool.show();
                            break;
                        case 4: // reset shape
                            selectedLayer.resetTransform();
                            projectView.collage.updateLayout(false);
                            projectView.collage.redraw();
                            projectView.collage.dirty = true;
                            break;
                    }
                }
                else if ((selectedLayer != null) && (selectedLayer.type == 4)) {
                    switch (position) {
                        case 0:
                            Intent intent = new Intent();
                            intent.setClass(ActivityEditor.this, ActivityStamps.class);
                            intent.putExtra("CHANGE", true);
                            startActivityForResult(intent, 4);
                            break;
                        case 1: // shape style
                            stampTool.showPanel();
                            break;
                        case 2:
                            projectView.collage.layerSet.removeItem(selectedLayer);
                            projectView.collage.dirty = true;
                            break;
                        case 3: // shape transform
                            shapeTool.show();
                            break;
                        case 4:
                            selectedLayer.resetTransform();
                            projectView.collage.updateLayout(false);
                            projectView.collage.redraw();
                            projectView.collage.dirty = true;
                            break;
                    }
                }
            }
        }
    };

    /**
     * BalloonWindow runs this right after the popup opens, so the canvas ignores touches while the
     * menu is up; resetOnDismiss runs when it closes, turns the canvas back on and clears the
     * button highlight.
     */
    public PopupWindow.OnDismissListener disableCanvasOnShow = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            projectView.setEnabled(false);
        }
    };

    public PopupWindow.OnDismissListener resetOnDismiss = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            addButton.setSelected(false);
            editButton.setSelected(false);
            backgroundButton.setSelected(false);
            effectsButton.setSelected(false);
            projectView.setEnabled(true);
        }
    };

    /**
     * Closes the panel that belongs to the current mode and passes cancel to its hide method.
     * Cancel, home and back pass true, while Done passes false. Mode -1 and any value without a
     * case only clear the action bar title. This method does not assign mode.
     */
    private void applyMode(boolean cancel) {
        getSupportActionBar().setTitle("");
        switch (mode) {
            case 0:
                backgroundTool.hidePanel(cancel);
                break;
            case 2:
                shapeTool.hide(cancel);
                break;
            case 3:
                stampTool.hidePanel(cancel);
                break;
            case 4:
                proportionsTool.hideRatioPanel(cancel);
                break;
            case 5:
                glowTool.hide(cancel);
                break;
            case 6:
                cornersTool.hide(cancel);
                break;
            case 7:
                bordersTool.hidePanel(cancel);
                break;
            case 8:
                imageTool.hideSwapPanel(cancel);
                break;
        }
    }

    /**
     * A task left over but not running is cancelled first. A new task starts only when the list is
     * non-null and no task remains. With more than one file the task runs asynchronously through
     * execute. A single file is applied at once on this thread and the static reference is
     * cleared. Example: a gallery result with one path runs the synchronous branch. no_size_limit
     * is true for background images (request 6) and false for layer images (request 5).
     */
    public void startLoadingImages(String [] ifiles, boolean no_size_limit) {
        if ((LoadImagesTask.instance != null) && !LoadImagesTask.instance.running) {
            LoadImagesTask.instance.cancel(true);
            LoadImagesTask.instance = null;
        }
        if (ifiles != null && LoadImagesTask.instance == null) {
            try {
                LoadImagesTask.instance = new LoadImagesTask(this, ifiles, no_size_limit);
                if (ifiles.length > 1) {
                    LoadImagesTask.instance.execute();
                }
                else {
                    LoadImagesTask.instance.finish(LoadImagesTask.instance.applyImages());
                    LoadImagesTask.instance = null;
                }
            }
            catch (Throwable e) { DebugLog.logError(e); }
        }
    }

    public void pickImage(boolean add) {
        Shape selectedLayer = projectView.collage.getSelectedLayer();
        if (selectedLayer == null || !(selectedLayer instanceof BitmapShape))
            return;
        // A garbage collection is requested before the picker activity starts.
        System.gc();
        if (AppSettings.kdGalleryType) {
            // Example: with four image layers, pickImage(false) lets the gallery return up to four
            // paths, and pickImage(true) limits it to one.
            int maxCount = add ? 1 : projectView.collage.layerSet.countImages();
            Intent intent = new Intent();
            intent.setClass(this, ActivityGallery.class);
            intent.putExtra("MaxCount", maxCount);
            startActivityForResult(intent, 5);
        }
        else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 7);
        }
    }

    /**
     * findViewById requires setContentView to have run. The popup's listeners are set before any
     * button can show it.
     */
    public void initViews() {
        popupMenu = new BalloonWindow(this);
        popupMenu.setOnItemClickListener(itemClickListener);
        popupMenu.setOnShowListener(disableCanvasOnShow);
        popupMenu.setPopupDismissListener(resetOnDismiss);

        editLayout = (LinearLayout) findViewById(R.id.layoutEdit);
        addButton = (ImgButton) findViewById(R.id.buttonEdit1);
        editButton = (ImgButton) findViewById(R.id.buttonEdit2);
        backgroundButton = (ImgButton) findViewById(R.id.buttonEdit3);
        effectsButton = (ImgButton) findViewById(R.id.buttonEdit4);

        projectView = (ProjectView) findViewById(R.id.projectView);
        // The view takes the shared project; listeners are attached to its collage, so
        // KDCollage.collageEngine must already be set or restored.
        projectView.setCollage(KDCollage.collageEngine);
        projectView.collage.setListener(layerListener);
        // Layer labels are initialised after the collage is bound, because they are reached
        // through projectView.collage.
        projectView.collage.layerSet.initLabels();
        projectView.setOnLayersTouchListener(layersTouchListener);
        projectView.setOnClickListener(canvasClickListener);
        projectView.setOnDoubleClickListener(canvasDoubleClickListener);

        addButton.setOnClickListener(this.toolbarClickListener);
        editButton.setOnClickListener(this.toolbarClickListener);
        backgroundButton.setOnClickListener(this.toolbarClickListener);
        effectsButton.setOnClickListener(this.toolbarClickListener);
    }

    /**
     * Back takes effect in three levels: an open popup is closed first, then an open panel is
     * cancelled through cancelItem, and only after that is the project stored and the screen
     * closed.
     */
    public void exitEditor() {
        if (popupMenu.isShowing()) {
            popupMenu.dismiss();
        }
        else if (mode == 0 || mode == 2 || mode == 3
                || mode == 4 || mode == 5
                || mode == 6 || mode == 7 || mode == 8) {
            onOptionsItemSelected(cancelItem);
        }
        else {
            try {
                // The view is hidden before saving, so a repeated call skips the save block
                // because the view is no longer VISIBLE.
                if (projectView.getVisibility() == View.VISIBLE) {
                    projectView.setVisibility(View.INVISIBLE);
                    // A project is stored when it has edits or already has a file name. Afterwards
                    // the shared engine's bitmaps are released and its file name is cleared.
                    if (projectView.collage.dirty || (KDCollage.collageEngine.fileName != null)) {
                        KDCollage.projectStorage.addProject(KDCollage.collageEngine, KDCollage.collageEngine.fileName, KDCollage.collageEngine.keepPageSize, KDCollage.collageEngine.dirty);
                    }
                    KDCollage.collageEngine.releaseBitmaps();
                    KDCollage.collageEngine.fileName = null;
                }
            }
            catch (Throwable e) {
                DebugLog.logError(e);
                // The screen still closes, but the user is told the edits were not kept.
                SystemUtils.showToast(this, getString(R.string.err_save_project), Toast.LENGTH_LONG);
            }
            finish();
        }
    }

    public void openSaver() {
        if (popupMenu.isShowing())
            popupMenu.dismiss();
        Intent intent = new Intent();
        intent.setClass(this, ActivitySaver.class);
        startActivity(intent);
    }

    /**
     * Only RESULT_OK with non-null data is applied, dispatched by the request codes used in this
     * class. The project view is invalidated in every case.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode == Activity.RESULT_OK) && (data != null)) {
            switch (requestCode) {
                case 2:
                    ActivityEditText.applyTextIntent(data);
                    break;
                case 4:
                    ActivityStamps.applyResult(data);
                    break;
                case 3:
                    ActivityTextStyle.applyStyleResult(data);
                    // After the style result is applied, Done is selected. This closes the current
                    // panel with its changes kept through applyMode(false). If doneItem is null,
                    // onOptionsItemSelected returns at once.
                    onOptionsItemSelected(doneItem);
                    break;
                case 5: {
                    Shape selectedLayer = projectView.collage.getSelectedLayer();
                    // Gallery paths are loaded only if an image layer is still selected. Otherwise
                    // the selection is cleared so nothing stays highlighted.
                    if ((selectedLayer != null) && (selectedLayer.type == 2) && data.hasExtra("ImagesList")) {
                        startLoadingImages(data.getStringArrayExtra("ImagesList"), false);
                    }
                    else
                        projectView.collage.clearSelection();
                    break;
                }
                case 6: {
                    if (data.hasExtra("ImagesList"))
                        startLoadingImages(data.getStringArrayExtra("ImagesList"), true);
                    break;
                }
                case 8: {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // A picked background image becomes the border painter's texture: shader
                        // type 4, rotation on, loaded from the Uri. The paints are then rebuilt
                        // and the collage redrawn and marked dirty.
                        projectView.collage.borderPainter.shaders.type = 4;
                        projectView.collage.borderPainter.shaders.texture.rotate = true;
                        projectView.collage.borderPainter.shaders.texture.loadFromUri(this, uri, true);
                        projectView.collage.borderPainter.updatePaints();
                        projectView.collage.redraw();
                        projectView.collage.dirty = true;
                    }
                    break;
                }
                case 7: {
                    Uri uri = data.getData();
                    Shape selectedLayer = projectView.collage.getSelectedLayer();
                    // A picked image is loaded into the selected image layer's cache and the layer
                    // is laid out again. A clipped layer is then fitted to its bounds, any other
                    // layer to its bitmap.
                    if ((uri != null) && (selectedLayer != null) && (selectedLayer.type == 2)) {
                        BitmapShape ls = (BitmapShape)selectedLayer;
                        ls.cache.loadFromUri(this, uri, true);
                        ls.relayout();
                        if (ls.hasClip()) {
                            ls.fitBounds(null);
                        }
                        else {
                            ls.fitBitmap();
                        }
                        projectView.collage.updateLayout(false);
                        projectView.collage.redraw();
                        projectView.collage.dirty = true;
                    }
                    break;
                }
            }
        }
        else if (requestCode == 7 || requestCode == 5) {
            Shape selectedLayer = projectView.collage.getSelectedLayer();
            if ((selectedLayer != null) && selectedLayer.isEmpty())
                projectView.collage.clearSelection();
        }
        projectView.invalidate();
    }

    /**
     * The project is restored from the bundle before initViews binds the shared engine to the
     * view, and the panels are built before initViews. Panel state is restored only when the
     * bundle holds "PopupMode". Any exception is logged, and the activity finishes only when no
     * collage engine exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_editor);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // A static reference to this activity is kept in ActivityHolder.
            ActivityHolder.currentActivity = this;
            SystemUtils.updateScreenSize(this);

            if (savedInstanceState != null)
                ImageSaver.restoreProject(this, savedInstanceState);
            // A load task that survived an earlier instance of this activity is pointed at the new
            // one.
            if (LoadImagesTask.instance != null) {
                LoadImagesTask.instance.setActivity(this);
            }

            mode = -1;
            backgroundTool = new CollageBackgroundPanel(this);
            glowTool = new GlowPanel(this);
            imageTool = new SwapPanel(this);
            shapeTool = new TransformPanel(this);
            cornersTool = new CornerPanel(this);
            bordersTool = new CollageBorderPanel(this);
            stampTool = new BackgroundPanel(this);
            proportionsTool = new RatioPanel(this);
            initViews();

            if (savedInstanceState != null && savedInstanceState.containsKey("PopupMode")) {
                glowTool.restoreState(savedInstanceState);
                imageTool.restoreState(savedInstanceState);
                backgroundTool.restoreState(savedInstanceState);
                shapeTool.restoreState(savedInstanceState);
                cornersTool.restoreState(savedInstanceState);
                bordersTool.restoreState(savedInstanceState);
                stampTool.restoreState(savedInstanceState);
                proportionsTool.restoreState(savedInstanceState);
            }
            // On API 11 and later the project view gets a software layer through
            // MediaUris.setSoftwareLayer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                MediaUris.setSoftwareLayer(projectView);
            }
        }
        catch (Throwable e) {
            DebugLog.logError(e);
            if (KDCollage.collageEngine == null)
                finish();
        }

    }

    /**
     * Dialog id 1 is an indeterminate, non-cancelable progress dialog with the adding-photos
     * message. Other ids go to the framework.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        if (id == 1) {
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.caption_adding_photos));
            ((ProgressDialog) dialog).setIndeterminate(true);
            ((ProgressDialog) dialog).setCancelable(false);
        }
        else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * With a panel open (mode 0 or more) the menu offers Cancel and Done. Otherwise it offers
     * proportions and the edit item that opens the saver. Both cases return true, so the menu is
     * always shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mode >= 0) {
            proportionsItem = null;
            editItem = null;
            cancelItem = menu.add(R.string.action_text_cancel);
            cancelItem.setIcon(R.drawable.ic_action_cancel);
            MenuItemCompat.setShowAsAction(cancelItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            doneItem = menu.add(R.string.action_text_done);
            doneItem.setIcon(R.drawable.ic_action_done);
            MenuItemCompat.setShowAsAction(doneItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        } else {
            cancelItem = null;
            doneItem = null;
            proportionsItem = menu.add(R.string.label_collage_proportions);
            MenuItemCompat.setShowAsAction(proportionsItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            editItem = menu.add(R.string.btn_edit_4);
            MenuItemCompat.setShowAsAction(editItem, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Only a task that is not running is cancelled. A running task stays in
        // LoadImagesTask.instance, so a later onCreate can attach it to the new activity.
        if ((LoadImagesTask.instance != null) && !LoadImagesTask.instance.running) {
            LoadImagesTask.instance.cancel(true);
            LoadImagesTask.instance = null;
        }
        try {
            super.onDestroy();
        }
        catch (Throwable e) {
            DebugLog.logError(e);
        }
    }

    /**
     * Back is always consumed and handled by exitEditor. Every other key goes to the framework.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitEditor();
            result = true;
        }
        else
            result = super.onKeyDown(keyCode, event);
        return result;
    }

    /**
     * A null item, as when cancelItem or doneItem was set to null by onCreateOptionsMenu, is
     * ignored. Otherwise the popup is closed before the item is handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null)
            return true;
        if (popupMenu.isShowing())
            popupMenu.dismiss();
        if (item == cancelItem) {
            applyMode(true);
        }
        else if (item == doneItem) {
            applyMode(false);
        }
        else if (item == proportionsItem) {
            proportionsTool.showRatioPanel();
        }
        else if (item == editItem) {
            openSaver();
        }
        // Home cancels an open panel, otherwise it saves and closes the screen as back does.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mode >= 0)
                    applyMode(true);
                else
                    exitEditor();
                break;
        }
        return true;
    }

    /**
     * Only request code 1 is handled. A granted first result reports false, meaning the permission
     * was not granted earlier. An empty or denied result goes to onCancel, which shows the
     * rationale toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    permissionCallback.onPermissionResult(false);
                }
                else {
                    permissionCallback.onCancel();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Errors from the framework's restore are logged and swallowed. The project and panel state
     * are restored in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        try {
            super.onRestoreInstanceState(state);
        }
        catch (Throwable e) {
            DebugLog.logError(e);
        }

    }

    /**
     * Settings are reloaded on every resume, so values such as kdGalleryType stay current for the
     * pickers. The selectedLayer field is refreshed only when a collage is bound.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppSettings.load(this);
        if (projectView.collage != null)
            selectedLayer = projectView.collage.getSelectedLayer();
    }

    /**
     * The project and then each panel's state are written after the framework state. onCreate
     * reads them back in the same group, with panel state only when "PopupMode" is present.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(outState);
        }
        catch (Throwable e) {
            DebugLog.logError(e);
        }
        ImageSaver.saveProject(outState);
        glowTool.saveState(outState);
        imageTool.saveState(outState);
        backgroundTool.saveState(outState);
        shapeTool.saveState(outState);
        cornersTool.saveState(outState);
        bordersTool.saveState(outState);
        stampTool.saveState(outState);
        proportionsTool.saveState(outState);
    }

    /**
     * The storage permission check runs on every start, with results delivered to
     * permissionCallback.
     */
    @Override
    protected void onStart() {
        super.onStart();
        StoragePermissionHelper.requestStoragePermission(this, permissionCallback);
    }

}
