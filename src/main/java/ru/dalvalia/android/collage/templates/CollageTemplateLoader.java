/*
 * Matches older collage projects to bundled clip templates and replaces their shapes' clip points.
 * loadTemplate fingerprints a project by rounding every clip coordinate to hundredths, joining the
 * results into one string and hashing it. It then searches four hash tables, one per rotation of
 * 0, 90, 180 and 270 degrees, each paired by index with a table of raw point resources. On a match
 * it reads that resource one line per clipped shape and turns each line into floats. rotateClip
 * turns those points by the matched angle, and they are written back in layer order before the
 * project is marked upgraded.
 */
package ru.dalvalia.android.collage.templates;

import android.content.res.Resources;

import ru.dalvalia.android.collage.layout.Shape;
import ru.dalvalia.android.collage.layout.CollageProject;
import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;
import ru.dalvalia.android.utils.FileNameUtils;

/**
 * Holds no state besides the final lookup tables; the only thing changed is the CollageProject
 * passed to loadTemplate.
 */
public class CollageTemplateLoader {

	/* Старые хэши для поворота коллажа */
	/* Исходное положение */
	public final int[] zeroHashes = { -2072534306, -606576996, 851245496,
			-622474003, 1277451022, 864517876, 2104406288, 129382804, 947426060,
			-1013516826, -682481840, 2146369882, 598596764, 108455078,
			1335228010, 2037270336, 2020857392, -1143754028, -590928868,
			-2069000884, -1848377330, 1386446700, -111184986, 552947682,
			-2022229082, -1536765126, -802875212, -1931718802, -774325900,
			-887880400, -1856721779, -70344066, -1944733262, -1435410492,
			1196910284, -731045178, 1207808384, -1584738688, 719694388,
			1696795652, 927671752, 1669527169, -1437562401, 1173274881,
			1830934203, 1203458014, -870763198, 1275465072, -1759662038,
			-836595532, 1845678052, 1299588722, 700609296, 1255288170 };

	/**
	 * Index k here pairs with zeroHashes[k]. After any match, the loaded resource id is searched
	 * for again in this array, and the index found picks the entry in templateNames. A resource
	 * reached through a rotated table is therefore named after the first slot here that holds the
	 * same id.
	 */
	public final int[] zeroPointResIds = { R.raw.template_001_points,
			R.raw.template_002_points, R.raw.template_003_points,
			R.raw.template_004_points, R.raw.template_005_points,
			R.raw.template_006_points, R.raw.template_007_points,
			R.raw.template_008_points, R.raw.template_009_points,
			R.raw.template_010_points,

			// Шаблона 11 нет

			R.raw.template_012_points, R.raw.template_013_points,
			R.raw.template_014_points, R.raw.template_015_points,
			R.raw.template_016_points, R.raw.template_017_points,
			R.raw.template_018_points, R.raw.template_019_points,
			R.raw.template_020_points, R.raw.template_021_points,
			R.raw.template_022_points, R.raw.template_023_points,
			R.raw.template_024_points, R.raw.template_025_points,
			R.raw.template_026_points, R.raw.template_027_points,
			R.raw.template_028_points, R.raw.template_029_points,
			R.raw.template_030_points, R.raw.template_031_points,
			R.raw.template_032_points, R.raw.template_033_points,
			R.raw.template_034_points, R.raw.template_035_points,
			R.raw.template_036_points, R.raw.template_037_points,
			R.raw.template_038_points, R.raw.template_039_points,
			R.raw.template_040_points, R.raw.template_041_points,
			R.raw.template_042_points, R.raw.template_043_points,
			R.raw.template_044_points, R.raw.template_045_points,
			R.raw.template_046_points, R.raw.template_047_points,
			R.raw.template_048_points, R.raw.template_049_points,
			R.raw.template_050_points, R.raw.template_051_points,
			R.raw.template_052_points, R.raw.template_053_points,
			R.raw.template_054_points, R.raw.template_055_points,
			R.raw.template_013_points };

