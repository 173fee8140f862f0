/*
 * Robolectric tests, run with native graphics so that drawing really fills bitmap pixels, each
 * checking one helper against an edge case: truncated XML, a copy whose target name is taken,
 * angles on the vertical axis, and a swatch switched from texture to colour. The tests share no
 * state except the temporary folder rule, which gives each test a fresh directory.
 */
package ru.dalvalia.android.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.file.FileUtils;
import ru.dalvalia.android.utils.geometry.GeometryMath;
import ru.dalvalia.android.view.RoundImageView;
import ru.dalvalia.xml.XmlDocument;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The timeout makes the test fail rather than hang if parsing never finishes on the truncated
	 * text.
	 */
	@Test(timeout = 20000)
	public void aProjectTextCutShortInsideATagStillParses() {
		XmlDocument doc = new XmlDocument();
		// The text stops inside the unclosed PageH tag, yet the complete elements before it must
		// still be built.
		doc.parse("<Project><Settings><PageW>800</PageW><PageH");
		assertEquals("Project", doc.root.tagName);
		assertEquals("800", doc.root.getChild("Settings").getChild("PageW").text);
	}

	@Test
	public void copyOntoATakenNameKeepsTheNameWithoutAnExtensionInADottedFolder() throws Exception {
		File dir = tmp.newFolder("KD.Collage");
		File src = tmp.newFile("photo");
		Files.write(src.toPath(), "new".getBytes());
		File dest = new File(dir, "photo");
		Files.write(dest.toPath(), "old".getBytes());
		FileUtils.copy(src, dest);
		// dir.list() has no fixed order, so the names are sorted first; the old "photo" must stay
		// and the copy must land under "(1) photo".
		assertArrayEquals(new String[] { "(1) photo", "photo" }, new java.util.TreeSet<>(java.util.Arrays.asList(dir.list())).toArray());
		assertEquals("new", new String(Files.readAllBytes(new File(dir, "(1) photo").toPath())));
	}

	@Test
	public void polarAngleRunsRoundTheCircleThroughTheVerticalAxis() {
		// (10, 0) and (10, 20) lie on the line x = 10, on either side of (10, 10), and must give
		// 90 and 270.
		assertEquals(90f, GeometryMath.polarAngle(10, 0, 10, 10, 10), 0.01f);
		assertEquals(270f, GeometryMath.polarAngle(10, 20, 10, 10, 10), 0.01f);
		// Moving x off that line by 0.01 must keep the result near 270, so the angle does not jump
		// there.
		assertEquals(270f, GeometryMath.polarAngle(10.01f, 20, 10, 10, 10), 0.1f);
	}

	@Test
	public void roundSwatchShowsTheNewColourAfterATexture() {
		RoundImageView swatch = (RoundImageView) View.inflate(RuntimeEnvironment.getApplication(), R.layout.item_editor_round_image, null)
				.findViewById(R.id.RoundImageView);
		// The view has no parent to lay it out, so it needs a size before it can draw.
		swatch.layout(0, 0, 64, 64);
		swatch.setBgTexture(R.drawable.pattern_001);
		Bitmap shown = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
		swatch.draw(new Canvas(shown));
		swatch.setBgColor(Color.RED);
		// Both draws go onto the same bitmap, so a red centre pixel shows that the colour replaced
		// the texture.
		swatch.draw(new Canvas(shown));
		assertEquals(Color.RED, shown.getPixel(32, 32));
		// A texture whose resource is no bitmap draws no texture, at any size.
		swatch.setBgTexture(R.drawable.frame_collages);
		// Changing the size forces a fresh draw, and this part of the test passes as long as draw
		// does not throw.
		swatch.layout(0, 0, 60, 60);
		swatch.draw(new Canvas(shown));
	}
}
