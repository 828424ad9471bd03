package org.welrano.lib3d2.leaf;

public class C3DGrid extends C3DDLGeometry {
	/**
	 * Grid is centred on the origin with squaresI + 1 lines one way and squaresJ + 1 the other;
	 * e.g. 4 squares of width 2 give offsetI 4 and lines from -4 to +4.
	 */
	public C3DGrid(int squaresI, int squaresJ, float squareWidth, float squareHeight) {
		super(squaresI + "x" + squaresJ + "grid");
		final float offsetI = squaresI * squareWidth / 2.f;
		final float offsetJ = squaresJ * squareHeight / 2.f;
		for (int i = 0; i <= squaresI; ++i) {
			mesh.newLine(i * squareWidth - offsetI, -offsetJ, 0, i * squareWidth - offsetI, squaresJ * squareHeight - offsetJ, 0);
		}
		for (int j = 0; j <= squaresJ; ++j) {
			mesh.newLine(-offsetI, j * squareHeight - offsetJ, 0, squaresI * squareWidth - offsetI, j * squareHeight - offsetJ, 0);
		}
	}

	/**
	 * creates a grid and skips one line along x or y
	 * 
	 * @param squaresI
	 * @param squaresJ
	 * @param squareWidth
	 * @param squareHeight
	 * @param skip
	 *            the index along x or y to skip
	 */
	public C3DGrid(int squaresI, int squaresJ, float squareWidth, float squareHeight, int skip) {
		super(squaresI + "x" + squaresJ + "grid");
		final float offsetI = squaresI * squareWidth / 2.f;
		final float offsetJ = squaresJ * squareHeight / 2.f;
		for (int i = 0; i <= squaresI; ++i) {
			// skip is checked against both i and j, so one index drops a line in each direction;
			// an index outside 0..squares drops none.
			if (i != skip) {
				mesh.newLine(i * squareWidth - offsetI, -offsetJ, 0, i * squareWidth - offsetI, squaresJ * squareHeight - offsetJ, 0);
			}
		}
		for (int j = 0; j <= squaresJ; ++j) {
			if (j != skip) {
				mesh.newLine(-offsetI, j * squareHeight - offsetJ, 0, squaresI * squareWidth - offsetI, j * squareHeight - offsetJ, 0);
			}
		}
	}
}