	/**
	 * Index-aligned with zeroPointResIds, not with the hash arrays; the name lookup in
	 * loadTemplate depends on that alignment.
	 */
	public final String[] templateNames = { "template_001", "template_002",
			"template_003", "template_004", "template_005", "template_006",
			"template_007", "template_008", "template_009", "template_010",
			"template_012", "template_013", "template_014", "template_015",
			"template_016", "template_017", "template_018", "template_019",
			"template_020", "template_021", "template_022", "template_023",
			"template_024", "template_025", "template_026", "template_027",
			"template_028", "template_029", "template_030", "template_031",
			"template_032", "template_033", "template_034", "template_035",
			"template_036", "template_037", "template_038", "template_039",
			"template_040", "template_041", "template_042", "template_043",
			"template_044", "template_045", "template_046", "template_047",
			"template_048", "template_049", "template_050", "template_051",
			"template_052", "template_053", "template_054", "template_055",
			"template_013" };

	/* На 90 градусов */
	public final int[] ninetyHashes = { -60929606, -732497872, -1713358604,
			-910190354, -601167692, 703401198, -320317196, -319597044,
			933627366, 1574435302, 1476155500, -1003340224, 2100450124,
			-1676800292, -834886316, 185794568, 1772718124, -778910110,
			1710558354, 1819434116, -171962210, -171962210, 545619954,
			1790904524, -348859916, -1107940336, 1967603160, -152282252,
			-300887311, -507289317, 1261529756, 937305216, -510320704,
			-566329792, -2105079396, 918985606, 1366970030, 1960072178,
			457801150, 131020074, -538688112, 870044412, -193078620,
			-1587358202, -664601878, -1544338298, -1206464958, -819843682,
			1487673139, -517842085, -13931307, -519659, 197975050, 1423091204 };

	/**
	 * Index k pairs with ninetyHashes[k]; points loaded through this table are turned one quarter
	 * turn by rotateClip.
	 */
	public final int[] ninetyPointResIds = { R.raw.template_032_points,
			R.raw.template_031_points, R.raw.template_030_points,
			R.raw.template_029_points, R.raw.template_028_points,
			R.raw.template_027_points, R.raw.template_040_points,
			R.raw.template_026_points, R.raw.template_025_points,
			R.raw.template_024_points, R.raw.template_023_points,
			R.raw.template_022_points, R.raw.template_021_points,
			R.raw.template_020_points, R.raw.template_019_points,
			R.raw.template_018_points, R.raw.template_017_points,
			R.raw.template_016_points, R.raw.template_015_points,
			R.raw.template_014_points, R.raw.template_013_points,
			R.raw.template_012_points, R.raw.template_010_points,
			R.raw.template_009_points, R.raw.template_008_points,
			R.raw.template_007_points, R.raw.template_006_points,
			R.raw.template_005_points, R.raw.template_004_points,
			R.raw.template_003_points, R.raw.template_002_points,
			R.raw.template_001_points, R.raw.template_039_points,
			R.raw.template_038_points, R.raw.template_037_points,
			R.raw.template_036_points, R.raw.template_035_points,
			R.raw.template_034_points, R.raw.template_033_points,
			R.raw.template_053_points, R.raw.template_054_points,
			R.raw.template_055_points, R.raw.template_052_points,
			R.raw.template_051_points, R.raw.template_050_points,
			R.raw.template_049_points, R.raw.template_048_points,
			R.raw.template_047_points, R.raw.template_046_points,
			R.raw.template_045_points, R.raw.template_044_points,
			R.raw.template_043_points, R.raw.template_042_points,
			R.raw.template_041_points };

