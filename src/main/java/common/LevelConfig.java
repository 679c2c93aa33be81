/*
 * Holds a five-entry color table and two level file paths.
 */
package common;

public final class LevelConfig {

	public static final int[] colorPalette = { 16574879, 16512895, 16446815, 16439871, 15325215 };

	public static final String[] levelFiles = { "/gr.lvl", "/lz.lvl" };

}
