/*
 * Serves resource IDs for collage templates and their preview images, plus a "new" flag, looked up
 * by group level and index. Instance field initializers fill every array before the constructor
 * body runs. filterForFiveColumns can therefore prune them right away: when the configured column
 * count is 5, it drops one template from each of levels 0 to 2. Each lookup switches on the level
 * and indexes that group's array. An unknown level gives 0 or false, and an out-of-range index is
 * logged and gives the same.
 */
package ru.dalvalia.android.collage.templates;

import android.content.Context;

import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;

/**
 * Lists the template resources in four groups (levels 0–3). For each level, the template, preview
 * and "new" flag arrays are parallel and must stay the same length and in the same order.
 */
public class TemplateCatalog {
	private Context context;

	/**
	 * Filtering must happen here, before any lookup, so that sizes and indexes agree across all
	 * three parallel arrays.
	 */
	public TemplateCatalog(Context context) {
		this.context = context;
		filterForFiveColumns();
	}

	/**
	 * The size comes from the template array alone, so the preview and flag arrays must match it.
	 * Level 0 gives 42, or 41 after filtering.
	 */
	public int groupSize(int level) {
		switch (level) {
			case 0:
				return templateFiles0.length;

			case 1:
				return templateFiles1.length;

			case 2:
				return templateFiles2.length;

			case 3:
				return templateFiles3.length;
		}
		return 0;
	}

	/**
	 * The ArrayIndexOutOfBoundsException from a bad index is caught and logged, and 0 is returned
	 * in place of a resource ID.
	 */
	public int getTemplateFile(int level, int index) {
		try {
			switch (level) {
				case 0:
					return templateFiles0[index];

				case 1:
					return templateFiles1[index];

				case 2:
					return templateFiles2[index];

				case 3:
					return templateFiles3[index];
			}
		} catch (Throwable e) {
			DebugLog.logError(e);
		}
		return 0;
	}

	/**
	 * Position i holds the label for level i, so the order must follow the group numbering.
	 */
	public String[] getGroupNames() {
		return new String[] {
					context.getString(R.string.label_templates_group1),
					context.getString(R.string.label_templates_group2),
					context.getString(R.string.label_templates_group3),
					context.getString(R.string.label_templates_group4)
				};
	}

	/**
	 * Uses the same index as getTemplateFile for the same level, and gets 0 for an unknown level
	 * or bad index.
	 */
	public int getPreviewImage(int level, int index) {
		try {
			switch (level) {
				case 0:
					return previewImages0[index];

				case 1:
					return previewImages1[index];

				case 2:
					return previewImages2[index];

				case 3:
					return previewImages3[index];
			}
		} catch (Throwable e) {
			DebugLog.logError(e);
		}
		return 0;
	}

	/**
	 * Each group drops the one entry whose template ID matches, shifting later entries down. At
	 * level 0, template_068 sits at index 12, so the entry at index 13 becomes 12. The template to
	 * drop must occur exactly once, because the new arrays are one shorter and the copy fills
	 * every slot. A second run would find no match and overflow the new arrays.
	 */
	public void filterForFiveColumns() {
		if ((context == null) || (context.getResources() == null))
			return;
		// Any column count other than 5 leaves all groups unchanged.
		if (context.getResources().getInteger(R.integer.projects_collums_count) != 5)
			return;
		// level 1 - [template_068]
		int[] filesNew0 = new int[templateFiles0.length - 1];
		int[] previewNew0 = new int[previewImages0.length - 1];
		boolean[] flagsNew0 = new boolean[newFlags0.length - 1];
		for (int k = 0, i = 0; i < templateFiles0.length; i++) {
			if (templateFiles0[i] != R.raw.template_068) {
				filesNew0[k] = templateFiles0[i];
				previewNew0[k] = previewImages0[i];
				flagsNew0[k] = newFlags0[i];
				k++;
			}
		}
		// All three arrays of a group are swapped together to keep them parallel.
		templateFiles0 = filesNew0;
		previewImages0 = previewNew0;
		newFlags0 = flagsNew0;
		// level 2 - [template_017]
		int[] filesNew1 = new int[templateFiles1.length - 1];
		int[] previewNew1 = new int[previewImages1.length - 1];
		boolean[] flagsNew1 = new boolean[newFlags1.length - 1];
		for (int k = 0, i = 0; i < templateFiles1.length; i++) {
			if (templateFiles1[i] != R.raw.template_017) {
				filesNew1[k] = templateFiles1[i];
				previewNew1[k] = previewImages1[i];
				flagsNew1[k] = newFlags1[i];
				k++;
			}
		}
		templateFiles1 = filesNew1;
		previewImages1 = previewNew1;
		newFlags1 = flagsNew1;
		// level 3 - [template_022]
		int[] filesNew2 = new int[templateFiles2.length - 1];
		int[] previewNew2 = new int[previewImages2.length - 1];
		boolean[] flagsNew2 = new boolean[newFlags2.length - 1];
		for (int k = 0, i = 0; i < templateFiles2.length; i++) {
			if (templateFiles2[i] != R.raw.template_022) {
				filesNew2[k] = templateFiles2[i];
				previewNew2[k] = previewImages2[i];
				flagsNew2[k] = newFlags2[i];
				k++;
			}
		}
		templateFiles2 = filesNew2;
		previewImages2 = previewNew2;
		newFlags2 = flagsNew2;
	}