	/* На 180 градусов */
	public final int[] oneEightyHashes = { -118412326, -2050689998,
			-500046188, 1978309108, 528377938, 445736282, -868233060,
			674685586, -296000598, -1434514575, 1827409491, 1430598529,
			-763965582, 88124982, 1537959428, 1031080780, -469973656,
			-1154762558, 183008572, -1435823664, 412169854, 1572337764,
			-1805292182, 461193408, 872908542, -1317209636, 1681294033,
			-464041925, 1984628478, 1953045828, 763214164, 1478914386,
			-708820074, -808484620, -1556383650, 1937005324, -974063532,
			-539562190, -417202448, -145649174, 44944804, 1006974576,
			-1346004020, -2042376428, 1744862464, -86093324, 916837888,
			-1918065416, -326585462, -913341436, -2101883406, -1933278234,
			-1421664714, 1270627012, -1594329602 };

	/**
	 * Index k pairs with oneEightyHashes[k]; points loaded through this table are turned two
	 * quarter turns.
	 */
	public final int[] oneEightyPointResIds = { R.raw.template_053_points,
			R.raw.template_054_points, R.raw.template_055_points,
			R.raw.template_052_points, R.raw.template_051_points,
			R.raw.template_050_points, R.raw.template_049_points,
			R.raw.template_048_points, R.raw.template_047_points,
			R.raw.template_046_points, R.raw.template_045_points,
			R.raw.template_044_points, R.raw.template_043_points,
			R.raw.template_042_points, R.raw.template_041_points,
			R.raw.template_016_points, R.raw.template_015_points,
			R.raw.template_014_points, R.raw.template_013_points,
			R.raw.template_012_points, R.raw.template_010_points,
			R.raw.template_009_points, R.raw.template_008_points,
			R.raw.template_007_points, R.raw.template_006_points,
			R.raw.template_005_points, R.raw.template_004_points,
			R.raw.template_003_points, R.raw.template_002_points,
			R.raw.template_001_points, R.raw.template_031_points,
			R.raw.template_030_points, R.raw.template_029_points,
			R.raw.template_028_points, R.raw.template_027_points,
			R.raw.template_026_points, R.raw.template_025_points,
			R.raw.template_024_points, R.raw.template_023_points,
			R.raw.template_022_points, R.raw.template_021_points,
			R.raw.template_020_points, R.raw.template_019_points,
			R.raw.template_018_points, R.raw.template_040_points,
			R.raw.template_039_points, R.raw.template_038_points,
			R.raw.template_037_points, R.raw.template_036_points,
			R.raw.template_035_points, R.raw.template_034_points,
			R.raw.template_033_points, R.raw.template_032_points,
			R.raw.template_017_points, R.raw.template_013_points };

	/* На 270 градусов */
	public final int[] twoSeventyHashes = { 1811663876, 789751430,
			2064572722, -1725338870, -278920908, -216145352, -1383669606,
			-93842830, 1880019602, -357128086, 402376305, 1247210217,
			1949359271, -1398314454, -1761560904, -166563532, -1794611098,
			1768141546, -1991641922, 408775326, 462918214, 504307620,
			1777617484, -451665344, 614820588, 1760448600, 661241265,
			-465212240, 601833284, -143621596, -767641296, 1973142092,
			234295228, -1406139208, 1472045862, -2027285826, 809362722,
			650666688, -633086938, 209629150, -5636964, 244571314, 1672057894,
			-894642113, 50804308, 1122820404, 685603648, 50927092, -822316310,
			-1540795866, -324891662, 195821682, -747272396, 636885910 };

