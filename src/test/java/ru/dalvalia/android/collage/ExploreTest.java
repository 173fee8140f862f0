package ru.dalvalia.android.collage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ru.dalvalia.android.collage.layout.Shape;
import ru.dalvalia.android.collagefree.R;
import ru.dalvalia.android.utils.DebugLog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExploreTest {
	@Test
	public void explore() throws Exception {
		DebugLog.debugEnabled = true;
		ShadowLog.stream = System.out;
		ActivityMain main = AppFlow.startMain();
		ActivityEditor editor = AppFlow.newCollage(main, 0, 0);
		System.out.println("view " + editor.projectView.getWidth() + "x" + editor.projectView.getHeight() + " content " + editor.projectView.collage.contentRect + " zoom " + editor.projectView.collage.zoom);
		Shape s0 = editor.projectView.collage.layerSet.items.get(0);
		System.out.println("s0 center " + s0.center[0] + "," + s0.center[1] + " empty " + s0.isEmpty());
		AppFlow.tapLayer(editor, s0);
		System.out.println("selected " + editor.projectView.collage.getSelectedLayer() + " next " + shadowOf(editor).peekNextStartedActivityForResult());
		editor.findViewById(R.id.buttonEdit1).performClick();
		AppFlow.tapPopupItem(0);
		ActivityEditText et = AppFlow.follow(editor, ActivityEditText.class);
		System.out.println("edittext ok");
		((android.widget.EditText) et.findViewById(R.id.editText1)).setText("Hello");
		AppFlow.selectMenuItem(et, et.getString(R.string.action_text_done));
		System.out.println("et finishing " + et.isFinishing() + " code " + shadowOf(et).getResultCode());
		AppFlow.returnResult(editor, et);
		System.out.println("items " + editor.projectView.collage.layerSet.items.size() + " sel " + editor.projectView.collage.getSelectedLayer());
		editor.findViewById(R.id.buttonEdit1).performClick();
		AppFlow.tapPopupItem(1);
		ActivityStamps st = AppFlow.follow(editor, ActivityStamps.class);
		android.widget.GridView g = st.findViewById(R.id.stampsGrid);
		System.out.println("stamps " + g.getAdapter().getCount());
		g.performItemClick(null, 3, 3);
		System.out.println("st finishing " + st.isFinishing() + " code " + shadowOf(st).getResultCode());
		AppFlow.returnResult(editor, st);
		System.out.println("items " + editor.projectView.collage.layerSet.items.size() + " sel " + editor.projectView.collage.getSelectedLayer());
		editor.findViewById(R.id.buttonEdit2).performClick();
		AppFlow.tapPopupItem(1);
		System.out.println("mode " + editor.mode);
		AppFlow.selectMenuItem(editor, editor.getString(R.string.action_text_done));
		System.out.println("mode " + editor.mode);
		for (int i = 0; i < 3; i++) {
			editor.findViewById(R.id.buttonEdit4).performClick();
			AppFlow.tapPopupItem(i);
			System.out.println("effects " + i + " mode " + editor.mode);
			AppFlow.selectMenuItem(editor, editor.getString(R.string.action_text_cancel));
		}
		for (int i = 0; i < 3; i++) {
			editor.findViewById(R.id.buttonEdit3).performClick();
			AppFlow.tapPopupItem(i);
			System.out.println("bg " + i + " mode " + editor.mode);
			AppFlow.selectMenuItem(editor, editor.getString(R.string.action_text_done));
		}
		AppFlow.selectMenuItem(editor, editor.getString(R.string.label_collage_proportions));
		System.out.println("ratio mode " + editor.mode);
		AppFlow.selectMenuItem(editor, editor.getString(R.string.action_text_done));
		editor.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		System.out.println("editor finishing " + editor.isFinishing() + " recents " + KDCollage.resourceStore.recentPaths + " toast " + ShadowToast.getTextOfLatestToast());
	}
}
