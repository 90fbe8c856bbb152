/*
 * Stand-in for the native Firefly engine (a renderer that cannot run here). It reads a model file
 * as lines "title|text|time", one step each, hands the steps out through nativeGetAnimInfo, keeps
 * the progress, and plays: each update() while playing moves the progress on by one tick. Touches
 * and camera calls are only recorded. unpackIPM extracts an .ipm as a zip archive.
 */
package com.evrinex.Fysc;

import com.evrinex.Fysc.contenview.AndroidTextBox;
import com.evrinex.Fysc.contenview.AndroidTextPanel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Firefly {
	/** Progress added by one update() while playing. */
	public static final float TICK = 1f / 30f;

	/** Every call other than rendering and updates, as "name arg arg ...". */
	public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

	private static final List<String[]> steps = new ArrayList<String[]>();
	private static float progress = 0f;
	private static boolean playing = false;

	public static void loadlib() {
	}

	public static void nativeInit(String path, AndroidTextureLoader loader, AndroidTextBox textBox,
			AndroidTextPanel textPanel, int maxSize) {
		record("nativeInit", path, maxSize);
	}

	public static void nativeShutDown() {
		record("nativeShutDown");
	}

	public static synchronized void loadContent(String path) {
		steps.clear();
		progress = 0f;
		playing = false;
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split("\\|");
				if (fields.length == 3) {
					steps.add(fields);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		record("loadContent", path);
	}

	public static synchronized void nativeGetAnimInfo(FyscAnimationInfo info) {
		for (String[] step : steps) {
			info.pushAnimationInfo(step[0], step[1], Float.parseFloat(step[2].trim()));
		}
	}

	public static synchronized boolean update() {
		if (!playing) {
			return false;
		}
		progress += TICK;
		return true;
	}

	public static synchronized float getProgress() {
		return progress;
	}

	public static synchronized void setProgress(float newProgress) {
		progress = newProgress;
		record("setProgress", newProgress);
	}

	public static synchronized void Play() {
		playing = true;
		record("Play");
	}

	public static synchronized void Pause() {
		playing = false;
		record("Pause");
	}

	public static void render() {
	}

	public static void resize(int width, int height) {
		record("resize", width, height);
	}

	public static void resetCamera() {
		record("resetCamera");
	}

	public static void suspend() {
		record("suspend");
	}

	public static void resume() {
		record("resume");
	}

	public static void hideTextBox() {
		record("hideTextBox");
	}

	/** No model here has sprites, so no touch hits one. */
	public static boolean tryTouchSprite(int count, float x0, float y0, float x1, float y1) {
		record("tryTouchSprite", count, x0, y0, x1, y1);
		return false;
	}

	public static void touchBegin(int count, float x0, float y0, float x1, float y1) {
		record("touchBegin", count, x0, y0, x1, y1);
	}

	public static void touchMove(int count, float x0, float y0, float x1, float y1) {
		record("touchMove", count, x0, y0, x1, y1);
	}

	public static void touchEnd(int count, float x0, float y0, float x1, float y1) {
		record("touchEnd", count, x0, y0, x1, y1);
	}

	public static void touchPause(float x, float y) {
		record("touchPause", x, y);
	}

	public static void touchDouble(float x, float y) {
		record("touchDouble", x, y);
	}

	/**
	 * Extracts dir + name, a zip archive, flat into outDir. False when it is missing, not an
	 * archive or empty.
	 */
	public static boolean unpackIPM(String dir, String name, String outDir) {
		int count = 0;
		try (InputStream in = new FileInputStream(dir + name);
				ZipInputStream zip = new ZipInputStream(in)) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					File target = new File(outDir, new File(entry.getName()).getName());
					Files.copy(zip, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					count++;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return count > 0;
	}

	private static void record(String name, Object... args) {
		StringBuilder call = new StringBuilder(name);
		for (Object arg : args) {
			call.append(' ').append(arg);
		}
		calls.add(call.toString());
	}
}