	/**
	 * Index k pairs with twoSeventyHashes[k]; points loaded through this table are turned three
	 * quarter turns.
	 */
	public final int[] twoSeventyPointResIds = { R.raw.template_041_points,
			R.raw.template_055_points, R.raw.template_054_points,
			R.raw.template_053_points, R.raw.template_052_points,
			R.raw.template_051_points, R.raw.template_050_points,
			R.raw.template_049_points, R.raw.template_048_points,
			R.raw.template_047_points, R.raw.template_046_points,
			R.raw.template_045_points, R.raw.template_044_points,
			R.raw.template_043_points, R.raw.template_042_points,
			R.raw.template_016_points, R.raw.template_015_points,
			R.raw.template_014_points, R.raw.template_013_points,
			R.raw.template_012_points, R.raw.template_010_points,
			R.raw.template_009_points, R.raw.template_008_points,
			R.raw.template_007_points, R.raw.template_006_points,
			R.raw.template_005_points, R.raw.template_004_points,
			R.raw.template_023_points, R.raw.template_022_points,
			R.raw.template_021_points, R.raw.template_020_points,
			R.raw.template_019_points, R.raw.template_018_points,
			R.raw.template_017_points, R.raw.template_003_points,
			R.raw.template_002_points, R.raw.template_001_points,
			R.raw.template_040_points, R.raw.template_037_points,
			R.raw.template_036_points, R.raw.template_035_points,
			R.raw.template_034_points, R.raw.template_033_points,
			R.raw.template_032_points, R.raw.template_031_points,
			R.raw.template_039_points, R.raw.template_038_points,
			R.raw.template_028_points, R.raw.template_027_points,
			R.raw.template_026_points, R.raw.template_025_points,
			R.raw.template_024_points, R.raw.template_030_points,
			R.raw.template_029_points };

	/*
	 * Загружаем шаблон клиппирования. Проекты с borderVersion >= 2 уже
	 * содержат свои точки клиппирования.
	 */
	public void loadTemplate(Resources res, CollageProject pr) {
		// Version 2 is also what a successful load writes at the end, so a project that was
		// already upgraded returns here on any later call.
		if (pr.borderVersion >= 2)
			return;

		// Это старый проект. Нужно загрузить файл
		Shape sh = null;
		float[] clip = null;
		// getItem can yield null for an index, and both loops below skip such entries.
		int cnt = pr.layerSet.items.size();

		// Only shapes with a clip add to the fingerprint, each value as Math.round(100 * v) with
		// no separator. Example: a clip {0.5, 0.333} appends "50" then "33", giving "5033".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cnt; i++) {
			sh = pr.layerSet.getItem(i);
			if (sh != null && sh.hasClip()) {
				clip = sh.clip;
				int clpLen = clip.length;
				for (int k = 0; k < clpLen; k++)
					sb.append(Math.round(100 * clip[k]));
			}
		}
		// String.hashCode is fixed by the Java language spec, so the same clip points give the
		// same int on every device, and that lets the constant tables below be compared directly.
		int nHash = sb.toString().hashCode();

