/*
 * Initialises the shared ImageLoader once per process with the library's default configuration,
 * before any activity can use the static field.
 */
package com.solvito.newer.tiku;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ExamApplication extends Application {

	public static ImageLoader imageLoader;

	@Override
	public void onCreate() {
		super.onCreate();
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
	}
}