	/**
	 * Whether the template is marked new; false for an unknown level or an out-of-range index.
	 */
	public boolean isFlagged(int level, int index) {
		try {
			switch (level) {
				case 0:
					return newFlags0[index];

				case 1:
					return newFlags1[index];

				case 2:
					return newFlags2[index];

				case 3:
					return newFlags3[index];
			}
		} catch (Throwable e) {
			DebugLog.logError(e);
		}
		return false;
	}

	/**
	 * Raw template IDs for level 0, with 42 entries. It is not final because filterForFiveColumns
	 * replaces it.
	 */
	private int[] templateFiles0 = {
		R.raw.template_028,
		R.raw.template_042,
		R.raw.template_056,
		R.raw.template_070,
		R.raw.template_072,
		R.raw.template_071,
		R.raw.template_001,
		R.raw.template_091,
		R.raw.template_092,
		R.raw.template_093,
		R.raw.template_002,
		R.raw.template_067,
		R.raw.template_068,
		R.raw.template_057,
		R.raw.template_025,
		R.raw.template_003,
		R.raw.template_006,
		R.raw.template_073,
		R.raw.template_074,
		R.raw.template_075,
		R.raw.template_076,
		R.raw.template_094,
		R.raw.template_095,
		R.raw.template_096,
		R.raw.template_004,
		R.raw.template_027,
		R.raw.template_005,
		R.raw.template_058,
		R.raw.template_010,
		R.raw.template_023,
		R.raw.template_030,
		R.raw.template_077,
		R.raw.template_078,
		R.raw.template_079,
		R.raw.template_080,
		R.raw.template_081,
		R.raw.template_069,
		R.raw.template_046,
		R.raw.template_060,
		R.raw.template_059,
		R.raw.template_044,
		R.raw.template_045
	};

	/**
	 * Preview drawables for level 0, each at the same position as its template.
	 */
	private int[] previewImages0 = {
		R.drawable.tmp_preview_028,
		R.drawable.tmp_preview_042,
		R.drawable.tmp_preview_056,
		R.drawable.tmp_preview_070,
		R.drawable.tmp_preview_072,
		R.drawable.tmp_preview_071,
		R.drawable.tmp_preview_001,
		R.drawable.tmp_preview_091,
		R.drawable.tmp_preview_092,
		R.drawable.tmp_preview_093,
		R.drawable.tmp_preview_002,
		R.drawable.tmp_preview_067,
		R.drawable.tmp_preview_068,
		R.drawable.tmp_preview_057,
		R.drawable.tmp_preview_025,
		R.drawable.tmp_preview_003,
		R.drawable.tmp_preview_006,
		R.drawable.tmp_preview_073,
		R.drawable.tmp_preview_074,
		R.drawable.tmp_preview_075,
		R.drawable.tmp_preview_076,
		R.drawable.tmp_preview_094,
		R.drawable.tmp_preview_095,
		R.drawable.tmp_preview_096,
		R.drawable.tmp_preview_004,
		R.drawable.tmp_preview_027,
		R.drawable.tmp_preview_005,
		R.drawable.tmp_preview_058,
		R.drawable.tmp_preview_010,
		R.drawable.tmp_preview_023,
		R.drawable.tmp_preview_030,
		R.drawable.tmp_preview_077,
		R.drawable.tmp_preview_078,
		R.drawable.tmp_preview_079,
		R.drawable.tmp_preview_080,
		R.drawable.tmp_preview_081,
		R.drawable.tmp_preview_069,
		R.drawable.tmp_preview_046,
		R.drawable.tmp_preview_060,
		R.drawable.tmp_preview_059,
		R.drawable.tmp_preview_044,
		R.drawable.tmp_preview_045
	};

	/**
	 * Level 0 flags, one per template position; true marks a template as new.
	 */
	private boolean[] newFlags0 = {
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		true,
		true,
		true,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		true,
		true,
		true,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false
	};

