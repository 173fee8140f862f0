/*
 * Application class holding process-wide static references every screen shares: collage engine,
 * ImageSaver and project storage.
 */
package ru.dalvalia.android.collage;

import android.app.Application;

import ru.dalvalia.android.collage.layout.CollageProject;
import ru.dalvalia.android.collage.projects.ProjectStorage;

public class KDCollage extends Application
{
	public static CollageProject collageEngine;
	public static ImageSaver imageSaver;
	public static ProjectStorage projectStorage;
}
