/*
 * Runs the start screen of the collage app: two buttons open the template and project screens, and
 * up to four tiles show recent projects that load into the editor when tapped. On first creation
 * it builds the shared engine, settings and project store held in static `KDCollage` fields; later
 * instances reuse them. The storage-permission callback refreshes the project store and the recent
 * tiles from `onStart` and `onResume`. A recent project is loaded by `LoadProjectTask` while the
 * static `loading` flag and dialog 1 show a progress spinner. Several branches depend on whether
 * the package name's hash equals a fixed constant, and that choice changes the about text, the
 * Back key handling and the first-run dialogs.
 */
package ru.dalvalia.android.collage;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ru.dalvalia.android.collage.layout.CollageProject;
import ru.dalvalia.android.collage.projects.ProjectStorage;
import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.ActivityHolder;
import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.FontUtils;
import ru.dalvalia.android.utils.NewsManager;
import ru.dalvalia.android.utils.StoragePermissionHelper;
import ru.dalvalia.android.utils.SystemUtils;
import ru.dalvalia.android.utils.ads.BannerAds;
import ru.dalvalia.android.utils.market.LicenseCheck;
import ru.dalvalia.android.utils.market.ThanksDialog;

/**
 * Базовая активность. Содержит кнопки для перехода 
 * в редактор нового коллажа и загрузки существующего, 
 * а также список последних проектов
 */
public class ActivityMain extends AppCompatActivity {

    /**
     * Static, so it outlives a recreated activity while a load is running. It blocks a second load
     * from starting, and `onCreateDialog` builds the progress dialog only while it is true.
     */
    private static boolean loading = false;

    /**
     * The start screen now shown; after a rotation the load task hands its result to this new
     * instance.
     */
    private static ActivityMain current;

    /**
     * True only when `onCreate` had no saved state. `onResume` uses it so the run counter rises
     * once per launch and not on every resume or rotation.
     */
    private boolean freshStart;

    /**
     * Four recent-project slots, indexed 0 to 3, filled in `onCreate`; `refreshLastProjects` fills
     * them from index 3 downward.
     */
    private FrameLayout[] lastProjectFrames;
    private ImageView[] lastProjectImages;
    private Button templatesButton;
    private Button projectsButton;
    private MenuItem aboutItem;
    private MenuItem settingsItem;

    private LinearLayout mainLayout;