	/**
	 * Level 1 templates: 24 entries, 23 after filtering.
	 */
	private int[] templateFiles1 = {
		R.raw.template_061,
		R.raw.template_008,
		R.raw.template_047,
		R.raw.template_050,
		R.raw.template_051,
		R.raw.template_013,
		R.raw.template_082,
		R.raw.template_084,
		R.raw.template_083,
		R.raw.template_097,
		R.raw.template_098,
		R.raw.template_099,
		R.raw.template_007,
		R.raw.template_063,
		R.raw.template_012,
		R.raw.template_015,
		R.raw.template_026,
		R.raw.template_016,
		R.raw.template_062,
		R.raw.template_048,
		R.raw.template_049,
		R.raw.template_017,
		R.raw.template_024,
		R.raw.template_009
	};

	/**
	 * Level 1 previews, parallel to templateFiles1.
	 */
	private int[] previewImages1 = {
		R.drawable.tmp_preview_061,
		R.drawable.tmp_preview_008,
		R.drawable.tmp_preview_047,
		R.drawable.tmp_preview_050,
		R.drawable.tmp_preview_051,
		R.drawable.tmp_preview_013,
		R.drawable.tmp_preview_082,
		R.drawable.tmp_preview_084,
		R.drawable.tmp_preview_083,
		R.drawable.tmp_preview_097,
		R.drawable.tmp_preview_098,
		R.drawable.tmp_preview_099,
		R.drawable.tmp_preview_007,
		R.drawable.tmp_preview_063,
		R.drawable.tmp_preview_012,
		R.drawable.tmp_preview_015,
		R.drawable.tmp_preview_026,
		R.drawable.tmp_preview_016,
		R.drawable.tmp_preview_062,
		R.drawable.tmp_preview_048,
		R.drawable.tmp_preview_049,
		R.drawable.tmp_preview_017,
		R.drawable.tmp_preview_024,
		R.drawable.tmp_preview_009
	};

	/**
	 * Level 1 flags, parallel to templateFiles1.
	 */
	private boolean[] newFlags1 = {
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		true,
		true,
		true,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false
	};

	/**
	 * Level 2 templates: 21 entries, 20 after filtering.
	 */
	private int[] templateFiles2 = {
		R.raw.template_014,
		R.raw.template_018,
		R.raw.template_020,
		R.raw.template_033,
		R.raw.template_053,
		R.raw.template_036,
		R.raw.template_052,
		R.raw.template_034,
		R.raw.template_032,
		R.raw.template_064,
		R.raw.template_065,
		R.raw.template_054,
		R.raw.template_087,
		R.raw.template_085,
		R.raw.template_086,
		R.raw.template_022,
		R.raw.template_035,
		R.raw.template_031,
		R.raw.template_021,
		R.raw.template_055,
		R.raw.template_037,
	};

	/**
	 * Level 2 previews, parallel to templateFiles2.
	 */
	private int[] previewImages2 = {
		R.drawable.tmp_preview_014,
		R.drawable.tmp_preview_018,
		R.drawable.tmp_preview_020,
		R.drawable.tmp_preview_033,
		R.drawable.tmp_preview_053,
		R.drawable.tmp_preview_036,
		R.drawable.tmp_preview_052,
		R.drawable.tmp_preview_034,
		R.drawable.tmp_preview_032,
		R.drawable.tmp_preview_064,
		R.drawable.tmp_preview_065,
		R.drawable.tmp_preview_054,
		R.drawable.tmp_preview_087,
		R.drawable.tmp_preview_085,
		R.drawable.tmp_preview_086,
		R.drawable.tmp_preview_022,
		R.drawable.tmp_preview_035,
		R.drawable.tmp_preview_031,
		R.drawable.tmp_preview_021,
		R.drawable.tmp_preview_055,
		R.drawable.tmp_preview_037
	};

	/**
	 * Level 2 flags, all false.
	 */
	private boolean[] newFlags2 = {
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false
	};

	/**
	 * Level 3 has 9 entries and is never filtered, so its arrays can be final.
	 */
	private final int[] templateFiles3 = {
		R.raw.template_038,
		R.raw.template_039,
		R.raw.template_040,
		R.raw.template_041,
		R.raw.template_066,
		R.raw.template_043,
		R.raw.template_090,
		R.raw.template_089,
		R.raw.template_088
	};
	/**
	 * Level 3 previews, parallel to templateFiles3.
	 */
	private final int[] previewImages3 = {
		R.drawable.tmp_preview_038,
		R.drawable.tmp_preview_039,
		R.drawable.tmp_preview_040,
		R.drawable.tmp_preview_041,
		R.drawable.tmp_preview_066,
		R.drawable.tmp_preview_043,
		R.drawable.tmp_preview_090,
		R.drawable.tmp_preview_089,
		R.drawable.tmp_preview_088
	};
	/**
	 * Level 3 flags, all false.
	 */
	private final boolean[] newFlags3 = {
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
		false,
	};

}
