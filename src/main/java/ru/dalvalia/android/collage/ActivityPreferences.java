/*
 * Builds the settings screen in code instead of XML: gallery type, collage ratio, save format,
 * JPEG quality and the recent-projects switch are stored by the preference framework under their
 * keys, which other code reads back. The change listener keeps the quality item enabled only while
 * the format is JPEG. The click listener handles the thanks, licenses and reset items, and the
 * licenses item opens dialog 1 through `onCreateDialog`. The Up button in the action bar closes
 * the screen.
 */
package ru.dalvalia.android.collage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.support.compat.preference.app.AppCompatPreferenceActivity;

import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.FileNameUtils;
import ru.dalvalia.android.utils.SystemUtils;
import ru.dalvalia.android.utils.market.ThanksDialog;

/**
 * Настройки
 */
public class ActivityPreferences extends AppCompatPreferenceActivity {

    private final byte settingsVersion = 1;

    private PreferenceScreen buildPreferenceScreen() {
        // The categories are added to `main` one after another. Each preference is added to `main`
        // directly, not to a category, so it shows up under the category added just before it.
        PreferenceScreen main = getPreferenceManager().createPreferenceScreen(this);
        PreferenceCategory preferenceCategory = new PreferenceCategory(this);
        preferenceCategory.setTitle(R.string.app_name);
        main.addPreference(preferenceCategory);
        // поблагодарить
        thanksPreference = new Preference(this);
        thanksPreference.setTitle(R.string.label_thanks_pref);
        thanksPreference.setSummary(R.string.label_thanks_pref_hint);
        thanksPreference.setOnPreferenceClickListener(preferenceClickListener);
        main.addPreference(thanksPreference);
        // настройки редактора
        preferenceCategory = new PreferenceCategory(this);
        preferenceCategory.setTitle(R.string.caption_pref_editor);
        main.addPreference(preferenceCategory);
        // галлереи
        galleryTypePreference = new ListPreference(this);
        galleryTypePreference.setTitle(R.string.caption_pref_gallery_types);
        galleryTypePreference.setDefaultValue("kdgallery");
        galleryTypePreference.setKey("gallery_type");
        galleryTypePreference.setSummary(R.string.caption_pref_gallery_types_hint);
        // Labels and stored values line up by index: the first label saves "kdgallery" and the
        // second saves "androidgallery".
        String[] savings = {getString(R.string.caption_pref_gallery_type_1), 
                getString(R.string.caption_pref_gallery_type_2)};
        String[] formats = {"kdgallery", "androidgallery"};
        galleryTypePreference.setEntries(savings);
        galleryTypePreference.setEntryValues(formats);
        galleryTypePreference.setDialogTitle(R.string.caption_pref_gallery_types);
        main.addPreference(galleryTypePreference);
        // соотношение сторон
        ratioPreference = new ListPreference(this);
        ratioPreference.setTitle(R.string.caption_ratio_settings_1);
        ratioPreference.setDefaultValue("1");
        ratioPreference.setKey("ratio_collage");
        ratioPreference.setSummary(R.string.caption_ratio_settings_2);
        String[] ratios = {"1:1", "3:2", "4:3", "16:9", "9:16", "2:3", "3:4"};
        // Stored as strings "1" to "7" in the same order as the ratio labels, so "4" means 16:9
        // and "7" means 3:4.
        String[] ratioValues = {"1", "2", "3", "4", "5", "6", "7"};
        ratioPreference.setEntries(ratios);
        ratioPreference.setEntryValues(ratioValues);
        ratioPreference.setDialogTitle(R.string.caption_ratio_settings_title);
        ratioPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        main.addPreference(ratioPreference);
        // настройки сохранения
        preferenceCategory = new PreferenceCategory(this);
        preferenceCategory.setTitle(R.string.label_pref_saving);
        main.addPreference(preferenceCategory);
        // формат для сохранения коллажей
        formatPreference = new ListPreference(this);
        formatPreference.setTitle(R.string.label_pref_format);
        formatPreference.setDefaultValue("JPEG");
        formatPreference.setKey("image_format");
        formatPreference.setSummary(R.string.label_pref_summ_format);
        String[] formatValues = {"JPEG", "PNG"};
        formatPreference.setEntries(formatValues);
        formatPreference.setEntryValues(formatValues);
        formatPreference.setDialogTitle(R.string.label_pref_title_format);
        formatPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        main.addPreference(formatPreference);
        // качество JPEG
        qualityPreference = new ListPreference(this);
        qualityPreference.setTitle(R.string.label_pref_quality);
        qualityPreference.setDefaultValue("90");
        qualityPreference.setKey("quality_jpeg");
        qualityPreference.setSummary(R.string.label_pref_summ_quality);
        String[] qualityValues = {"100", "90", "80", "70", "60", "50", "40"};
        qualityPreference.setEntries(qualityValues);
        qualityPreference.setEntryValues(qualityValues);
        qualityPreference.setDialogTitle(R.string.label_pref_title_quality);
        qualityPreference.setOnPreferenceChangeListener(preferenceChangeListener);
        main.addPreference(qualityPreference);

        preferenceCategory = new PreferenceCategory(this);
        preferenceCategory.setTitle(R.string.label_pref_other);
        main.addPreference(preferenceCategory);
        // отображение последних коллажей
        recentsPreference = new CheckBoxPreference(this);
        recentsPreference.setTitle(R.string.label_pref_recents);
        recentsPreference.setDefaultValue(true);
        recentsPreference.setKey("show_recents");
        recentsPreference.setSummary(R.string.label_pref_summ_recents);
        main.addPreference(recentsPreference);
        // сброс настроечек
        resetPreference = new Preference(this);
        resetPreference.setTitle(R.string.label_pref_reset);
        resetPreference.setSummary(R.string.label_pref_summ_reset);
        resetPreference.setOnPreferenceClickListener(preferenceClickListener);
        main.addPreference(resetPreference);
        preferenceCategory = new PreferenceCategory(this);
        preferenceCategory.setTitle(R.string.title_information);
        main.addPreference(preferenceCategory);
        // используемые библиотеки и т.п.
        licensesPreference = new Preference(this);
        licensesPreference.setTitle(R.string.title_licenses);
        licensesPreference.setSummary(R.string.hint_licenses);
        licensesPreference.setOnPreferenceClickListener(preferenceClickListener);
        main.addPreference(licensesPreference);
        // запуск обработчика
        preferenceChangeListener.onPreferenceChange(formatPreference, formatPreference.getValue());
        return main;
    }