    /**
     * Вернуть диалог проверки установки приложения
     */
    public Dialog createDownloadDialog() {
        // Cannot be cancelled, so the user must press a button, and both buttons finish the
        // activity. `onCreateDialog` builds this dialog for id 18.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.msg_apk_file);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.label_download_market, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                SystemUtils.openUrl(ActivityMain.this, "https://market.android.com/details?id=com.example.collagefree");
                finish();
            }
        });
        builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        return builder.create();
    }

    /**
     * Loads a project file into the shared engine off the UI thread and then opens the editor. The
     * caller must set `loading` to true before `execute`, or `onPreExecute`'s `showDialog(1)` gets
     * no dialog.
     */
    private class LoadProjectTask extends AsyncTask<Void, Void, Boolean> {
        private String projectPath;
        private boolean favorite;

        public LoadProjectTask(String projectPath, boolean isFavorite) {
            this.projectPath = projectPath;
            favorite = isFavorite;
        }

        protected Boolean loadProject(Void... args) {
            return KDCollage.collageEngine.loadProjectFile(null, projectPath, favorite);
        }

        /**
         * Runs on the UI thread, on the screen now shown. It clears the flag and removes dialog 1
         * before acting on the result, so a failed load also releases the lock. On success the
         * freshly loaded project is marked clean before the editor starts.
         */
        protected void onProjectLoaded(Boolean loaded) {
            ActivityMain.loading = false;
            current.removeDialog(1);
            if (loaded) {
                KDCollage.collageEngine.dirty = false;
                Intent intent = new Intent();
                intent.setClass(current, ActivityEditor.class);
                current.startActivity(intent);
            } else {
                SystemUtils.showToast(current, current.getString(R.string.msg_project_noload), 
                        Toast.LENGTH_SHORT);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return loadProject(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onProjectLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            showDialog(1);
        }
    }

    /**
     * Both `onStart` and `onPermissionResult` do the same work: they reload the project store and
     * redraw the recent tiles, ignoring the boolean. Each skips this while the store is still
     * null.
     */
    public StoragePermissionHelper.PermissionCallback storagePermissionCallback = new StoragePermissionHelper.PermissionCallback() {
        @Override
        public void onStart() {
            if (KDCollage.projectStorage != null) {
                KDCollage.projectStorage.refresh();
                refreshLastProjects();
            }
        }
        
        @Override
        public void onPermissionResult(boolean result) {
            if (KDCollage.projectStorage != null) {
                KDCollage.projectStorage.refresh();
                refreshLastProjects();
            }
        }
        
        @Override
        public void onShowRationale() {
            // Indefinite snackbar; only its OK action asks for the write permission again, using
            // request code 1, which `onRequestPermissionsResult` matches.
            Snackbar.make(mainLayout, R.string.msg_permission_write_storage_rationale, 
                    Snackbar.LENGTH_INDEFINITE).setAction(R.string.label_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActivityCompat.requestPermissions(ActivityMain.this, 
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                            1);
                }
            }).show();
        }
        
        @Override
        public void onCancel() {
            SystemUtils.showToast(ActivityMain.this, 
                    getResources().getString(R.string.msg_permission_write_storage_rationale), 
                    Toast.LENGTH_LONG);
        }
    };

    /**
     * Обработчик нажатий по кнопкам
     */
    public View.OnClickListener buttonClickListener = new View.OnClickListener() {
        // Updates the screen size before every navigation. The request codes 2 for templates and 1
        // for projects are the cases `onActivityResult` switches on.
        public void onClick(View v) {
            SystemUtils.updateScreenSize(ActivityMain.this);
            if (v == templatesButton) {
                Intent intent = new Intent();
                intent.setClass(ActivityMain.this, ActivityTemplates.class);
                startActivityForResult(intent, 2);
            } else if (v == projectsButton) {
                Intent intent = new Intent();
                intent.setClass(ActivityMain.this, ActivityProjects.class);
                startActivityForResult(intent, 1);
            }
        }
    };

    /**
     * Кликнуть по последнему проекту
     */
    public View.OnClickListener lastProjectClickListener = new View.OnClickListener() {
        // Each frame's tag holds the entry stored by `refreshLastProjects`. The flag is checked
        // and set here on the UI thread, so repeated taps start only one task.
        public void onClick(View v) {
            SystemUtils.updateScreenSize(ActivityMain.this);
            ProjectStorage.ProjectEntry entry = (ProjectStorage.ProjectEntry)v.getTag();
            if ((entry != null) && !loading) {
                loading = true;
                new LoadProjectTask(entry.path, entry.favorite).execute();
            }
        }
    };

    /**
     * Обновить список последних проектов
     */
    public void refreshLastProjects() {
        // Walks the store's entries and puts entry 0 in slot 3, entry 1 in slot 2, and so on; the
        // preview is the project path plus ".preview". For example, with two entries slots 3 and 2
        // are shown, and the while loop hides slots 1 and 0. When recents are turned off, index
        // stays 3 and all four slots are hidden. Any throwable is logged, not raised.
        try {
            int index = 3;
            if (AppSettings.showRecents) {
                final int projectCount = KDCollage.projectStorage.projectEntries.size();
                for (int i = 0; i < projectCount; i++) {
                    ProjectStorage.ProjectEntry entry = KDCollage.projectStorage.projectEntries.elementAt(i);
                    String previewPath = entry.path;
                    lastProjectImages[index].setImageBitmap(BitmapFactory.decodeFile(previewPath + ".preview"));
                    lastProjectFrames[index].setVisibility(View.VISIBLE);
                    lastProjectFrames[index].setTag(entry);
                    lastProjectFrames[index].setOnClickListener(lastProjectClickListener);
                    index--;
                }
            }
            while (index >= 0) {
                lastProjectFrames[index].setVisibility(View.INVISIBLE);
                index--;
            }
        } catch (Throwable tr) {
            DebugLog.logError(tr);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Opens the editor only on RESULT_OK; a cancelled child screen leaves the start screen as
        // is.
        switch (requestCode) {
            case 2:
            //  шаблоны
            if (resultCode == RESULT_OK) {
                // After a template pick the engine is marked clean, loses its file name and drops
                // `keepPageSize`, so the editor treats it as a new collage.
                KDCollage.collageEngine.dirty = false;
                KDCollage.collageEngine.fileName = null;
                KDCollage.collageEngine.keepPageSize = false;
                Intent core = new Intent();
                core.setClass(ActivityMain.this, ActivityEditor.class);
                startActivity(core);
            }
            break;
            
            case 1:
            // проекты
            if (resultCode == RESULT_OK) {
                // After a project pick only `dirty` is cleared; `fileName` and `keepPageSize` are
                // left as they are.
                KDCollage.collageEngine.dirty = false;
                Intent core = new Intent();
                core.setClass(ActivityMain.this, ActivityEditor.class);
                startActivity(core);
            }
            break;

            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        current = this;
        freshStart = savedInstanceState == null;
        ActivityHolder.currentActivity = this;
        SystemUtils.updateScreenSize(this);
        // создание движка, если он ещё не создан
        if (KDCollage.collageEngine == null) {
            FontUtils.init(this);
            KDCollage.collageEngine = new CollageProject(this, null);
            KDCollage.imageSaver = new ImageSaver();
            KDCollage.projectStorage = new ProjectStorage(this);
        }
        // интерфейс
        templatesButton = (Button)findViewById(R.id.buttonCollage1);
        projectsButton = (Button)findViewById(R.id.buttonCollage2);
        mainLayout = (LinearLayout)findViewById(R.id.layoutMain);
        // Index i of the image array and index i of the frame array belong to the same tile, and
        // `refreshLastProjects` depends on this pairing.
        lastProjectFrames = new FrameLayout[4];
        lastProjectImages = new ImageView[4];
        lastProjectImages[0] = (ImageView)findViewById(R.id.image_last_project1);
        lastProjectImages[1] = (ImageView)findViewById(R.id.image_last_project2);
        lastProjectImages[2] = (ImageView)findViewById(R.id.image_last_project3);
        lastProjectImages[3] = (ImageView)findViewById(R.id.image_last_project4);
        lastProjectFrames[0] = (FrameLayout)findViewById(R.id.frame_last_project1);
        lastProjectFrames[1] = (FrameLayout)findViewById(R.id.frame_last_project2);
        lastProjectFrames[2] = (FrameLayout)findViewById(R.id.frame_last_project3);
        lastProjectFrames[3] = (FrameLayout)findViewById(R.id.frame_last_project4);
        // слушатели
        templatesButton.setOnClickListener(buttonClickListener);
        projectsButton.setOnClickListener(buttonClickListener);
        // Runs only on a fresh start and only when the package-name hash equals the constant. It
        // bumps the thanks counter and starts the news check with two URLs from string resources.
        if (freshStart && (getPackageName().hashCode() == 1577592006)) {
            // только при новом запуске бесплатной версии
            ThanksDialog.updateCounter(ActivityMain.this);
            // проверка новостей
            NewsManager.checkAndFetch(getApplicationContext(), 
                    getString(R.string.url_check_news_1), getString(R.string.url_check_news_2));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog ids: 1 is load progress, 2 is about, 3 is thanks, 4 is news, 18 is download and
        // 44 is the thanks prompt; other ids go to the superclass.
        Dialog result = null;
        switch (id) {
            case 1:
                // Returns null when no load is running. This guards against the framework
                // rebuilding a stale progress dialog after recreation, which `onResume` also
                // removes.
                if (loading) {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.msg_project_loading));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                    result = progressDialog;
                }
                break;

            case 4:
                result = NewsManager.buildNewsDialog(this);
                break;

            case 3:
                // благодарность за покупку
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(R.string.msg_thanks);
                    builder.setPositiveButton(android.R.string.ok, null);
                    result = builder.create();
                }
                break;

            case 2:
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.label_title_about);
                    LayoutInflater inflater = getLayoutInflater();
                    View aboutLayout = inflater.inflate(R.layout.about, null);
                    TextView textName = (TextView)aboutLayout.findViewById(R.id.textAppName);
                    textName.setText("KD Collage");
                    // The version label depends on the package-name hash; only when it matches
                    // does the dialog gain the buy button wired to `marketClickListener`.
                    if (getPackageName().hashCode() != 1577592006) {
                        TextView textVersion = (TextView)aboutLayout.findViewById(R.id.textAppVersion);
                        textVersion.setText(getString(R.string.label_version) + ": 2.3");
                    } else {
                        TextView textVersion = (TextView)aboutLayout.findViewById(R.id.textAppVersion);
                        textVersion.setText(getString(R.string.label_version) + ": 2.3 (Free)");
                        builder.setNegativeButton(R.string.label_about_buy, marketClickListener);
                    }
                    TextView textAuthor = (TextView)aboutLayout.findViewById(R.id.textAppAuthor);
                    textAuthor.setText("\u00a9 Sample Studio, 2016");
                    builder.setPositiveButton(R.string.label_ok, null);
                    builder.setView(aboutLayout);
                    result = builder.create();
                }
                break;

            case 18:
                result = createDownloadDialog();
                break;

            case 44:
                result = ThanksDialog.createDialog(this);
                break;
                
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        aboutItem = menu.add(R.string.label_title_about);
        aboutItem.setIcon(R.drawable.ic_about);
        MenuItemCompat.setShowAsAction(aboutItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        settingsItem = menu.add(R.string.label_pref_title);
        settingsItem.setIcon(R.drawable.ic_settings);
        MenuItemCompat.setShowAsAction(settingsItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    protected void onDestroy() {
        BannerAds.destroy();
        super.onDestroy();
    }

    /**
     * Нажатие клавиш
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only when the hash matches is Back intercepted: unread news shows dialog 4 first,
        // otherwise `ThanksDialog.showIfDue` may take it. Returning true consumes the key, so the
        // activity stays open.
        if (getPackageName().hashCode() == 1577592006) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && 
                    NewsManager.hasNewNews(getApplicationContext())) {
                showDialog(4);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (ThanksDialog.showIfDue(ActivityMain.this)) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == aboutItem) {
            showDialog(2);
        } else if (item == settingsItem) {
            Intent intent = new Intent();
            intent.setClass(ActivityMain.this, ActivityPreferences.class);
            startActivity(intent);
        }
        // Returns true for any item, including unknown ones, so the superclass never sees a
        // selection.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, 
            String permissions[], int[] grantResults) {
        // Only request code 1, the one used by the rationale snackbar, is handled. A grant
        // refreshes through `onPermissionResult` (its flag is ignored), and a denial or an empty
        // result shows the rationale toast.
        if (requestCode == 1) {
            if ((grantResults.length > 0) && 
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                storagePermissionCallback.onPermissionResult(true);
            } else {
                storagePermissionCallback.onCancel();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings are reloaded on every resume, before the recent tiles are refreshed below, so a
        // change to `showRecents` made in the preferences screen takes effect on return.
        AppSettings.load(this);
        if (freshStart) {
            AppSettings.counterRun++;
            AppSettings.save(this);
            freshStart = false;
            // благодарность за покупку при первом запуске платной версии
            if ((AppSettings.counterRun == 1) && 
                    (getPackageName().hashCode() != 1577592006)) {
                showDialog(3);
            }
        }
        // Drops a leftover progress dialog when no load is running, for example after the activity
        // was recreated.
        if (!loading) {
            removeDialog(1);
        }
        BannerAds.attach(this, mainLayout);
        storagePermissionCallback.onStart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starts the permission flow on every start; the helper reports back through the callback.
        // The signature check follows.
        StoragePermissionHelper.requestStoragePermission(this, storagePermissionCallback);
        LicenseCheck.checkSignature(ActivityMain.this);
    }

    @Override
    protected void onStop() {
        // Mirrors the `attach` in `onResume`; `onDestroy` then releases the banner entirely.
        BannerAds.detach(this, mainLayout);
        super.onStop();
    }

    public DialogInterface.OnClickListener marketClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SystemUtils.openUrl(ActivityMain.this, "https://market.android.com/details?id=com.example.collage");
        }
    };

}
