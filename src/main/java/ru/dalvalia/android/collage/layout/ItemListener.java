/*
 * Callback for code that must react when a shape changes.
 */
package ru.dalvalia.android.collage.layout;

public interface ItemListener {

	public void onItemChanged(Shape item);
}
