/*
 * Translates between pattern names used in saved state and drawable ids, using two arrays whose
 * entries are matched by index. getResourceId maps a name to an id and getPatternName maps an id
 * back to a name; ImageItem.applyState and ImageItem.saveState use them to read and write the Res
 * child. Only list number 0 is defined, and any other list number gives 0 or null.
 */
package ru.dalvalia.android.utils;

import ru.dalvalia.android.collagefree.R;

public class PatternLookup
{
    /**
     * The names in saved state; entry i pairs with patternResIds[i]. The first fifteen are written
     * "pattern01" to "pattern15", while their drawables are named pattern_001 to pattern_015.
     */
    private static final String[] patternNames=
    {
        "pattern01",
        "pattern02",
        "pattern03",
        "pattern04",
        "pattern05",
        "pattern06",
        "pattern07",
        "pattern08",
        "pattern09",
        "pattern10",
        "pattern11",
        "pattern12",
        "pattern13",
        "pattern14",
        "pattern15",
        "spec_pattern_1_01",
        "spec_pattern_2_01",
        "spec_pattern_2_02",
        "spec_pattern_2_03",
        "spec_pattern_2_04",
        "spec_pattern_2_05",
        "spec_pattern_2_06",
        "spec_pattern_3_01",
        "spec_pattern_3_02",
        "spec_pattern_3_03",
        "spec_pattern_3_04",
        "spec_pattern_3_05",
        "spec_pattern_3_06",
        "spec_pattern_3_07",
        "spec_pattern_3_08",
        "spec_pattern_3_09",
        "spec_pattern_3_10",
        "spec_pattern_3_11",
        "spec_pattern_3_12",
        "spec_pattern_4_01",
        "spec_pattern_4_02",
        "spec_pattern_4_03",
        "spec_pattern_4_04",
        "spec_pattern_4_05",
        "spec_pattern_4_06",
        "spec_pattern_4_07",
        "spec_pattern_4_08",
        "spec_pattern_4_09",
        "spec_pattern_4_10",
        "spec_pattern_4_11",
        "pattern_016",
        "pattern_017",
        "pattern_018",
        "pattern_019",
        "pattern_020",
        "pattern_021",
        "pattern_022",
        "pattern_023",
        "pattern_024",
        "pattern_025",
        "pattern_026",
        "pattern_027",
        "pattern_028",
        "pattern_029",
        "pattern_030",
        "pattern_031",
        "pattern_032",
        "pattern_033",
        "pattern_034",
        "pattern_035",
        "pattern_036",
        "pattern_037",
        "pattern_038",
        "pattern_039",
        "pattern_040",
        "pattern_041",
        "pattern_042",
        "pattern_043",
        "pattern_044",
        "pattern_045",
    };