		{
			// shift is set just before each table is searched, so when resID turns non-zero it
			// holds the angle of the table that matched.
			int shift = 0;
			int resID = 0;

			// Нет ли нашего хэша в списке по нулям?
			int jj = zeroHashes.length;
			// Linear scan; the first equal hash wins and its same-index resource id is taken.
			for (int k = 0; k < jj; k++) {
				if (zeroHashes[k] == nHash) {
					resID = zeroPointResIds[k];
					break;
				}
			}
			// A resID of 0 means nothing has matched yet, because Android never assigns 0 to a
			// real resource. Each later table is searched only while that holds.
			if (resID == 0) {
				shift = 90;
				int cntNH = ninetyHashes.length;
				for (int k = 0; k < cntNH; k++) {
					if (ninetyHashes[k] == nHash) {
						resID = ninetyPointResIds[k];
						break;
					}
				}
			}
			if (resID == 0) {
				shift = 180;
				int cntEH = oneEightyHashes.length;
				for (int k = 0; k < cntEH; k++) {
					if (oneEightyHashes[k] == nHash) {
						resID = oneEightyPointResIds[k];
						break;
					}
				}
			}
			if (resID == 0) {
				shift = 270;
				int cntTSH = twoSeventyHashes.length;
				for (int k = 0; k < cntTSH; k++) {
					if (twoSeventyHashes[k] == nHash) {
						resID = twoSeventyPointResIds[k];
						break;
					}
				}
			}

			// If no table matched, the project is left as it was and borderVersion stays below 2,
			// so the next call repeats the whole search.
			if (resID != 0) {
				try {
					// Each line of the resource is expected to hold the comma-separated x, y
					// values for one clipped shape.
					String[] sa = FileNameUtils.readLines(res, resID, false);
					if (sa != null && sa.length > 0) {
						// kk indexes resource lines and advances only for shapes that have a clip,
						// so line n goes to the n-th clipped shape in layer order. When the lines
						// run out, the loop stops and any remaining clipped shapes keep their old
						// points.
						int kk = 0;
						for (int k = 0; k < cnt; k++) {
							sh = pr.layerSet.getItem(k);
							if (sh != null && sh.hasClip()) {
								sh.clip = null;
								// The parsed floats are turned by the matched angle; with shift 0
								// the parsed array is stored as is.
								sh.clip = rotateClip(
										FileNameUtils.parseFloats(sa[kk], ","),
										shift);
								++kk;
								if (kk >= sa.length)
									break;
							}
						}
						// Под каким именем грузим шаблон?
						int count = zeroPointResIds.length;
						// Looks up which zero-table slot holds the loaded resource id, in order to
						// recover the template's name.
						for (int i = 0; i < count; i++) {
							if (resID == zeroPointResIds[i]) {
								// Guards the index because templateNames is a separate array; if
								// no slot qualifies, templateName is left unchanged.
								if (i >= 0 && i < templateNames.length) {
									pr.templateName = templateNames[i];
									break;
								}
							}
						}
						// Marks the project as carrying its own clip points, so the early return
						// above applies from now on. The current borderSize is then passed back
						// through setBorderSize after the clips have changed.
						pr.borderVersion = 2;
						pr.setBorderSize(pr.borderSize);
					}
				} catch (Throwable t) {
					// Any failure, including a parse error, is only logged. Shapes already
					// rewritten keep their new clips while borderVersion stays below 2.
					DebugLog.logError(t);
				}
			}
		}
	}

	/**
	 * Rotate clip region of <code>p_shift</code> degrees
	 * 
	 * @param p_projClip
	 *            clip points as x, y pairs
	 * @param p_shift
	 *            rotation angle, a multiple of 90
	 * @return rotated copy of the clip points, or the same array if
	 *         <code>p_shift</code> is 0
	 */
	public float[] rotateClip(float[] p_projClip, int p_shift) {
		float[] rc = null;
		float tmp = 0;

		// With a shift of 0 the caller gets the very array it passed in, not a copy.
		if (p_shift != 0) {
			if (p_projClip != null) {
				int clpLen = p_projClip.length;
				// Works on a copy, so the caller's array is never altered when a turn is applied.
				rc = new float[clpLen];
				System.arraycopy(p_projClip, 0, rc, 0, clpLen);
				// j is the number of quarter turns by integer division. 270 gives 3 and 45 gives
				// 0; a negative shift also runs no turns but still returns a copy.
				for (int i = 0, j = p_shift / 90; i < j; i++) {
					for (int k = 0; k < clpLen; k += 2) {
						tmp = rc[k];
						// Each turn maps (x, y) to (1 - y, x) in unit coordinates, which is a
						// quarter turn about the centre (0.5, 0.5). Example: (0.2, 0.7) becomes
						// (0.3, 0.2), and a second turn gives (0.8, 0.3). The array must hold
						// whole x, y pairs, because rc[k + 1] is read for every even k.
						rc[k] = 1.0f - rc[k + 1];
						rc[k + 1] = tmp;
					}
				}
			}
		} else
			rc = p_projClip;

		// Returns null when the input is null and the shift is non-zero.
		return rc;
	}
}