    /**
     * Вернуть диалог с используемыми библиотеками и лицензиями
     */
    public Dialog createLicensesDialog() {
        LayoutInflater inflater = getLayoutInflater();
        View licensesLayout = inflater.inflate(R.layout.dialog_licenses, null);
        TextView licensesText = (TextView)licensesLayout.findViewById(R.id.textLicenses);
        // Reads the raw text resource and renders it as HTML, so tags in the file become formatted
        // text in the dialog.
        String textString = FileNameUtils.readText(getResources(), R.raw.info, false);
        licensesText.setText(Html.fromHtml(textString));
        // билдер диалога
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(R.string.title_licenses);
        builder.setView(licensesLayout);
        builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Created in `buildPreferenceScreen`, which runs in `onCreate`; the listeners compare against
     * these references, so they must be set before any click or change can arrive.
     */
    private ListPreference ratioPreference;
    private ListPreference formatPreference;
    private ListPreference qualityPreference;
    private ListPreference galleryTypePreference;
    private CheckBoxPreference recentsPreference;
    private Preference resetPreference;
    private Preference licensesPreference;
    private Preference thanksPreference;

    /**
     * Изменение настроек
     */
    public Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Only the format item is acted on. Returning true accepts every new value, so the
            // framework then saves it.
            if (preference == formatPreference) {
                // "JPEG".equals(newValue) is false for "PNG" and also for null, so in either case
                // the quality item is disabled.
                qualityPreference.setEnabled("JPEG".equals(newValue));
            }
            return true;
        }
    };

    /**
     * Обработчик нажатий на настройки
     */
    public Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The thanks and licenses branches exclude each other. Reset is checked apart from
            // them, and the listener returns true for every item.
            if (preference == thanksPreference) {
                ThanksDialog.shareApp(ActivityPreferences.this);
            } else if (preference == licensesPreference) {
                showDialog(1);
            }
            if (preference == resetPreference) {
                // `setValue` and `setChecked` save at once but do not call the change listener,
                // which is why it is run by hand below. The ratio item is left unchanged.
                formatPreference.setValue("JPEG");
                qualityPreference.setValue("90");
                galleryTypePreference.setValue("kdgallery");
                recentsPreference.setChecked(true);
                preferenceChangeListener.onPreferenceChange(formatPreference, formatPreference.getValue());
                SystemUtils.showToast(ActivityPreferences.this, getString(R.string.msg_pref_reset), Toast.LENGTH_SHORT);
            }
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPreferenceScreen(buildPreferenceScreen());
        // Shows the Up arrow, which arrives as `android.R.id.home` in `onOptionsItemSelected`.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                return createLicensesDialog();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes the activity instead of navigating up, returning to the screen that
                // opened it; every other item is consumed with no action.
                finish();
                break;

            default:
                break;
        }
        return true;
    }

}