    /**
     * Holds 75 ids, the same count as patternNames. Both arrays must keep the same length and
     * order, because each lookup loops over one array and indexes the other at the same position.
     */
    private static final int[] patternResIds=
    {
        R.drawable.pattern_001,
        R.drawable.pattern_002,
        R.drawable.pattern_003,
        R.drawable.pattern_004,
        R.drawable.pattern_005,
        R.drawable.pattern_006,
        R.drawable.pattern_007,
        R.drawable.pattern_008,
        R.drawable.pattern_009,
        R.drawable.pattern_010,
        R.drawable.pattern_011,
        R.drawable.pattern_012,
        R.drawable.pattern_013,
        R.drawable.pattern_014,
        R.drawable.pattern_015,
        R.drawable.spec_pattern_1_01,
        R.drawable.spec_pattern_2_01,
        R.drawable.spec_pattern_2_02,
        R.drawable.spec_pattern_2_03,
        R.drawable.spec_pattern_2_04,
        R.drawable.spec_pattern_2_05,
        R.drawable.spec_pattern_2_06,
        R.drawable.spec_pattern_3_01,
        R.drawable.spec_pattern_3_02,
        R.drawable.spec_pattern_3_03,
        R.drawable.spec_pattern_3_04,
        R.drawable.spec_pattern_3_05,
        R.drawable.spec_pattern_3_06,
        R.drawable.spec_pattern_3_07,
        R.drawable.spec_pattern_3_08,
        R.drawable.spec_pattern_3_09,
        R.drawable.spec_pattern_3_10,
        R.drawable.spec_pattern_3_11,
        R.drawable.spec_pattern_3_12,
        R.drawable.spec_pattern_4_01,
        R.drawable.spec_pattern_4_02,
        R.drawable.spec_pattern_4_03,
        R.drawable.spec_pattern_4_04,
        R.drawable.spec_pattern_4_05,
        R.drawable.spec_pattern_4_06,
        R.drawable.spec_pattern_4_07,
        R.drawable.spec_pattern_4_08,
        R.drawable.spec_pattern_4_09,
        R.drawable.spec_pattern_4_10,
        R.drawable.spec_pattern_4_11,
        R.drawable.pattern_016,
        R.drawable.pattern_017,
        R.drawable.pattern_018,
        R.drawable.pattern_019,
        R.drawable.pattern_020,
        R.drawable.pattern_021,
        R.drawable.pattern_022,
        R.drawable.pattern_023,
        R.drawable.pattern_024,
        R.drawable.pattern_025,
        R.drawable.pattern_026,
        R.drawable.pattern_027,
        R.drawable.pattern_028,
        R.drawable.pattern_029,
        R.drawable.pattern_030,
        R.drawable.pattern_031,
        R.drawable.pattern_032,
        R.drawable.pattern_033,
        R.drawable.pattern_034,
        R.drawable.pattern_035,
        R.drawable.pattern_036,
        R.drawable.pattern_037,
        R.drawable.pattern_038,
        R.drawable.pattern_039,
        R.drawable.pattern_040,
        R.drawable.pattern_041,
        R.drawable.pattern_042,
        R.drawable.pattern_043,
        R.drawable.pattern_044,
        R.drawable.pattern_045,
    };

    /**
     * Finds a drawable id by an exact, case-sensitive name match. It returns 0 for a null or empty
     * name, an unknown name or an unknown list. Example: "spec_pattern_2_01" sits at index 16, so
     * R.drawable.spec_pattern_2_01 is returned.
     */
    public static int getResourceId(String patternName, byte patternList)
    {
        int resourceId=0x00;
        if (patternName!=null && patternName.length()>0)
        {
            String[] names;
            int[] ids;
            // Picks the pair of arrays for the requested list; only list 0 has entries.
            switch (patternList)
            {
                case 0:
                    ids=patternResIds;
                    names=patternNames;
                    break;
                default:
                    names=null;
                    ids=null;
            }
            if (ids!=null && names!=null)
            {
                for (int i=0, c=names.length; i<c; i++)
                {
                    // The first match ends the search.
                    if (names[i].equals(patternName))
                    {
                        resourceId=ids[i];
                        break;
                    }
                }
            }
        }
        return resourceId;
    }

    /**
     * Reverse lookup from a drawable id to its saved name; ids of 0 or below return null without
     * searching. Example: R.drawable.pattern_001 gives "pattern01".
     */
    public static String getPatternName(int resId, byte patternList)
    {
        String name=null;
        if (resId>0)
        {
            String[] names;
            int[] ids;
            switch (patternList)
            {
                case 0:
                    ids=patternResIds;
                    names=patternNames;
                    break;
                default:
                    names=null;
                    ids=null;
            }
            if (ids!=null && names!=null)
            {
                for (int i=0, c=ids.length; i<c; i++)
                {
                    // The first matching id ends the search.
                    if (ids[i]==resId)
                    {
                        name=names[i];
                        break;
                    }
                }
            }
        }
        return name;
    }
}
